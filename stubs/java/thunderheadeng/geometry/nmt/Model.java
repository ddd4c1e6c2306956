// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.AABox;

/** A polygon model: a list of faces that may close a volume. */
public class Model implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Face> faces;

    public Model(List<Face> faces) {
        this.faces = List.copyOf(faces);
    }

    public List<Face> getFaces() {
        return faces;
    }

    public AABox getBoundingBox() {
        AABox b = new AABox();
        for (Face f : faces)
            b.add(f.getBounds());
        return b;
    }

    /** Faces whose bounds touch the box. */
    public List<Face> findFaces(AABox box) {
        List<Face> r = new ArrayList<>();
        for (Face f : faces)
            if (f.getBounds().intersects(box))
                r.add(f);
        return r;
    }
}
