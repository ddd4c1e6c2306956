// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.colorscheme;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu listing the manager's colour schemes as radio items; choosing one makes it current. A
 * '&' in the title marks the mnemonic letter.
 */
public class ColorMgrMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    private final ColorScheme.Manager manager;

    public ColorMgrMenu(String title, ColorScheme.Manager manager) {
        super();
        int amp = title.indexOf('&');
        if (amp >= 0 && amp + 1 < title.length()) {
            setText(title.substring(0, amp) + title.substring(amp + 1));
            setMnemonic(Character.toUpperCase(title.charAt(amp + 1)));
        } else {
            setText(title);
        }
        this.manager = manager;
        rebuild();
        addMenuListener(new MenuListener() {
            @Override public void menuSelected(MenuEvent e) { rebuild(); }
            @Override public void menuDeselected(MenuEvent e) {}
            @Override public void menuCanceled(MenuEvent e) {}
        });
    }

    private void rebuild() {
        removeAll();
        ButtonGroup group = new ButtonGroup();
        for (ColorScheme s : manager.getColorSchemes()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(s.getName(), s == manager.getCurrentColorScheme());
            item.addActionListener(e -> manager.setCurrentColorScheme(s));
            group.add(item);
            add(item);
        }
    }
}
