/*
 * Checks View-menu appearance and the keyboard shortcut editor. The colour test picks the Dark
 * scheme from ColorMgrMenu, checks that listeners were told and the background turned dark, and
 * round-trips the colours through TeciProps. It then picks the Dark theme and restores the
 * previous look and feel. The shortcut tests change a binding through the Keyboard Shortcuts
 * dialog by reading its private fields, export and reload keybindings.json in a temporary
 * directory, and press keys against a frame set as the application's main window. Each shortcut
 * test resets the action map with an empty map afterwards.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.PyroActionMap;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.util.TeciProps;

/** View > themes and colour schemes apply; keyboard shortcuts change, are saved and used. */
class LookAndKeysTest {
    /**
     * JUnit fills this with a new temporary directory for each test, holding the keybindings.json
     * files.
     */
    @TempDir
    Path tmp;

    @Test
    void colourSchemeAndThemeApplyAndAreKept() throws Exception {
        TestSupport.newModel();
        EltaBexColors colors = new EltaBexColors();
        int[] told = {0};
        // Counts colour-change notifications, so the test can check the scheme change was
        // announced.
        colors.addColorChangedListener(e -> told[0]++);
        ColorMgrMenu menu = new ColorMgrMenu("&Color Scheme", colors);
        TestSupport.onEdt(() -> item(menu, "Dark").doClick());
        assertEquals("Dark", colors.getCurrentColorScheme().getName());
        assertTrue(told[0] > 0);
        // A red component below 100 is taken as the sign that the background turned dark.
        assertTrue(colors.get(EltaBexColors.BACKGROUND_COLOR).getRed() < 100);

        TeciProps props = new TeciProps();
        // Stores the colours and loads them into a fresh instance, which must give the same
        // background.
        colors.store(props);
        EltaBexColors next = new EltaBexColors();
        next.load(props);
        assertEquals(colors.get(EltaBexColors.BACKGROUND_COLOR), next.get(EltaBexColors.BACKGROUND_COLOR));

        // The look and feel is global, so it is saved here and restored in finally, leaving later
        // tests unaffected.
        LookAndFeel before = UIManager.getLookAndFeel();
        try {
            TestSupport.onEdt(() -> item(new ThemeChooserMenu("Theme"), "Dark").doClick());
            assertEquals("com.formdev.flatlaf.FlatDarkLaf", UIManager.getLookAndFeel().getClass().getName());
            assertEquals("com.formdev.flatlaf.FlatDarkLaf", EltaBex.getApp().getPreference(ThemeChooserMenu.PREF_THEME));
        }
        finally {
            TestSupport.onEdt(() -> {
                try {
                    UIManager.setLookAndFeel(before);
                }
                catch (Exception e) {
                    // The lambda cannot throw the checked exception, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Test
    void shortcutIsChangedSavedAndUsed() throws Exception {
        TestSupport.newModel();
        KeyStroke ctrlShiftK = KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
        setEditShortcut(PyroActionMap.NamedActions.COPY, ctrlShiftK);
        assertEquals(ctrlShiftK, Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY));

        // keybindings.json: written, and read back at the next start.
        Path file = tmp.resolve("keybindings.json");
        // The anonymous subclass sends the default file location to the temporary directory.
        var io = new PyroActionMap.PyroShortcutIOHelper(EltaBex.getApp()) {
            @Override
            public String getDefaultFileLocation() {
                return file.toString();
            }
        };
        TestSupport.onEdt(() -> KeyboardAcceleratorIO.exportHotKeys(io));
        assertTrue(Files.readString(file).contains(PyroActionMap.NamedActions.COPY));
        // An empty map puts the actions back on their default keys, ctrl C for Copy as the next
        // line asserts.
        TestSupport.onEdt(() -> io.updateActionMap(Map.of()));
        assertEquals(KeyStroke.getKeyStroke("ctrl C"), Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY));
        TestSupport.onEdt(() -> KeyboardAcceleratorIO.loadHotKeys(io));
        assertEquals(ctrlShiftK, Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY));
        // Resets again, so later tests see the default Copy key.
        TestSupport.onEdt(() -> io.updateActionMap(Map.of()));
    }

    @Test
    void undoAndRedoKeysWorkInTheMainWindow() throws Exception {
        PyroMod md = TestSupport.newModel();
        JFrame frame = new JFrame();
        JPanel focus = new JPanel();
        var io = new PyroActionMap.PyroShortcutIOHelper(EltaBex.getApp()) {
            @Override
            public String getDefaultFileLocation() {
                return tmp.resolve("keybindings.json").toString();
            }
        };
        // Reflection puts the frame into Application's private d_mainFrame field, and finally sets
        // that field back to null.
        Field mainFrame = Application.class.getDeclaredField("d_mainFrame");
        mainFrame.setAccessible(true);
        mainFrame.set(EltaBex.getApp(), frame);
        try {
            TestSupport.onEdt(() -> {
                frame.add(focus);
                frame.pack();
                frame.setVisible(true);
                // the keys as the program's start reads them, with no keybindings.json
                KeyboardAcceleratorIO.loadHotKeys(io);
            });
            TestSupport.edit(md, "Add Surface", undo -> AddTask.add(undo, md.getSurfaceMgr(), new Surface("Brick", Color.RED, null)));
            // Ctrl+Z must undo the added surface, and Ctrl+Y must redo it.
            press(focus, KeyEvent.VK_Z);
            assertFalse(hasBrick(md));
            press(focus, KeyEvent.VK_Y);
            assertTrue(hasBrick(md));

            // Once Undo is moved to Ctrl+U, Ctrl+Z must no longer undo, while Ctrl+U does.
            setEditShortcut(PyroActionMap.NamedActions.UNDO, KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_DOWN_MASK));
            press(focus, KeyEvent.VK_Z);
            assertTrue(hasBrick(md));
            press(focus, KeyEvent.VK_U);
            assertFalse(hasBrick(md));
        }
        finally {
            TestSupport.onEdt(() -> {
                io.updateActionMap(Map.of());
                frame.dispose();
            });
            mainFrame.set(EltaBex.getApp(), null);
        }
    }

    private static boolean hasBrick(PyroMod md) {
        return md.getSurfaceMgr().flatten().stream().anyMatch(s -> s.getName().equals("Brick"));
    }

    /**
     * processKeyBindings runs the key bindings for the event's component and its window; the
     * modifier here is always Ctrl.
     */
    private static void press(JComponent c, int key) {
        TestSupport.onEdt(() -> SwingUtilities.processKeyBindings(
                new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
    }

    /** In the Keyboard Shortcuts dialog: the Edit tab, the id's row, the keys pressed in the shortcut field, OK. */
    private static void setEditShortcut(String id, KeyStroke ks) {
        // Util.field reads private dialog fields by name, so renaming tables, ids or keyFld breaks
        // this helper. An id not in the table gives row -1, and the selection call then fails.
        TestSupport.onEdt(() -> {
            var dlg = new thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg(null, new PyroActionMap.PyroShortcutUIHelper());
            List<JTable> tables = Util.field(dlg, "tables");
            JTabbedPane tabs = Util.find(dlg.getContentPane(), JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(tabs.indexOfTab("Edit"));
            JTable edit = tables.get(tabs.getSelectedIndex());
            int row = ((List<String>) Util.field(edit.getModel(), "ids")).indexOf(id);
            edit.setRowSelectionInterval(row, row);
            JTextField keyFld = Util.field(dlg, "keyFld");
            // Each key listener of the field is called directly with the keystroke, with no real
            // focus needed, and saveData then applies it.
            for (KeyListener l : keyFld.getKeyListeners())
                l.keyPressed(new KeyEvent(keyFld, KeyEvent.KEY_PRESSED, 0, ks.getModifiers(), ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
            dlg.saveData();
            dlg.dispose();
        });
    }

    /**
     * getItem returns null for entries that are not menu items, such as separators, hence the null
     * check before reading the text.
     */
    private static JMenuItem item(javax.swing.JMenu menu, String name) {
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i) != null && name.equals(menu.getItem(i).getText()))
                return menu.getItem(i);
        throw new AssertionError("no menu item " + name);
    }
}
