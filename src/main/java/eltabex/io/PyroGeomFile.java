package eltabex.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;

/**
 * Writes the model geometry for the results viewer (.pyrogeom), binary, big-endian:
 * "PYROGEOM", int format 1, boolean linked (the FDS file refers to this geometry), int object
 * count; per object: UTF kind (OBST, HOLE, VENT, GEOM), UTF name, int count and the indices of the
 * FDS records written for it, int face count, per face int n and n x,y,z floats.
 */
public final class PyroGeomFile {
    private static final int FORMAT = 1;

    private PyroGeomFile() {}

    /**
     * @param obstIxes    per obstruction, the indices of its OBST records in the FDS file
     * @param ventIxes    per vent, the index of its VENT record
     * @param force       write even when the file already holds the same content
     * @param holeFilters per obstruction, the holes the viewer must still cut (others are already cut)
     * @return whether the file was written
     */
    public static boolean write(File outDir, String filename, PyroMod model, Collection<? extends IPyroObject> allObjs,
            boolean linked, Map<IObstruction, List<Integer>> obstIxes, Map<Vent, Integer> ventIxes, boolean force,
            Function<IObstruction, Predicate<IHole>> holeFilters) throws IOException {
        // Obstructions are collected first because every hole is tested against all of them.
        List<IObstruction> obsts = new ArrayList<>();
        for (IPyroObject o : allObjs)
            if (o instanceof IObstruction obst)
                obsts.add(obst);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeBytes writes the low byte of each char, which here gives the 8 ASCII bytes of
            // the tag.
            out.writeBytes("PYROGEOM");
            out.writeInt(FORMAT);
            out.writeBoolean(linked);
            // Kinds are decided before writing because the object count comes first.
            List<IPyroGeomSrc> written = new ArrayList<>();
            List<String> kinds = new ArrayList<>();
            for (IPyroObject o : allObjs) {
                if (!(o instanceof IPyroGeomSrc src))
                    continue;
                String kind;
                if (o instanceof IObstruction)
                    kind = "OBST";
                else if (o instanceof IHole hole) {
                    // A hole is written only if some obstruction's filter still wants it cut.
                    // Holes every filter rejects are already cut in the OBST records.
                    if (obsts.stream().noneMatch(ob -> holeFilters.apply(ob).test(hole)))
                        continue;
                    kind = "HOLE";
                } else if (o instanceof Vent)
                    kind = "VENT";
                else
                    kind = "GEOM";
                written.add(src);
                kinds.add(kind);
            }
            out.writeInt(written.size());
            for (int i = 0; i < written.size(); i++) {
                IPyroGeomSrc src = written.get(i);
                out.writeUTF(kinds.get(i));
                // Objects without a name still write a name field, so every record has the same
                // layout.
                out.writeUTF(src instanceof INamed n && n.getName() != null ? n.getName() : "");
                // An obstruction with no entry, a vent without an index and any other object all
                // write a count of 0. A vent gives at most one index.
                List<Integer> ixes = src instanceof IObstruction ob ? obstIxes.getOrDefault(ob, List.of())
                        : src instanceof Vent v && ventIxes.containsKey(v) ? List.of(ventIxes.get(v)) : List.of();
                out.writeInt(ixes.size());
                for (int ix : ixes)
                    out.writeInt(ix);
                List<Point3d[]> faces = GeomFaces.faces(src);
                out.writeInt(faces.size());
                for (Point3d[] f : faces) {
                    out.writeInt(f.length);
                    for (Point3d p : f) {
                        // Coordinates are narrowed to float, as the format stores them.
                        out.writeFloat((float) p.x);
                        out.writeFloat((float) p.y);
                        out.writeFloat((float) p.z);
                    }
                }
            }
        }
        File file = new File(outDir, filename);
        byte[] content = bytes.toByteArray();
        // A file with identical bytes is left untouched, and false is returned unless force is
        // set.
        if (!force && file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), content))
            return false;
        // The content is built fully in memory first, so a failure while building it leaves the
        // old file as it was.
        Files.write(file.toPath(), content);
        return true;
    }
}
