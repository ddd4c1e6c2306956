/*
 * Tests the library dialog. A library file is written into a temp folder and named in the
 * last-library preference. The dialog is then built on the event thread and driven through its
 * Swing components: the component tree is walked to find its two lists and its buttons by label.
 * Clicking those buttons moves items between the model and the library. The first test moves a
 * surface each way, deletes one from the library and saves the file. The second adds a reaction
 * and checks that the exported input holds a single REAC record. Preferences each test changes are
 * put back in a finally block.
 */
package eltabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.FDSLibraryDlg;

/** Model > Edit Libraries opens a library file and moves a surface into the model and one back. */
class FdsLibraryTest {
    @TempDir
    Path tmp;

    /**
     * Pre-order depth-first walk: a component is added before its children, so list and button
     * indexes used by lists() and press() count in this nesting order.
     */
    static void find(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container ct)
            for (Component k : ct.getComponents()) find(k, out);
    }

    /**
     * The walk starts at the content pane, so components of the root pane outside it are not
     * searched.
     */
    static List<Component> all(FDSLibraryDlg d) {
        List<Component> out = new ArrayList<>();
        find(d.getContentPane(), out);
        return out;
    }

    /** The dialog's lists: the model's (left) and the library's (right). */
    @SuppressWarnings("unchecked")
    static List<JList<Object>> lists(FDSLibraryDlg d) {
        // Index 0 is the first JList met in the walk and index 1 the second; the cast is
        // unchecked, hence the suppression.
        return all(d).stream().filter(c -> c instanceof JList).map(c -> (JList<Object>) c).toList();
    }

    /**
     * Skipping n matches picks the (n+1)th button with that label, so n = 1 gives the second
     * "Delete"; orElseThrow fails the test if there are fewer.
     */
    static void press(FDSLibraryDlg d, String text, int n) {
        all(d).stream().filter(c -> c instanceof AbstractButton b && b.getText().equals(text)).skip(n)
                .map(AbstractButton.class::cast).findFirst().orElseThrow().doClick();
    }

    /**
     * Casts each element to Surface, so it only reads lists of surfaces; the reaction test selects
     * by index instead.
     */
    static List<String> names(JList<Object> l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getModel().getSize(); i++) out.add(((Surface) l.getModel().getElementAt(i)).getName());
        return out;
    }

    static void select(JList<Object> l, String name) {
        l.setSelectedIndex(names(l).indexOf(name));
    }

    @Test
    void aLibrarySurfaceGoesIntoTheModelAndAModelSurfaceIntoTheLibrary() throws Exception {
        // "Mine" is added through an undoable edit so the model's surface manager already holds it
        // when the dialog opens.
        PyroMod md = TestSupport.newModel();
        TestSupport.edit(md, "Add", undo -> AddTask.add(undo, md.getSurfaceMgr(), new Surface("Mine")));
        // The library holds one SURF record, "Brick", followed by a TAIL record.
        File lib = FdsFiles.write(tmp.toFile(), "lib.fds", """
                &SURF ID='Brick', RGB=200,60,40 /
                &TAIL /
                """);
        // Both preferences are read first so the finally block can restore them whatever the
        // dialog does.
        String last = EltaBex.getApp().getPrefs().get(PyroPrefs.PREF_LASTLIBRARY);
        String lastDir = EltaBex.getApp().getPrefs().get(PyroPrefs.LastFDSDatabaseDirProp);
        // The dialog opens the library named by this preference.
        EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, lib.getAbsolutePath());
        try {
            TestSupport.onEdt(() -> {
                // Surface.class chooses the kind of item the dialog lists on both sides.
                FDSLibraryDlg d = new FDSLibraryDlg(null, EltaBex.getApp(), Surface.class);
                JList<Object> model = lists(d).get(0), library = lists(d).get(1);
                assertEquals(List.of("Brick"), names(library));
                select(library, "Brick");
                press(d, "<< Add to Model", 0);
                // The added surface must appear both in the model's surface manager and in the
                // dialog's model list.
                assertTrue(md.getSurfaceMgr().flatten().stream().anyMatch(s -> s.getName().equals("Brick")));
                assertTrue(names(model).contains("Brick"), names(model).toString());

                select(model, "Mine");
                // "Mine" is appended after "Brick", giving the two-name list checked next.
                press(d, "Add to Library >>", 0);
                assertEquals(List.of("Brick", "Mine"), names(library));
                // Delete in the library list (the second Delete button), then Save writes the file again
                select(library, "Brick");
                press(d, "Delete", 1);
                assertEquals(List.of("Mine"), names(library));
                press(d, "Save", 0);
                d.dispose();
            });
            // The file is read after the dialog work has run, so it holds what Save wrote: only
            // "Mine".
            String text = Files.readString(lib.toPath());
            assertTrue(text.contains("&SURF ID='Mine'") && !text.contains("Brick"), text);
        }
        finally {
            // Runs even when an assertion fails, so later tests see the previous library path and
            // directory.
            EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, last);
            EltaBex.getApp().getPrefs().set(PyroPrefs.LastFDSDatabaseDirProp, lastDir);
        }
    }

    /** A library reaction added to the model comes in once, with its fuel species pointing to it. */
    @Test
    void aLibraryReactionAddedToTheModelIsWrittenOnce() throws Exception {
        // A fresh model, with no reaction of its own, so any REAC record in the export comes from
        // the library.
        PyroMod md = TestSupport.newModel();
        File lib = FdsFiles.write(tmp.toFile(), "reac.fds", """
                &REAC ID='WOOD_REAC', FUEL='WOOD', C=3.4, H=6.2, O=2.5, SOOT_YIELD=0.01 /
                &TAIL /
                """);
        String last = EltaBex.getApp().getPrefs().get(PyroPrefs.PREF_LASTLIBRARY);
        EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, lib.getAbsolutePath());
        try {
            TestSupport.onEdt(() -> {
                FDSLibraryDlg d = new FDSLibraryDlg(null, EltaBex.getApp(), Reaction.class);
                // Selected by index, because names() only reads surfaces.
                lists(d).get(1).setSelectedIndex(0);
                press(d, "<< Add to Model", 0);
                d.dispose();
            });
        }
        finally {
            EltaBex.getApp().getPrefs().set(PyroPrefs.PREF_LASTLIBRARY, last);
        }
        // Exports to out.fds and keeps only lines that begin a REAC record.
        List<String> reacs = FdsFiles.lines(FdsFiles.export(md, new File(tmp.toFile(), "out.fds"))).stream()
                .filter(l -> l.startsWith("&REAC")).toList();
        // Exactly one REAC line, so the added reaction is not written twice.
        assertEquals(1, reacs.size(), reacs.toString());
    }
}
