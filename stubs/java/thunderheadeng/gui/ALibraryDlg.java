// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import thunderheadeng.Intl;
import thunderheadeng.util.TypedProp;

/**
 * A two-list dialog for copying objects between the open model (left) and a library file
 * (right). The library can be opened, started new, saved and saved under another name; closing
 * with unsaved library changes asks first. Subclasses supply the copying, deleting, reading and
 * writing, and call init once their own controls are in the dialog pane's first two rows.
 */
public abstract class ALibraryDlg<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    protected final Application d_app;
    protected final JList<T> d_modelObjs = new JList<>(new DefaultListModel<>());
    protected final JList<T> d_libObjs = new JList<>(new DefaultListModel<>());
    /** Path of the library file shown on the right. */
    protected String d_currentLib;
    /** The result the dialog closes with when its window is closed. */
    protected int d_status = CLOSE;

    private final String d_libExt;
    private final JLabel d_libLabel = new JLabel();
    private boolean d_unsaved;
    private TypedProp<String> d_lastLibProp;
    private TypedProp<String> d_lastDirProp;
    private Class<T> d_type;

    /** Renders list cells through decorateCells. */
    public class ManagerRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            decorateCells(this, list, value, index, isSelected, cellHasFocus);
            return this;
        }
    }

    protected ALibraryDlg(JFrame owner, Application app, String title, String libExt) {
        super(owner, title, CLOSE);
        d_app = app;
        d_libExt = libExt;
        getDialogPane().setLayout(new GridBagLayout());
        d_modelObjs.setCellRenderer(new ManagerRenderer());
        d_libObjs.setCellRenderer(new ManagerRenderer());
    }

    //==== subclass hooks ====

    /** Copies the library selection into the model. */
    protected abstract void loadFromLibrary();

    /** Copies the model selection into the library. */
    protected abstract void saveToLibrary();

    /** Writes the objects to the library file (asking for a file if prompt or new); null if not written. */
    protected abstract File serialize(List<T> objs, boolean prompt);

    /** Reads a library file; null if it could not be read. */
    protected abstract List<T> deserialize(String filename, boolean showWarnings);

    protected abstract void decorateCells(ManagerRenderer r, JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus);

    protected abstract void deleteModObjs();

    protected abstract void deleteLibObjs();

    protected abstract List<T> getLibModel();

    protected abstract void resetLibModel();

    protected abstract Mediator getDomain();

    protected abstract FileChooser.ExtensionFilter[] getFileFilter();

    /** Folder of the libraries installed with the program. */
    protected abstract String getPredefinedPath();

    /** Folder of the user's libraries. */
    protected abstract String getAppDataPath();

    //==== set up ====

    /** Builds the lists and buttons (below rows 0-1 of the dialog pane) and opens the last library. */
    protected void init(TypedProp<String> lastLibProp, TypedProp<String> lastDirProp, Class<T> type) {
        d_lastLibProp = lastLibProp;
        d_lastDirProp = lastDirProp;
        d_type = type;

        JPanel lists = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.fill = GridBagConstraints.BOTH;

        JButton toLib = new JButton(Intl.intl("Add to Library") + " >>");
        toLib.addActionListener(e -> saveToLibrary());
        JButton toModel = new JButton("<< " + Intl.intl("Add to Model"));
        toModel.addActionListener(e -> loadFromLibrary());
        JPanel middle = new JPanel(new GridLayout(0, 1, 0, 6));
        middle.add(toLib);
        middle.add(toModel);

        JButton delMod = new JButton(Intl.intl("Delete"));
        delMod.addActionListener(e -> deleteModObjs());
        JButton delLib = new JButton(Intl.intl("Delete"));
        delLib.addActionListener(e -> deleteLibObjs());

        JPanel libBtns = new JPanel(new GridLayout(1, 0, 4, 0));
        libBtns.add(button(Intl.intl("Open..."), this::openLibrary));
        libBtns.add(button(Intl.intl("New"), this::newLibrary));
        libBtns.add(button(Intl.intl("Save"), () -> saveLibrary(false)));
        libBtns.add(button(Intl.intl("Save As..."), () -> saveLibrary(true)));

        c.gridy = 0;
        c.weighty = 0;
        c.gridx = 0;
        c.weightx = 1;
        lists.add(new JLabel(Intl.intl("Current Model")), c);
        c.gridx = 2;
        lists.add(d_libLabel, c);
        c.gridy = 1;
        lists.add(libBtns, c);
        c.gridy = 2;
        c.weighty = 1;
        c.gridx = 0;
        lists.add(scroll(d_modelObjs), c);
        c.gridx = 2;
        lists.add(scroll(d_libObjs), c);
        c.gridx = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        lists.add(middle, c);
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 3;
        c.weighty = 0;
        c.gridx = 0;
        lists.add(delMod, c);
        c.gridx = 2;
        lists.add(delLib, c);

        GridBagConstraints pc = new GridBagConstraints();
        pc.gridx = 0;
        pc.gridy = 2;
        pc.gridwidth = GridBagConstraints.REMAINDER;
        pc.weightx = 1;
        pc.weighty = 1;
        pc.fill = GridBagConstraints.BOTH;
        getDialogPane().add(lists, pc);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (isVisible()) {
                    close(d_status);
                }
            }
        });

        String last = lastLibProp == null ? null : d_app.getPrefs().get(lastLibProp);
        if (last == null || last.isEmpty() || !new File(last).isFile()) {
            last = findDefaultLibrary();
        }
        if (last != null) {
            loadLibrary(last);
        }
        else {
            startNewLibrary();
        }
        setSize(new Dimension(760, 520));
    }

    private static JScrollPane scroll(JList<?> list) {
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new Dimension(280, 320));
        return sp;
    }

    private static JButton button(String text, Runnable r) {
        JButton b = new JButton(text);
        b.addActionListener(e -> r.run());
        return b;
    }

    private String findDefaultLibrary() {
        for (String dir : new String[] {getAppDataPath(), getPredefinedPath()}) {
            File[] files = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith("." + d_libExt));
            if (files != null && files.length > 0) {
                java.util.Arrays.sort(files);
                return files[0].getAbsolutePath();
            }
        }
        return null;
    }

    //==== lists ====

    /** Shows the objects of the type in the list, keeping the selection where it still applies. */
    protected void loadList(Collection<? extends T> objs, JList<T> jlist, Class<T> type) {
        List<T> selected = jlist.getSelectedValuesList();
        DefaultListModel<T> model = new DefaultListModel<>();
        if (objs != null) {
            for (T o : objs) {
                if (type == null || type.isInstance(o)) {
                    model.addElement(o);
                }
            }
        }
        jlist.setModel(model);
        List<Integer> ix = new ArrayList<>();
        for (T o : selected) {
            int i = model.indexOf(o);
            if (i >= 0) {
                ix.add(i);
            }
        }
        jlist.setSelectedIndices(ix.stream().mapToInt(Integer::intValue).toArray());
    }

    protected static <E> int indexOf(JList<E> list, E obj) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (list.getModel().getElementAt(i) == obj) {
                return i;
            }
        }
        return -1;
    }

    //==== library file ====

    protected void setUnsaved(boolean unsaved) {
        d_unsaved = unsaved;
        updateLibLabel();
    }

    protected boolean isUnsaved() {
        return d_unsaved;
    }

    private void updateLibLabel() {
        String name = d_currentLib == null ? Intl.intl("Library") : new File(d_currentLib).getName();
        d_libLabel.setText(name + (d_unsaved ? " *" : ""));
        d_libLabel.setToolTipText(d_currentLib);
    }

    /** Opens the library file into the right-hand list. */
    protected void loadLibrary(String path) {
        d_unsaved = false;
        d_currentLib = path;
        List<T> objs = deserialize(path, true);
        if (objs == null) {
            resetLibModel();
        }
        loadList(getLibModel(), d_libObjs, d_type);
        updateLibLabel();
        if (d_lastLibProp != null && objs != null) {
            d_app.getPrefs().set(d_lastLibProp, path);
        }
    }

    private void startNewLibrary() {
        resetLibModel();
        File dir = new File(getAppDataPath() != null ? getAppDataPath() : d_app.getAppDataDir());
        File f = new File(dir, Intl.intl("library") + "." + d_libExt);
        for (int i = 2; f.exists(); i++) {
            f = new File(dir, Intl.intl("library") + i + "." + d_libExt);
        }
        d_currentLib = f.getAbsolutePath();
        d_unsaved = false;
        loadList(getLibModel(), d_libObjs, d_type);
        updateLibLabel();
    }

    private void openLibrary() {
        if (!promptSaveLibrary()) {
            return;
        }
        String dir = d_lastDirProp == null ? null : d_app.getPrefs().get(d_lastDirProp);
        guiJFXFileChooser chooser = new guiJFXFileChooser(null, dir, Intl.intl("Open Library"),
                false, true, false, getFileFilter());
        chooser.setParent(this);
        File f = chooser.showOpenDialog();
        if (f == null) {
            return;
        }
        if (d_lastDirProp != null) {
            d_app.getPrefs().set(d_lastDirProp, f.getParent());
        }
        loadLibrary(f.getAbsolutePath());
    }

    private void newLibrary() {
        if (promptSaveLibrary()) {
            startNewLibrary();
        }
    }

    private boolean saveLibrary(boolean prompt) {
        File f = serialize(getLibModel(), prompt);
        if (f == null) {
            return false;
        }
        d_currentLib = f.getAbsolutePath();
        if (d_lastLibProp != null) {
            d_app.getPrefs().set(d_lastLibProp, d_currentLib);
        }
        if (d_lastDirProp != null && f.getParent() != null) {
            d_app.getPrefs().set(d_lastDirProp, f.getParent());
        }
        setUnsaved(false);
        return true;
    }

    /** @return false if the user cancelled */
    private boolean promptSaveLibrary() {
        if (!d_unsaved) {
            return true;
        }
        int opt = JOptionPane.showConfirmDialog(this,
                Intl.intl("The library has unsaved changes. Save it now?"),
                Intl.intl("Library Modified"), JOptionPane.YES_NO_CANCEL_OPTION);
        if (opt == JOptionPane.YES_OPTION) {
            return saveLibrary(false);
        }
        return opt == JOptionPane.NO_OPTION;
    }

    @Override
    protected void close(int result) {
        if (promptSaveLibrary()) {
            super.close(result);
        }
    }
}
