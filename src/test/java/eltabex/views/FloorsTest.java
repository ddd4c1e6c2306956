/*
 * Tests the floor box and floor background images. The box's first entry, <Add New...>, opens the
 * New Floor dialog; OK adds a floor named from the floor count, stacked 3 m above the one before.
 * Choosing a floor, or <Show All>, sets the active floor as an undoable step. The image test
 * drives the Background Image dialog and its file chooser from the test thread, which polls for
 * each modal window with Gui.waitForDialog and Gui.waitForComponent while the event thread shows
 * it. It then checks undo and redo. The last test checks ImageLoader's message for a file that is
 * not an image.
 */
package eltabex.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.unitsystem.SIUS;
import eltabex.TestSupport;
import eltabex.domain.Floor;
import eltabex.gui.floorview.EditModelImageAction;
import eltabex.gui.floorview.FloorComboBox;
import eltabex.gui.floorview.ImageLoader;

/** Floors and their background images: the floor box above the tree, Edit Background Image. */
class FloorsTest {
    @TempDir
    Path tmp;

    /**
     * Every floor in the manager, as a flat list in manager order.
     */
    private static List<Floor> floors(PyroMod md) {
        return md.getFloorManager().flatten(Floor.class);
    }

    @Test
    void addAFloorFromTheFloorBoxAndShowIt() throws Exception {
        PyroMod md = TestSupport.newModel();
        int before = floors(md).size();
        // A one-element array, so the lambda run on the event thread can hand the new box back to
        // the test.
        FloorComboBox[] box = {null};
        TestSupport.onEdt(() -> box[0] = new FloorComboBox(md));
        // the first entry is <Add New...>: it opens the New Floor dialog
        TestSupport.onEdt(() -> box[0].getModel().setSelectedItem(box[0].getModel().getElementAt(0)));
        Dialog dlg = Gui.waitForDialog("New Floor");
        Gui.click(dlg, "OK");
        // An empty task on the event thread, so the work that OK queued runs before the floors are
        // counted.
        TestSupport.onEdt(() -> { });
        List<Floor> after = floors(md);
        assertEquals(before + 1, after.size());
        Floor added = after.get(after.size() - 1);
        // The name follows the count: with no floors before, the new one is "Floor 1".
        assertEquals("Floor " + (before + 1), added.getName());
        assertNotNull(added.getElevation());

        // the floor box lists it (after <Add New...>, <Show All> and a separator) and shows it
        TestSupport.onEdt(() -> {
            // Three fixed entries, then one per floor; starting from no floors, the size is 3 + 0
            // + 1 = 4.
            assertEquals(3 + before + 1, box[0].getModel().getSize());
            box[0].getModel().setSelectedItem(added);
        });
        assertSame(added, md.getFloorManager().getActive());
        // Element 1 is <Show All>, which leaves no active floor.
        TestSupport.onEdt(() -> box[0].getModel().setSelectedItem(box[0].getModel().getElementAt(1)));
        assertNull(md.getFloorManager().getActive());
        // Undo brings back the previously active floor, which shows that the switch was an
        // undoable step.
        TestSupport.onEdt(() -> md.undoStack().undo());
        assertSame(added, md.getFloorManager().getActive());
    }

    @Test
    void newFloorsStackAboveTheHighest() throws Exception {
        PyroMod md = TestSupport.newModel();
        FloorComboBox[] box = {null};
        TestSupport.onEdt(() -> box[0] = new FloorComboBox(md));
        double[] elev = new double[2];
        for (int i = 0; i < 2; i++) {
            TestSupport.onEdt(() -> box[0].getModel().setSelectedItem(box[0].getModel().getElementAt(0)));
            Gui.click(Gui.waitForDialog("New Floor"), "OK");
            TestSupport.onEdt(() -> { });
            List<Floor> f = floors(md);
            // Elevations are read in metres whatever unit the model shows, so the 3.0 difference
            // below is unit-free.
            elev[i] = f.get(f.size() - 1).getElevation().getValue(SI.METER);
        }
        assertEquals(3.0, elev[1] - elev[0], 1e-9);
    }

    /**
     * A black image of the given size; only its width is checked after loading.
     */
    private File png(String name, int w, int h) throws IOException {
        File f = tmp.resolve(name).toFile();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    void backgroundImageLoadedFromAFileAndUndone() throws Exception {
        PyroMod md = TestSupport.newModel();
        TestSupport.onEdt(() -> FloorComboBox.AddAction.doAdd(md, new Floor("Ground")));
        Floor floor = floors(md).get(0);
        File img = png("plan.png", 40, 20);
        EditModelImageAction action = new EditModelImageAction(md, null);
        // the frame's unit system (the test instance starts without one)
        var units = EltaBex.getApp().getUnitSystem();
        // The unit system is swapped for the duration of the edit only and restored in the finally
        // block, because the app instance is shared.
        EltaBex.getApp().setUnitSystem(SIUS.getInstance());
        try {
            editImage(md, floor, img, action);
        }
        finally {
            EltaBex.getApp().setUnitSystem(units);
        }
        // Undo removes the image; redo restores it with its 40-pixel width.
        TestSupport.onEdt(() -> md.undoStack().undo());
        assertNull(floor.getBgImage());
        TestSupport.onEdt(() -> md.undoStack().redo());
        assertEquals(40, floor.getBgImage().getImage().getWidth());
    }

    private static void editImage(PyroMod md, Floor floor, File img, EditModelImageAction action) throws Exception {
        boolean[] result = {false};
        // editFloor opens a modal dialog and does not return until it closes, so it is started
        // with invokeLater and stores its result in an array.
        SwingUtilities.invokeLater(() -> result[0] = action.editFloor(floor));
        Dialog dlg = Gui.waitForDialog("Background Image");
        // clickLater, because this button opens a modal file chooser that would block a waiting
        // event-thread call.
        Gui.clickLater(dlg, "Choose Image...");
        JFileChooser fc = Gui.waitForComponent(JFileChooser.class);
        TestSupport.onEdt(() -> {
            fc.setSelectedFile(img);
            fc.approveSelection();
        });
        // Gives the chooser time to close and the dialog time to take the file before OK is
        // pressed.
        Thread.sleep(200);
        Gui.click(dlg, "OK");
        // Polls up to 100 × 50 ms = 5 s for the image to be set on the floor.
        for (int i = 0; i < 100 && floor.getBgImage() == null; i++)
            Thread.sleep(50);
        TestSupport.onEdt(() -> { });
        assertTrue(result[0]);
        assertNotNull(floor.getBgImage());
        assertEquals(40, floor.getBgImage().getImage().getWidth());
    }

    @Test
    void aFileThatIsNoImageIsReported() throws Exception {
        File txt = tmp.resolve("notes.png").toFile();
        Files.writeString(txt.toPath(), "not an image");
        // The .png name alone does not make the file an image: text content yields an IOException
        // with this message.
        IOException e = assertThrows(IOException.class, () -> new ImageLoader().load(txt));
        assertEquals("Could not load image.", e.getMessage());
        // The loader's v1 holds the decoded image, 7 pixels wide here.
        assertEquals(7, new ImageLoader().load(png("small.png", 7, 3)).v1.getWidth());
    }
}
