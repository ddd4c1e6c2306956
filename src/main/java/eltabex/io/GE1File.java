package eltabex.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.image.IImage;

/**
 * Writes the model geometry as a .ge1 file for the results viewer: an [APPEARANCE] list and
 * [FACES], each face 4 corners (x y z, 12 numbers) and its appearance index.
 */
public final class GE1File {
    private GE1File() {}

    /** @return true when the file was written. */
    public static boolean writeFile(String filename, PyroMod model, Map<IImage, String> imgFilenames) throws IOException {
        // All quads are gathered first because their count is written ahead of them.
        List<Point3d[]> quads = new ArrayList<>();
        for (IPyroGeomSrc src : model.getAllGeom()) {
            if (!src.isEnabled())
                continue;
            for (Point3d[] face : GeomFaces.faces(src))
                quads.addAll(GeomFaces.quads(face));
        }
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(Path.of(filename), StandardCharsets.US_ASCII))) {
            w.println("[APPEARANCE]");
            // There is a single appearance, index 0, and every face refers to it.
            w.println(" 1");
            w.println("default");
            // index, r g b, texture width/height, alpha, shininess, texture origin
            w.println(" 0 200 200 200 0.0 0.0 1.0 0.0 0.0 0.0 0.0");
            w.println("");
            w.println("[FACES]");
            w.println(" " + quads.size());
            for (Point3d[] q : quads) {
                StringBuilder sb = new StringBuilder();
                for (Point3d p : q)
                    sb.append(String.format(Locale.US, " %.5f %.5f %.5f", p.x, p.y, p.z));
                // The trailing 0 is the face's appearance index.
                w.println(sb.append(" 0"));
            }
        }
        // Always true; failures reach the caller as an IOException.
        return true;
    }
}
