/*
 * Both tests point the model's appearance databases at temporary app and user folders and import a
 * material textured with a PNG. In finally, the shared instance and its databases are put back. In
 * the first test, the same image already sits in the app textures folder, and the material ends up
 * referring to that file. In the second test, importing copies the image into the user textures
 * folder with an XML beside it, and Apply of a new width rewrites that XML. Exporting an
 * obstruction whose surface uses the material then writes TEXTURE_MAP and copies the image next to
 * the FDS file.
 */
package eltabex.surf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.appearance.MaterialDlg;
import eltabex.mesh.ModelSteps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;

/** Model > Edit Appearances, a texture from an image file on disk, on an obstruction's surface. */
class AppearancesTest {
    @TempDir
    Path tmp;

    @Test
    void anImageTheApplicationTexturesHoldAlreadyIsUsedFromThere() throws Exception {
        PyroMod md = ModelSteps.newModel();
        File app = tmp.resolve("app").toFile();
        File user = tmp.resolve("user").toFile();
        // Only the app folder gets a textures folder here; the user folder stays empty.
        new File(app, "textures").mkdirs();
        user.mkdir();
        md.initializeDatabases(app, user);
        try {
            BufferedImage pixels = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            // The same blank 4 by 4 image is written both into the app textures folder and to a
            // separate temp file, under the same name.
            ImageIO.write(pixels, "png", new File(app, "textures/stone.png"));
            File png = tmp.resolve("stone.png").toFile();
            ImageIO.write(pixels, "png", png);
            MaterialDB db = md.getAppearances();
            // The texture is built from the temp file, as a file chooser would supply it.
            Texture tex = Texture.repeated(ImageManager.getImage(png.getAbsolutePath(), 3, 0), "uvset");
            Material mat = new Material("stone", new MatAttrs().applyTexture(MatChannel.DIFFUSE, tex));
            // what MaterialDlg.actionImport does with the file the chooser gives
            TestSupport.onEdt(() -> {
                // The material is added first and then imported, the order the dialog's import
                // uses; the checked exception is rethrown unchecked inside the lambda.
                db.add(mat);
                try {
                    db.importToDB(mat);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // After the import, the material's image refers to the app folder's copy, not the temp
            // file.
            assertEquals(new File(app, "textures/stone.png").getAbsolutePath(), mat.getImages().get(0).getFilename());
        }
        finally {
            // Reinitialising the shared instance and its databases from its own folders keeps
            // later tests off the temp folders.
            EltaBex.initSharedTestInstance();
            md.initializeDatabases(EltaBex.getApp().getLegacyTextureDBDir(), new File(EltaBex.getApp().getAppDataDir()));
        }
    }

    @Test
    void textureFromAnImageFileIsStoredEditedAndExportedWithTheObstruction() throws Exception {
        PyroMod md = ModelSteps.newModel();
        File user = tmp.resolve("user").toFile();
        user.mkdir();
        // The app folder is passed without being created.
        md.initializeDatabases(tmp.resolve("app").toFile(), user);
        try {
            File png = tmp.resolve("brick.png").toFile();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            MaterialDB db = md.getAppearances();
            MaterialDlg[] d = {null};
            Material[] mat = {null};
            TestSupport.onEdt(() -> {
                // The dialog is built with no owner and never shown; setChoice below selects the
                // material, so Apply acts on it.
                d[0] = new MaterialDlg(null, "Edit Appearances", db, null, false);
                try {
                    // what MaterialDlg.actionImport does with each file the chooser gives
                    Texture tex = Texture.repeated(ImageManager.getImage(png.getAbsolutePath(), 3, 0), "uvset");
                    mat[0] = new Material("brick", new MatAttrs().applyTexture(MatChannel.DIFFUSE, tex));
                    db.add(mat[0]);
                    db.importToDB(mat[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                d[0].setChoice(mat[0]);
            });
            // the image is copied into the user's texture folder and the appearance saved beside it
            assertTrue(db.isPermanent(mat[0]));
            assertTrue(new File(user, "textures/brick.png").isFile());
            assertTrue(new File(user, "textures/brick.xml").isFile());

            // Apply of an edited width writes the appearance file again
            TestSupport.onEdt(() -> {
                // The width spinner is reached through the dialog's private field, and Apply is
                // clicked on the event thread.
                JSpinner width = Gui.field(d[0], "d_width");
                width.setValue(2.0);
                d[0].getButton(MaterialDlg.APPLY).doClick();
                d[0].dispose();
            });
            assertEquals(2.0, mat[0].getWidth().getValueNoUnit(), 1e-9);
            // Loading the XML again from disk shows the new width was written, not only held in
            // memory.
            assertEquals(2.0, Material.load(new File(user, "textures"), "brick.xml").getWidth().getValueNoUnit(), 1e-9);

            // a surface with the appearance, on an obstruction: SURF gets TEXTURE_MAP and the image goes with the input file
            Surface s = new Surface("Brick");
            s.setAppearance(mat[0]);
            // The surface and a unit box obstruction that uses it are added in one edit.
            TestSupport.edit(md, "Add", undo -> {
                AddTask.add(undo, md.getSurfaceMgr(), s);
                AddTask.add(undo, md.getObstructions(), new Obstruction("Wall",
                        GeomNodeUtil.newNode(new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1))), new Surface[] {s}));
            });
            Path out = java.nio.file.Files.createDirectory(tmp.resolve("out"));
            String fds = ModelSteps.exportFds(md, out);
            // (?s) lets .* span lines, and [^/]* keeps the match inside the Brick SURF record up
            // to its closing slash.
            assertTrue(fds.matches("(?s).*&SURF ID='Brick',[^/]*TEXTURE_MAP='brick.png'/.*"), fds);
            // The Wall record is cut from its '&' to its '/', and it must name the Brick surface.
            assertTrue(Gui.record(fds, "Wall").contains("SURF_ID='Brick'"), fds);
            // The export copies the texture image into the output folder beside the FDS file.
            assertTrue(out.resolve("brick.png").toFile().isFile());
        }
        finally {
            EltaBex.initSharedTestInstance();
            md.initializeDatabases(EltaBex.getApp().getLegacyTextureDBDir(), new File(EltaBex.getApp().getAppDataDir()));
        }
    }
}
