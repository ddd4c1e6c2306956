// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A toolbar button that performs its selected action, with an arrow that drops down all of its
 * actions; choosing one from the list performs it and makes it the selected action.
 */
public class DropDownButton extends JPanel {
    private static final long serialVersionUID = 1L;

    private final Action[] d_actions;
    private final JButton d_main = new JButton();
    private final JButton d_arrow = new BasicArrowButton(SwingConstants.SOUTH);
    private final JPopupMenu d_menu = new JPopupMenu();
    private boolean d_hideText;

    public DropDownButton(Action... actions) {
        super(new BorderLayout(0, 0));
        setOpaque(false);
        d_actions = actions.clone();
        d_main.setFocusable(false);
        d_main.setMargin(new Insets(2, 2, 2, 2));
        d_arrow.setFocusable(false);
        d_arrow.setPreferredSize(new Dimension(12, 12));
        for (Action a : d_actions) {
            d_menu.add(a).addActionListener(e -> setSelectedAction(a));
        }
        d_arrow.addActionListener(e -> d_menu.show(d_main, 0, d_main.getHeight()));
        add(d_main, BorderLayout.CENTER);
        add(d_arrow, BorderLayout.EAST);
        if (d_actions.length > 0) {
            setSelectedAction(d_actions[0]);
        }
        setMaximumSize(getPreferredSize());
    }

    public void setSelectedAction(Action a) {
        d_main.setAction(a);
        d_main.setHideActionText(d_hideText);
        setMaximumSize(getPreferredSize());
    }

    public Action getSelectedAction() {
        return d_main.getAction();
    }

    public void setHideActionText(boolean hide) {
        d_hideText = hide;
        d_main.setHideActionText(hide);
        setMaximumSize(getPreferredSize());
    }

    public JPopupMenu getMenu() {
        return d_menu;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        d_main.setEnabled(enabled && (d_main.getAction() == null || d_main.getAction().isEnabled()));
        d_arrow.setEnabled(enabled);
    }
}
