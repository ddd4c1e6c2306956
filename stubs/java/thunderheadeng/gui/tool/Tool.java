// Stand-in for the outside library thunderheadeng.gui.tool (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.tool;

/** An interaction mode of a view (select, draw, orbit, ...); the ToolManager activates one at a time. */
public interface Tool {
    default void activate() {
    }

    default void deactivate() {
    }
}
