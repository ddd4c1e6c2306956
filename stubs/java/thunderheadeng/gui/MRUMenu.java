// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import thunderheadeng.Intl;
import thunderheadeng.io.MRUFileList;

/**
 * A "recent files" submenu showing an MRUFileList, most recent first, numbered 1-9 as mnemonics.
 * Choosing an entry tells the listener; an entry the listener could not use is dropped.
 */
public class MRUMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    private final MRUFileList d_files;
    private final MRUListener d_listener;

    public MRUMenu(String title, MRUFileList files, MRUListener listener) {
        super(title);
        d_files = files;
        d_listener = listener;
        d_files.addChangeListener(this::rebuild);
        rebuild();
    }

    /** Moves the file to the top of the list. */
    public void usedFile(String filename) {
        d_files.usedFile(new File(filename).getAbsolutePath());
    }

    public int getNumMenuItems() {
        return d_files.getMaxSize();
    }

    public void setNumMenuItems(int n) {
        d_files.setMaxSize(Math.max(0, n));
    }

    private void rebuild() {
        removeAll();
        List<String> files = d_files.getFiles();
        for (int i = 0; i < files.size(); i++) {
            String fn = files.get(i);
            int index = i;
            String label = (i < 9 ? (i + 1) + " " : "") + new File(fn).getName();
            JMenuItem item = new JMenuItem(label);
            if (i < 9) {
                item.setMnemonic('1' + i);
            }
            item.setToolTipText(fn);
            item.addActionListener(e -> {
                if (!d_listener.itemSelected(index, fn)) {
                    d_files.remove(fn);
                }
            });
            add(item);
        }
        if (files.isEmpty()) {
            JMenuItem none = new JMenuItem(Intl.intl("(none)"));
            none.setEnabled(false);
            add(none);
        }
    }
}
