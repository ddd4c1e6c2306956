// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** A menu whose title may mark its mnemonic with '&' ("&File"); items made from guiActions are attached to them. */
public class guiMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    public guiMenu(String title) {
        int amp = title.indexOf('&');
        if (amp >= 0 && amp + 1 < title.length()) {
            String text = title.substring(0, amp) + title.substring(amp + 1);
            setText(text);
            setMnemonic(KeyEvent.getExtendedKeyCodeForChar(text.charAt(amp)));
            setDisplayedMnemonicIndex(amp);
        }
        else {
            setText(title);
        }
    }

    @Override
    public JMenuItem add(Action a) {
        JMenuItem item = super.add(a);
        if (a instanceof guiAction ga) {
            ga.attach(item);
        }
        return item;
    }
}
