/*
 * Checks when File > New, File > Import and File > Preferences prompt to save and when the frame
 * title shows the modified star. Before each test, reflection gives the shared application
 * instance a modified tracker, frame, model view, Run FDS button and Recent FDS Files menu. The
 * tracker is also added as an observer of the model's events, so edits made through Models mark
 * the application modified. After each test those fields are cleared, the tracker is removed and
 * the modified flag is reset, so the shared application does not carry them into the next test.
 * Dialogs are answered through Modal, whose texts begin with the dialog title.
 */
package eltabex.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.RunFdsActions;
import eltabex.gui.actions.Undo;
import eltabex.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.io.MRUFileList;
import thunderheadeng.util.IEventObserver;

/**
 * File > New, File > Import and
 * File > Preferences with the running program's modified tracker, main frame, model view,
 * Run FDS button and Recent FDS Files menu, which the test instance lacks.
 */
class ModelFileJobsTest {
    /**
     * JUnit fills this with a fresh temporary directory that holds the file to import.
     */
    @TempDir
    Path tmp;
    private PyroMod md;
    private IEventObserver tracker;
    private JFrame frame;
    private ModelView mv;
    private DropDownButton runButton;
    private MRUMenu fdsFiles;

    /**
     * Writes the named field of EltaBex.getApp(); the class is passed in because d_mainFrame is
     * declared on Application rather than on EltaBex.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(EltaBex.getApp(), value);
    }

    @BeforeEach
    void giveTheAppItsFrameParts() throws Exception {
        md = TestSupport.newModel();
        // Builds the nested ModifiedDomainListener through its constructor, which takes the
        // enclosing EltaBex instance.
        Constructor<?> k = Class.forName("eltabex.EltaBex$ModifiedDomainListener").getDeclaredConstructor(EltaBex.class);
        k.setAccessible(true);
        tracker = (IEventObserver) k.newInstance(EltaBex.getApp());
        // The Swing components are created on the event thread.
        TestSupport.onEdt(() -> {
            frame = new JFrame();
            mv = new ModelView(md, new EltaBexColors());
            runButton = new DropDownButton(RunFdsActions.RUN_FDS_ACTION, RunFdsActions.RUN_FDS_MPI_ACTION,
                    RunFdsActions.RUN_FDS_CLUSTER_ACTION);
            fdsFiles = new MRUMenu("Recent FDS Files", new MRUFileList(), (i, fn) -> true);
        });
        set(EltaBex.class, "d_modifiedTracker", tracker);
        set(Application.class, "d_mainFrame", frame);
        set(EltaBex.class, "d_3dView", mv);
        set(EltaBex.class, "d_fdsRunDropdown", runButton);
        set(EltaBex.class, "d_mruFDSMenu", fdsFiles);
        // With the tracker observing the model, any edit to md counts as a modification of the
        // application.
        md.getEvents().addObserver(tracker);
    }

    @AfterEach
    void takeThemBack() throws Exception {
        // The observer is removed before the fields are cleared, and the backup's modified flag is
        // reset on the event thread.
        md.getEvents().removeObserver(tracker);
        set(EltaBex.class, "d_modifiedTracker", null);
        set(Application.class, "d_mainFrame", null);
        set(EltaBex.class, "d_3dView", null);
        set(EltaBex.class, "d_fdsRunDropdown", null);
        set(EltaBex.class, "d_mruFDSMenu", null);
        TestSupport.onEdt(() -> {
            mv.dispose();
            frame.dispose();
            EltaBex.getApp().getBackup().setModified(false);
        });
    }

    /**
     * Runs a new NewAction on the application and answers every dialog by pressing the button
     * whose text starts with answer.
     */
    private List<String> fileNew(String answer) {
        return Modal.answering(() -> EltaBex.getApp().new NewAction().actionPerformed(null), Modal.press(answer));
    }

    @Test
    void newGivesAModelThatIsNotModified() {
        Models.surface(md, "Brick", Color.RED);
        // Answering No discards the changes: one prompt titled "File Modified" appears and the
        // surface is gone from md.
        List<String> asked = fileNew("No");
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).startsWith("File Modified"), asked.toString());
        assertTrue(md.getSurfaceMgr().flatten().stream().noneMatch(s -> s.getName().equals("Brick")));
        // the untouched new model is not offered for saving
        assertEquals(List.of(), fileNew("No"));
        assertTrue(!frame.getTitle().contains("*"), frame.getTitle());
    }

    @Test
    void importAsksToSaveTheChangesFirst() {
        Models.surface(md, "Brick", Color.RED);
        List<String> asked = Modal.answering(() -> Actions.IMPORT_ACTION.actionPerformed(null), Modal.press("Cancel"));
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).startsWith("File Modified"), asked.toString());
        assertTrue(md.getSurfaceMgr().flatten().stream().anyMatch(s -> s.getName().equals("Brick")));
        // answered No, the import goes on to ask for the file
        asked = Modal.answering(() -> Actions.IMPORT_ACTION.actionPerformed(null),
                d -> Modal.press(d.getTitle().equals("File Modified") ? "No" : "Cancel").accept(d));
        // After the save prompt, the second dialog is the file chooser titled "Import FDS File".
        assertEquals(2, asked.size());
        assertTrue(asked.get(1).startsWith("Import FDS File"), asked.toString());
    }

    @Test
    void anImportedModelIsModifiedAtOnce() throws Exception {
        // Writes a small FDS input with a single OBST record and a TAIL record.
        File f = Files.writeString(tmp.resolve("in.fds"), "&OBST ID='Wall', XB=0,1,0,1,0,1 /\n&TAIL /\n").toFile();
        // The answer picks the file in the dialog's file chooser and approves it; a dialog without
        // a chooser is closed. Only that one dialog appears, because the untouched model asks
        // nothing about saving.
        List<String> asked = Modal.answering(() -> Actions.IMPORT_ACTION.actionPerformed(null),
                d -> Modal.find(d, JFileChooser.class).stream().findFirst().ifPresentOrElse(fc -> {
                    fc.setSelectedFile(f);
                    fc.approveSelection();
                }, d::dispose));
        assertEquals(1, asked.size(), asked.toString());
        // The star in the title shows the imported model is already modified, so the File > New
        // that follows asks about saving.
        assertTrue(frame.getTitle().contains("*"), frame.getTitle());
        asked = fileNew("No");
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).startsWith("File Modified"), asked.toString());
    }

    @Test
    void preferencesOkWithNothingChangedLeavesTheModelUnmodified() throws Exception {
        // This observer is removed from the model's events in the finally block, even if the
        // preferences dialog fails.
        IEventObserver undoSize = new Undo.StackSizePrefObserver(EltaBex.getApp());
        try {
            // Builds the nested PreferencesAction through reflection, with the application as its
            // enclosing instance.
            Constructor<?> k = Class.forName("eltabex.EltaBex$PreferencesAction").getDeclaredConstructor(EltaBex.class);
            k.setAccessible(true);
            Action prefs = (Action) k.newInstance(EltaBex.getApp());
            Modal.answering(() -> prefs.actionPerformed(null), Modal.press("OK"));
        }
        finally {
            md.getEvents().removeObserver(undoSize);
        }
        // Pressing OK without any change adds no star, and File > New then opens no prompt.
        assertTrue(!frame.getTitle().contains("*"), frame.getTitle());
        assertEquals(List.of(), fileNew("No"));
    }
}
