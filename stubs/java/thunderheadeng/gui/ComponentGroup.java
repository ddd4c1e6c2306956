// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.List;

/** Components that are shown, hidden, enabled or disabled together. */
public class ComponentGroup {
    private final List<Component> comps;

    public ComponentGroup(Component... comps) { this.comps = List.of(comps); }

    public void setVisible(boolean visible) {
        for (Component c : comps) c.setVisible(visible);
        revalidate();
    }

    private void revalidate() {
        if (!comps.isEmpty() && comps.get(0).getParent() != null) {
            comps.get(0).getParent().revalidate();
            comps.get(0).getParent().repaint();
        }
    }
}
