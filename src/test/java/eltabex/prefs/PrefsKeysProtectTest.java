/*
 * Three tests run on the shared application. The first shows that a bad value on a tab not in
 * front keeps the Preferences dialog open, brings that tab forward and shows a message. The second
 * shows that without a shortcuts file the default accelerators apply, appear in the shortcuts
 * dialog and are exported. The third shows that a write-protected model ignores undo and redo but
 * still lets preferences be saved. Helpers open the dialog on the event thread, save it inside an
 * edit, and poll a condition for up to five seconds. Preferences are snapshotted before each test
 * and put back after it.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.UndoActions;
import eltabex.gui.actions.WriteProtect;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.io.KeyboardAcceleratorIO;

/** Preferences validation, default keyboard shortcuts, write protection. */
class PrefsKeysProtectTest {
    @TempDir
    Path tmp;

    /**
     * Copy of the shared preferences; putAll copies the entries, so later changes leave it alone.
     */
    private final Properties d_saved = new Properties();

    /** The test instance is shared by all tests: its preferences are put back afterwards. */
    @BeforeEach
    void keepPrefs() {
        TestSupport.newModel();
        d_saved.putAll(EltaBex.getApp().getPrefs());
    }

    @AfterEach
    void restorePrefs() {
        EltaBex.getApp().getPrefs().clear();
        EltaBex.getApp().getPrefs().putAll(d_saved);
    }

    /** The Preferences dialog as File > Preferences opens it (General tab in front). */
    private static PreferencesDialog openPrefs(PyroMod md) {
        // One-element array so the dialog built on the event thread can be returned.
        PreferencesDialog[] dlg = {null};
        var mv = Util.modelView(md);
        TestSupport.onEdt(() -> dlg[0] = new PreferencesDialog(mv.getRenderProfiles()));
        return dlg[0];
    }

    /** What File > Preferences does after OK. */
    private static void savePrefs(PyroMod md, PreferencesDialog dlg) {
        // The edit's undo record is passed straight to taskSaveData.
        TestSupport.edit(md, "Change Simulation Parameters", dlg::taskSaveData);
    }

    /**
     * Polls the condition every 30 ms on the calling thread. It returns true as soon as the
     * condition holds, and false once 5000 ms pass or the sleep is interrupted.
     */
    private static boolean waitFor(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (cond.getAsBoolean())
                return true;
            try {
                Thread.sleep(30);
            }
            catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    @Test
    void badValueOnAHiddenTabKeepsTheDialogOpenShowsTheTabAndAMessage() throws Exception {
        // The model the application mediates, freshly set up by keepPrefs.
        PyroMod md = EltaBex.getApp().getMediator();
        PreferencesDialog dlg = openPrefs(md);
        Map<PreferencesDialog.Tabs, Object> pages = Util.field(dlg, "d_tabPanels");
        Object recordView = pages.get(PreferencesDialog.Tabs.RECORDVIEW);
        guiComboBox<Object> font = Util.field(recordView, "d_fontSizeCombo");
        ValueField<Integer> undoSize = Util.field(pages.get(PreferencesDialog.Tabs.ELTABEX), "d_maxUndoHistory");
        // The first tabbed pane under the dialog pane is taken as the dialog's tab strip.
        JTabbedPane tabs = Util.find(dlg.getDialogPane(), JTabbedPane.class, t -> true);
        // Filled by the user thread and read only after join.
        Map<String, Object> seen = new HashMap<>();

        // The user types "abc" as the Record View font size, goes back to General, sets the undo
        // history and presses OK; then answers the message, corrects the size and presses OK.
        Thread user = new Thread(() -> {
            // doModal blocks the test thread inside onEdt, so a second thread plays the user. It
            // first waits until the dialog is showing.
            waitFor(dlg::isShowing);
            // The steps are queued with invokeLater so they run on the event thread, which the
            // modal dialog keeps servicing.
            SwingUtilities.invokeLater(() -> {
                font.setSelectedItem("abc");
                // Index 0 puts General in front, so the bad font size sits on a tab that is not
                // showing.
                tabs.setSelectedIndex(0);
                undoSize.setValue(75);
                dlg.getButton(guiDialog.OK).doClick();
            });
            // Any other showing JDialog is taken as the message box. If none appears within the
            // wait, the user thread goes straight on to the correction.
            JDialog[] msg = {null};
            if (waitFor(() -> {
                for (Window w : Window.getWindows())
                    if (w != dlg && w instanceof JDialog d && d.isShowing())
                        msg[0] = d;
                return msg[0] != null;
            })) {
                // The option pane's message is recorded; the box is then disposed, and the thread
                // waits until it is gone.
                seen.put("message", Util.find(msg[0].getContentPane(), JOptionPane.class, p -> true).getMessage());
                SwingUtilities.invokeLater(msg[0]::dispose);
                waitFor(() -> !msg[0].isShowing());
            }
            // After the message, the thread records whether the dialog is still open and which tab
            // is in front, then corrects the size and presses OK a second time.
            TestSupport.onEdt(() -> {
                seen.put("open", dlg.isShowing());
                seen.put("front", tabs.getSelectedComponent());
                font.setSelectedItem("14");
                dlg.getButton(guiDialog.OK).doClick();
            });
        });
        user.start();
        int[] result = {-1};
        // result stays -1 unless doModal returns; the test expects 1 after the second OK.
        TestSupport.onEdt(() -> result[0] = dlg.doModal());
        // The join is capped at 10 seconds, so a stuck user thread cannot hang the test.
        user.join(10000);

        assertEquals("Invalid font size.", seen.get("message"));
        assertEquals(true, seen.get("open"));
        // The front tab must be the very Record View page object that holds the bad value.
        assertSame(recordView, seen.get("front"));
        assertEquals(1, result[0]);
        // The values are saved only after OK is accepted. The font size reads back as the float
        // 14, and the undo history as 75.
        savePrefs(md, dlg);
        assertEquals(14f, PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE));
        assertEquals(75, PyroPrefs.get(PyroPrefs.UNDO_STACK_SIZE));
    }

