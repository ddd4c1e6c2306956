// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/** Keeps a selectable button's state equal to a BooleanAction's state. */
public class SelectableActionListener implements PropertyChangeListener {
    private final AbstractButton d_button;
    private final BooleanAction d_action;

    public SelectableActionListener(AbstractButton button, BooleanAction action) {
        d_button = button;
        d_action = action;
        d_button.setSelected(action.isSelected());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String key = evt.getPropertyName();
        if (Action.SELECTED_KEY.equals(key)) {
            d_button.setSelected(d_action.isSelected());
        }
        else if ("enabled".equals(key)) {
            d_button.setEnabled(d_action.isEnabled());
        }
    }
}
