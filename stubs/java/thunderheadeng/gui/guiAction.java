// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * An action with a name (an '&' before a letter marks the mnemonic: "E&xit"), an optional icon,
 * an accelerator and an enabled state that can be computed by an updator. Menu items made from
 * it are remembered so their shortcuts can be kept up to date.
 */
public class guiAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private transient ActionListener d_listener;
    private transient BooleanSupplier d_enabledUpdator;
    private final transient List<JMenuItem> d_menuItems = new ArrayList<>();

    public guiAction() {
    }

    public guiAction(String name) {
        setName(name);
    }

    public guiAction(String name, Icon icon) {
        setName(name);
        setIcon(icon);
    }

    /** Action whose work is done by the listener. */
    public guiAction(String name, ActionListener listener) {
        setName(name);
        d_listener = listener;
    }

    public guiAction(String name, Icon icon, KeyStroke accelerator, String tooltip) {
        this(name, icon);
        setAccelerator(accelerator);
        setToolTip(tooltip);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (d_listener != null) {
            d_listener.actionPerformed(e);
        }
    }

    /** Sets the name; "&" marks the following letter as the mnemonic and is removed ("&&" is a literal &). */
    public void setName(String name) {
        if (name == null) {
            putValue(NAME, null);
            return;
        }
        StringBuilder sb = new StringBuilder();
        int mnemonicIx = -1;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '&' && i + 1 < name.length()) {
                char next = name.charAt(++i);
                if (next != '&' && mnemonicIx < 0) {
                    mnemonicIx = sb.length();
                }
                sb.append(next);
            }
            else {
                sb.append(c);
            }
        }
        putValue(NAME, sb.toString());
        if (mnemonicIx >= 0) {
            int key = KeyEvent.getExtendedKeyCodeForChar(sb.charAt(mnemonicIx));
            putValue(MNEMONIC_KEY, key);
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, mnemonicIx);
        }
    }

    public String getName() {
        return (String) getValue(NAME);
    }

    public void setIcon(Icon icon) {
        putValue(SMALL_ICON, icon);
    }

    /** Sets the icon from a class-path resource name; a missing resource leaves no icon. */
    public void setIcon(String resourceName) {
        setIcon(loadIcon(resourceName));
    }

    public Icon getIcon() {
        return (Icon) getValue(SMALL_ICON);
    }

    public void setAccelerator(KeyStroke ks) {
        putValue(ACCELERATOR_KEY, ks);
    }

    public KeyStroke getAccelerator() {
        return (KeyStroke) getValue(ACCELERATOR_KEY);
    }

    public void setToolTip(String text) {
        putValue(SHORT_DESCRIPTION, text);
    }

    /** Sets a supplier that decides the enabled state whenever updateEnabled runs (now, too). */
    public void setEnabledUpdator(BooleanSupplier updator) {
        d_enabledUpdator = updator;
        updateEnabled();
    }

    /** Recomputes the enabled state from the updator, if there is one. */
    public void updateEnabled() {
        if (d_enabledUpdator != null) {
            setEnabled(d_enabledUpdator.getAsBoolean());
        }
    }

    public JMenuItem createMenuItem() {
        return attach(new JMenuItem(this));
    }

    public JRadioButtonMenuItem createRadioMenuItem() {
        return attach(new JRadioButtonMenuItem(this));
    }

    public JCheckBoxMenuItem createCheckBoxMenuItem() {
        return attach(new JCheckBoxMenuItem(this));
    }

    /** Remembers a menu item built for this action. */
    public <M extends JMenuItem> M attach(M item) {
        if (!d_menuItems.contains(item)) {
            d_menuItems.add(item);
        }
        return item;
    }

    public List<JMenuItem> getAttachedMenuItems() {
        return Collections.unmodifiableList(d_menuItems);
    }

    static Icon loadIcon(String resourceName) {
        if (resourceName == null) {
            return null;
        }
        String path = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        java.net.URL url = guiAction.class.getClassLoader().getResource(path);
        return url == null ? null : new ImageIcon(url);
    }
}
