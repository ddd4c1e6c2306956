// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.util.Observer;

/**
 * An editor panel for one object at a time: init loads it, preview writes the edits into a
 * scratch object, commit applies them to the real one. The modified state and validation default
 * to those of the editor panel.
 */
@SuppressWarnings("deprecation")
public interface IEditor<T> {
    void init(T obj);

    T commit(T obj);

    guiPanel getEditorPanel();

    default T preview(T obj) {
        return obj;
    }

    default boolean isModified() {
        return getEditorPanel().isModified();
    }

    default boolean validateData(boolean showWarn, boolean allowModify) {
        return getEditorPanel().validateData(showWarn, allowModify);
    }

    /** Editors that are guiPanels get the panel's own observer methods, which take precedence. */
    default void addObserver(Observer o) {
    }

    default void removeObserver(Observer o) {
    }
}
