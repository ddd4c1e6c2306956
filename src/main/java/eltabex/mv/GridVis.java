package eltabex.mv;

/**
 * The parts of a mesh display that the view filter can hide; each nested class is a filter key
 * (see DisplayFilter).
 */
public final class GridVis {
    /**
     * None of these classes is ever instantiated; only their Class objects serve as keys, e.g.
     * GridVis.RefinementPreview.class.
     */
    private GridVis() {
    }

    /** The exterior boundary faces of the meshes. */
    public static final class Boundary {
        private Boundary() {
        }
    }

    /** The outline (bounding edges) of each mesh. */
    public static final class Outline {
        private Outline() {
        }
    }

    /** The cell lines of each mesh. */
    public static final class Divisions {
        private Divisions() {
        }
    }

    /** The meshes that refinement zones would make, shown in place of the meshes themselves. */
    public static final class RefinementPreview {
        private RefinementPreview() {
        }
    }
}
