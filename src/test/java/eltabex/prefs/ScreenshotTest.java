/*
 * Sets the screenshot preferences that SnapshotDialog reads, then saves an image through an
 * unshown dialog. One test checks the size of the PNG from the built-in render. The other checks
 * the scene file from the POV-Ray choice, and checks the rendered size only where a POV-Ray
 * renderer is found.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.SnapshotDialog;
import eltabex.io.POVRayWriter;
import eltabex.mv.ModelView;

/** File > Screenshot writes an image of the asked size; its POV-Ray choice writes and renders the scene. */
class ScreenshotTest {
    @TempDir
    Path tmp;

    private void shoot(ModelView mv, File out, boolean builtIn, int w, int h) {
        // The dialog takes the size and renderer choice from these last-used preferences. builtIn
        // true picks the built-in render and false picks POV-Ray. The POV file preference is set
        // so the scene file is written, which the second test reads.
        PyroPrefs.set(PyroPrefs.LastScreenShotWidth, w, false);
        PyroPrefs.set(PyroPrefs.LastScreenShotHeight, h, false);
        PyroPrefs.set(PyroPrefs.LastScreenShotPyroButton, builtIn, false);
        PyroPrefs.set(PyroPrefs.POVScreenShotPOVFile, true, false);
        TestSupport.onEdt(() -> new SnapshotDialog(null, EltaBex.getApp(), mv, out).saveImage());
    }

    @Test
    void imageOfTheAskedSize() throws Exception {
        PyroMod md = TestSupport.newModel();
        ModelView mv = Util.modelView(md);
        File png = tmp.resolve("shot.png").toFile();
        // The image is asked for at 320 by 200 and read back from the PNG.
        shoot(mv, png, true, 320, 200);
        BufferedImage img = ImageIO.read(png);
        assertEquals(320, img.getWidth());
        assertEquals(200, img.getHeight());
    }

    @Test
    void povRayChoiceWritesTheSceneAndRendersWherePovrayIs() throws Exception {
        PyroMod md = TestSupport.newModel();
        // A mesh gives the scene something to draw, so the file must contain a polygon.
        TestSupport.edit(md, "Add Mesh", undo -> AddTask.add(undo, md.getGridManager(), new Grid("MESH")));
        ModelView mv = Util.modelView(md);
        File png = tmp.resolve("pov.png").toFile();
        shoot(mv, png, false, 64, 48);
        // The scene file takes the image's name with the .pov extension.
        String scene = Files.readString(tmp.resolve("pov.pov"));
        assertTrue(scene.contains("camera {") && scene.contains("polygon {"), scene);
        // The rendered image is only checked where a renderer is found, so the test passes on
        // machines without POV-Ray.
        if (POVRayWriter.findRenderer(EltaBex.getApp()) != null) {
            BufferedImage img = ImageIO.read(png);
            assertEquals(64, img.getWidth());
            assertEquals(48, img.getHeight());
        }
    }
}