    @Test
    void withoutAShortcutsFileTheDefaultsApplyShowAndAreWritten() throws Exception {
        // The helper's default location is redirected to a temp file, so loading finds no file
        // there and exporting writes to that file.
        Path file = tmp.resolve("keybindings.json");
        var io = new PyroActionMap.PyroShortcutIOHelper(EltaBex.getApp()) {
            @Override
            public String getDefaultFileLocation() {
                return file.toString();
            }
        };
        // Every shortcut off, as before any is applied; then the start finds no keybindings.json.
        Map<String, KeyStroke> off = new HashMap<>();
        // Mapping every action id to null clears all accelerators before loading.
        io.getSortedActionList().forEach(id -> off.put(id, null));
        TestSupport.onEdt(() -> io.updateActionMap(off));
        // With no file present, loading leaves the defaults in place, as the next two checks show:
        // Ctrl+C for copy and Ctrl+Z for undo.
        TestSupport.onEdt(() -> KeyboardAcceleratorIO.loadHotKeys(io));
        assertEquals(KeyStroke.getKeyStroke("ctrl C"), Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY));
        assertEquals(KeyStroke.getKeyStroke("ctrl Z"), UndoActions.UNDO_ACTION.getValue(Action.ACCELERATOR_KEY));

        // Preferences > Keyboard Shortcuts shows them, and its OK writes them out.
        TestSupport.onEdt(() -> {
            // The dialog is built with no owner and never shown; its private tables are read
            // directly.
            var dlg = new CustomKeyAcceleratorDlg(null, new PyroActionMap.PyroShortcutUIHelper());
            List<JTable> tables = Util.field(dlg, "tables");
            JTabbedPane tabs = Util.find(dlg.getContentPane(), JTabbedPane.class, t -> true);
            // The tables list is taken to follow the tab order, so the Edit tab's index picks its
            // table.
            JTable edit = tables.get(tabs.indexOfTab("Edit"));
            // The copy action's row is found through the table model's private id list; column 1
            // shows the shortcut as "Ctrl+C".
            int row = ((List<String>) Util.field(edit.getModel(), "ids")).indexOf(PyroActionMap.NamedActions.COPY);
            assertEquals("Ctrl+C", edit.getValueAt(row, 1));
            dlg.saveData();
            dlg.dispose();
            // The export writes the keystroke in KeyStroke's text form, "ctrl pressed C", as the
            // file check expects.
            KeyboardAcceleratorIO.exportHotKeys(io);
        });
        assertTrue(Files.readString(file).contains("\"" + PyroActionMap.NamedActions.COPY + "\":\"ctrl pressed C\""));
    }

    @Test
    void protectedModelRefusesUndoAndRedoAndSavesPreferences() {
        PyroMod md = EltaBex.getApp().getMediator();
        // Two meshes are added, then one undo leaves one mesh and a redo pending for the second.
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("A")));
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("B")));
        TestSupport.onEdt(() -> UndoActions.UNDO_ACTION.actionPerformed(null));
        assertEquals(1, md.getGridManager().flatten().size());
        // With a matching password and confirmation, protect returns null.
        assertNull(WriteProtect.protect(md, "pw".toCharArray(), "pw".toCharArray()));

        // While the model is protected, neither undo nor redo changes the mesh count.
        TestSupport.onEdt(() -> UndoActions.UNDO_ACTION.actionPerformed(null));
        assertEquals(1, md.getGridManager().flatten().size());
        TestSupport.onEdt(() -> UndoActions.REDO_ACTION.actionPerformed(null));
        assertEquals(1, md.getGridManager().flatten().size());

        // The preferences are saved; turning FDS GEOM on leaves the protected model as it is.
        EltaBex.setPref(PyroPrefs.PROP_ENABLE_FDS_GEOM, false, false);
        PreferencesDialog dlg = openPrefs(md);
        Map<PreferencesDialog.Tabs, Object> pages = Util.field(dlg, "d_tabPanels");
        TestSupport.onEdt(() -> {
            ((ValueField<Integer>) Util.field(pages.get(PreferencesDialog.Tabs.ELTABEX), "d_maxUndoHistory")).setValue(75);
            ((guiCheckBox) Util.field(pages.get(PreferencesDialog.Tabs.FDS), "d_enableFDSGEOM")).setSelected(true);
        });
        savePrefs(md, dlg);
        assertEquals(75, PyroPrefs.get(PyroPrefs.UNDO_STACK_SIZE));
        assertTrue(EltaBex.isFDSGeomEnabled());
        // The application setting is on, but the protected model's own option stays off.
        assertFalse(md.getRastOptions().isFdsGeomEnabled());

        // After unprotecting, the redo that was pending since before protection brings the second
        // mesh back.
        assertNull(WriteProtect.unprotect(md, "pw".toCharArray()));
        TestSupport.onEdt(() -> UndoActions.REDO_ACTION.actionPerformed(null));
        assertEquals(2, md.getGridManager().flatten().size());
    }
}
