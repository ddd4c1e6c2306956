/*
 * Renders a still image of the model with an outside POV-Ray renderer. writePOVRayFile first has
 * writeScene turn the faces that GeomFaces gives for each enabled object into a .pov scene beside
 * the target image, then asks findRenderer for an executable, runs it with size, format and
 * anti-alias switches and waits for it to end. The camera and lights are placed from the sphere
 * around the model's bounding box. Each failure goes through error; the scene file is deleted only
 * after a run that exits with 0 when keepPovFile is false.
 */
package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.IPyroGeomSrc;

/**
 * Renders a snapshot of the model with POV-Ray: writes a POV-Ray scene of the model faces (seen
 * from an oblique camera that frames the whole model) next to the image, then runs the renderer
 * ({@link #findRenderer}) to make the image. Without a renderer the scene file is kept.
 */
public final class POVRayWriter {
    private POVRayWriter() {}

    public static void writePOVRayFile(EltaBex app, String imageFile, int width, int height, boolean antiAlias,
            boolean shadows, boolean keepPovFile) {
        File image = new File(imageFile);
        // The base is the image name up to its last dot, so "snap.png" gives "snap.pov" in the
        // image's own folder; a name without a dot is used whole.
        String base = image.getName().contains(".") ? image.getName().substring(0, image.getName().lastIndexOf('.')) : image.getName();
        File pov = new File(image.getAbsoluteFile().getParentFile(), base + ".pov");
        try {
            // A failed write returns here, before any renderer is looked up.
            writeScene(app, pov, width, height, shadows);
        } catch (IOException e) {
            e.printStackTrace();
            error(app, String.format(Intl.intl("Could not write %s: %s"), pov, e.getLocalizedMessage()));
            return;
        }
        String renderer = findRenderer(app);
        if (renderer == null) {
            error(app, String.format(Intl.intl("No POV-Ray renderer was found. The scene was written to %s."), pov));
            return;
        }
        // Index 6 holds the output format switch: "+FN" (PNG) unless the checks below swap it for
        // Targa or PPM, e.g. "Shot.TGA" is lowercased first and gets "+FT"; "-D" turns off
        // POV-Ray's preview window.
        List<String> cmd = new ArrayList<>(List.of(renderer, "+I" + pov.getAbsolutePath(),
                "+O" + image.getAbsolutePath(), "+W" + width, "+H" + height, "-D", "+FN"));
        String ext = imageFile.toLowerCase(Locale.ROOT);
        if (ext.endsWith(".tga") || ext.endsWith(".targa"))
            cmd.set(6, "+FT");
        else if (ext.endsWith(".ppm"))
            cmd.set(6, "+FP");
        if (antiAlias)
            cmd.add("+A0.3");
        try {
            // The renderer runs in the scene's folder, with its output merged and discarded so it
            // never stalls on a full pipe; waitFor blocks the calling thread until rendering ends.
            Process p = new ProcessBuilder(cmd).directory(pov.getAbsoluteFile().getParentFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int rc = p.waitFor();
            if (rc != 0)
                error(app, String.format(Intl.intl("POV-Ray failed (exit code %d). The scene is in %s."), rc, pov));
            else if (!keepPovFile)
                Files.deleteIfExists(pov.toPath());
        } catch (IOException e) {
            error(app, String.format(Intl.intl("POV-Ray could not be started (%s). The scene was written to %s."),
                    e.getLocalizedMessage(), pov));
        } catch (InterruptedException e) {
            // The interrupt flag is set again; no message is shown and the scene file is left in
            // place.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The POV-Ray renderer: the MegaPOV location of the preferences if that file exists, else
     * megapov in the install folder, else "povray" or "megapov" on the PATH (Debian's povray).
     * @return its path, or null if there is none
     */
    public static String findRenderer(EltaBex app) {
        // Lookup order: the preference path if it is executable, then the install folder's
        // megapov, then the PATH.
        String pref = PyroPrefs.getString(PyroPrefs.PREF_MPOVLOCATION);
        if (pref != null && new File(pref).canExecute())
            return pref;
        if (app != null && app.getInstallDir() != null) {
            for (String name : new String[] {"megapov.exe", "megapov"}) {
                File f = new File(new File(app.getInstallDir(), "megapov"), name);
                if (f.canExecute())
                    return f.getAbsolutePath();
            }
        }
        String path = System.getenv("PATH");
        for (String name : new String[] {"povray", "megapov"})
            for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
                File f = new File(dir, name);
                if (!dir.isEmpty() && f.canExecute())
                    return f.getAbsolutePath();
            }
        return null;
    }

    /** Writes the POV-Ray scene of the model's enabled geometry, framed for an image of the given size. */
    public static void writeScene(EltaBex app, File pov, int width, int height, boolean shadows) throws IOException {
        List<Point3d[]> faces = new ArrayList<>();
        for (IPyroGeomSrc src : app.getMediator().getAllGeom())
            if (src.isEnabled())
                faces.addAll(GeomFaces.faces(src));
        // The bounds start at opposite extremes so the first vertex sets both; with no faces they
        // would stay crossed, hence the unit box below.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Point3d[] f : faces)
            for (Point3d p : f) {
                lo[0] = Math.min(lo[0], p.x); lo[1] = Math.min(lo[1], p.y); lo[2] = Math.min(lo[2], p.z);
                hi[0] = Math.max(hi[0], p.x); hi[1] = Math.max(hi[1], p.y); hi[2] = Math.max(hi[2], p.z);
            }
        if (faces.isEmpty()) {
            lo = new double[] {0, 0, 0};
            hi = new double[] {1, 1, 1};
        }
        double cx = (lo[0] + hi[0]) / 2, cy = (lo[1] + hi[1]) / 2, cz = (lo[2] + hi[2]) / 2;
        // The radius is half the box diagonal, at least 1e-3 so a point-sized model still gets a
        // camera apart from its target; a 2 x 2 x 1 box gives diagonal 3, r = 1.5 and d = 3.3.
        double r = Math.max(1e-3, Math.sqrt(Math.pow(hi[0] - lo[0], 2) + Math.pow(hi[1] - lo[1], 2) + Math.pow(hi[2] - lo[2], 2)) / 2);
        double d = 2.2 * r;
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(pov.toPath(), StandardCharsets.US_ASCII))) {
            // POV-Ray is left-handed with y up: model (x, y, z) is written as <x, z, y>
            w.println("// EltaBex model snapshot");
            w.println("global_settings { assumed_gamma 1.0 }");
            w.println("background { color rgb <1, 1, 1> }");
            // The right vector scales by width over height, with height at least 1 to avoid
            // division by zero; 800 x 600 gives 1.333.
            w.printf(Locale.US, "camera { location <%f, %f, %f> look_at <%f, %f, %f> right x*%f }%n",
                    cx - d * 0.6, cz + d * 0.6, cy - d * 0.8, cx, cz, cy, (double) width / Math.max(1, height));
            // The key light above and in front casts shadows only when asked; the dim fill light
            // on the far side never does.
            w.printf(Locale.US, "light_source { <%f, %f, %f> color rgb <1, 1, 1>%s }%n",
                    cx - d, cz + 2 * d, cy - d * 0.5, shadows ? "" : " shadowless");
            w.printf(Locale.US, "light_source { <%f, %f, %f> color rgb <0.4, 0.4, 0.4> shadowless }%n", cx + d, cz + d, cy + d);
            w.println("#declare ModelTexture = texture { pigment { color rgb <0.78, 0.78, 0.78> } finish { ambient 0.2 diffuse 0.7 } }");
            w.println("union {");
            for (Point3d[] f : faces) {
                // POV-Ray's polygon count includes a closing point that repeats the first, so a
                // quad is written as 5 points.
                StringBuilder sb = new StringBuilder("  polygon { ").append(f.length + 1);
                for (Point3d p : f)
                    sb.append(String.format(Locale.US, ", <%f, %f, %f>", p.x, p.z, p.y));
                sb.append(String.format(Locale.US, ", <%f, %f, %f> }", f[0].x, f[0].z, f[0].y));
                w.println(sb);
            }
            w.println("  texture { ModelTexture }");
            w.println("}");
        }
    }

    /**
     * The message always goes to standard error.
     */
    private static void error(EltaBex app, String msg) {
        System.err.println(msg);
        // The test instance has no main frame: the message is only printed there.
        if (app != null && app.getMainFrame() != null)
            JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Snapshot Error"), JOptionPane.ERROR_MESSAGE);
    }
}
