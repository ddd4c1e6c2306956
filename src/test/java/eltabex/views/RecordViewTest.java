/*
 * Gives the shared app a record view for each test. The view is built on a fresh model, placed as
 * the second tab of a visible frame, and written into the app's private d_recordView field by
 * reflection. After each test the field is reset to null, the frame disposed and the file name
 * cleared. One test checks that &HEAD's CHID comes from the model's file name and that no
 * temporary files with the eltabex-records prefix remain. The other checks that Edit > Undo of
 * applied additional records updates both the model and the text area, and that leaving the tab
 * keeps the undone text.
 */
package eltabex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.gui.actions.UndoActions;
import eltabex.recordview.RecordView;

/**
 * The Record View tab. The test instance has no record view; each test gives it
 * one, shown as a tab beside the 3D view's, as the program's frame does.
 */
class RecordViewTest {
    private PyroMod md;
    private RecordView view;
    private JTabbedPane tabs;
    private JFrame frame;

    @BeforeEach
    void giveTheAppARecordView() throws Exception {
        md = TestSupport.newModel();
        TestSupport.onEdt(() -> {
            view = new RecordView(md);
            tabs = new JTabbedPane();
            tabs.add("3D View", new JPanel());
            tabs.add("Record View", view);
            frame = new JFrame();
            frame.add(tabs);
            frame.setSize(600, 400);
            frame.setVisible(true);
        });
        // Runs after the event-thread block has finished, so view is already set.
        setRecordView(view);
    }

    @AfterEach
    void takeItBack() throws Exception {
        // Cleared so that later tests using the shared app do not reach a view whose frame is
        // disposed.
        setRecordView(null);
        TestSupport.onEdt(frame::dispose);
        // The first test sets a file name on the shared app; this puts it back to none.
        EltaBex.getApp().setFilename(null, false);
    }

    private static void setRecordView(RecordView v) throws Exception {
        // The field name must match EltaBex exactly, or getDeclaredField throws
        // NoSuchFieldException.
        Field f = EltaBex.class.getDeclaredField("d_recordView");
        f.setAccessible(true);
        f.set(EltaBex.getApp(), v);
    }

    private void showTab(int i) {
        TestSupport.onEdt(() -> tabs.setSelectedIndex(i));
        // A second empty task, so work queued by the tab change runs before the test reads the
        // view.
        TestSupport.onEdt(() -> { });
    }

    private String records() {
        String[] t = {null};
        // The first JTextPane in the view is read as the generated records.
        TestSupport.onEdt(() -> t[0] = Gui.find(view, JTextPane.class, x -> true).getText());
        return t[0];
    }

    private JTextArea additional() {
        // The first JTextArea in the view is used as the additional-records editor.
        return Gui.find(view, JTextArea.class, x -> true);
    }

    private static Set<String> tempFiles() {
        Set<String> names = new TreeSet<>();
        // Only names with this prefix count; list() returns null for an unreadable directory,
        // which would throw here.
        for (String n : new File(System.getProperty("java.io.tmpdir")).list())
            if (n.startsWith("eltabex-records")) names.add(n);
        return names;
    }

    @Test
    void headNamesTheModelAndNoFilesStayBehind() throws Exception {
        // "Office Fire.psm" must give CHID 'Office_Fire': the extension is dropped and the space
        // becomes an underscore.
        EltaBex.getApp().setFilename(new File(System.getProperty("java.io.tmpdir"), "Office Fire.psm").getPath(), false);
        Set<String> before = tempFiles();
        showTab(1);
        String recs = records();
        assertTrue(recs.contains("&HEAD CHID='Office_Fire'"), recs);
        assertEquals(before, tempFiles());
    }

    @Test
    void undoOfEditedRecordsShowsTheOldTextAndLeavingTheTabKeepsIt() {
        showTab(1);
        // Two applies, so an undo has an earlier text (TMPA=30.) to go back to.
        for (String text : List.of("&MISC TMPA=30. /", "&MISC TMPA=40. /")) {
            TestSupport.onEdt(() -> additional().setText(text));
            Gui.click(view, "Apply");
        }
        assertEquals("&MISC TMPA=40. /", md.getUnprocessedRecords());
        // Edit > Undo of "Edit Additional Records"
        TestSupport.onEdt(() -> UndoActions.UNDO_ACTION.actionPerformed(null));
        assertEquals("&MISC TMPA=30. /", md.getUnprocessedRecords());
        TestSupport.onEdt(() -> assertEquals("&MISC TMPA=30. /", additional().getText()));
        // Leaving the tab must not apply the text area again or change the undone records.
        showTab(0);
        assertEquals("&MISC TMPA=30. /", md.getUnprocessedRecords());
    }
}
