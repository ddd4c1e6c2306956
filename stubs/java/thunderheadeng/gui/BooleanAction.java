// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * An on/off action. The state is held in Action.SELECTED_KEY, so check boxes, radio items and
 * toggle buttons built from it follow it. Performing it from a plain button flips the state.
 * Subclasses react to every change of state in stateChanged.
 */
public class BooleanAction extends guiAction {
    private static final long serialVersionUID = 1L;

    private boolean d_notify;

    public BooleanAction(String name, boolean selected) {
        super(name);
        putValue(SELECTED_KEY, selected);
        d_notify = true;
    }

    public BooleanAction(String name, Icon icon, boolean selected) {
        super(name, icon);
        putValue(SELECTED_KEY, selected);
        d_notify = true;
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // a selectable button bound to this action has already stored its new state
        boolean bound = e != null && e.getSource() instanceof AbstractButton b
                && b.getAction() == this && b.getModel() instanceof javax.swing.JToggleButton.ToggleButtonModel;
        if (!bound) {
            setSelected(!isSelected());
        }
    }

    @Override
    protected void firePropertyChange(String key, Object oldValue, Object newValue) {
        super.firePropertyChange(key, oldValue, newValue);
        if (d_notify && SELECTED_KEY.equals(key) && !java.util.Objects.equals(oldValue, newValue)) {
            stateChanged();
        }
    }

    /** Called after the selected state changed. */
    protected void stateChanged() {
    }
}
