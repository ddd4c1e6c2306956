// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * One choice of a group of on/off actions of which exactly one is selected: selecting one
 * deselects the others, and the selected one cannot be switched off directly. It also listens to
 * the radio items built from it.
 */
public class MutuallyExclusiveAction extends BooleanAction implements ItemListener {
    private static final long serialVersionUID = 1L;

    /** The actions that exclude each other. */
    public static class Group {
        private final List<MutuallyExclusiveAction> d_members = new ArrayList<>();

        public List<MutuallyExclusiveAction> getMembers() {
            return d_members;
        }

        public MutuallyExclusiveAction getSelected() {
            for (MutuallyExclusiveAction a : d_members) {
                if (a.isSelected()) {
                    return a;
                }
            }
            return null;
        }
    }

    private final Group d_group;

    public MutuallyExclusiveAction(String name, Group group, boolean selected) {
        this(name, null, group, selected);
    }

    public MutuallyExclusiveAction(String name, Icon icon, Group group, boolean selected) {
        super(name, icon, false);
        d_group = group;
        group.d_members.add(this);
        if (selected) {
            setSelected(true);
        }
    }

    public Group getGroup() {
        return d_group;
    }

    @Override
    public void setSelected(boolean selected) {
        if (!selected) {
            // only another member's selection switches this one off
            if (isSelected() && d_group.d_members.stream().noneMatch(a -> a != this && a.isSelected())) {
                super.setSelected(true);
                return;
            }
            super.setSelected(false);
            return;
        }
        for (MutuallyExclusiveAction a : d_group.d_members) {
            if (a != this && a.isSelected()) {
                a.putValue(SELECTED_KEY, false);
            }
        }
        super.setSelected(true);
    }

    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        setSelected(true);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            setSelected(true);
        }
    }
}
