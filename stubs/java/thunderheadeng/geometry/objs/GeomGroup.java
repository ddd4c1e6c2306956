// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Several geometries taken as one; its primitives are its children's, in order. */
public class GeomGroup extends AGeom implements IManipulatable {
    /** A group has no handles of its own; subclasses that can be dragged offer theirs. */
    @Override
    public void generateManipHandles(Consumer<? super IHandle> handles) {
    }

    private static final long serialVersionUID = 1L;

    public final List<? extends IGeom> children;
    private final boolean shell;

    public GeomGroup(List<? extends IGeom> children) {
        this(children, children.stream().anyMatch(IGeom::isShell) || children.isEmpty());
    }

    /** A group that is a shell or (when shell is false) encloses a volume. */
    public GeomGroup(List<? extends IGeom> children, boolean shell) {
        this.children = List.copyOf(children);
        this.shell = shell;
    }

    @Override
    public List<IPrimitive> getPrims() {
        List<IPrimitive> r = new ArrayList<>();
        for (IGeom g : children)
            r.addAll(GeomUtil.prims(g));
        return r;
    }

    @Override
    public GeomGroup optimize(IPointOptimizer pool) {
        List<IGeom> opt = new ArrayList<>(children.size());
        boolean changed = false;
        for (IGeom g : children) {
            IGeom o = g.optimize(pool);
            changed |= o != g;
            opt.add(o);
        }
        return changed ? new GeomGroup(opt, shell) : this;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options) {
        if (ti.isIdentity())
            return this;
        List<IGeom> r = new ArrayList<>(children.size());
        for (IGeom g : children)
            r.add(g.transform(ti, options));
        return new GeomGroup(r, shell);
    }

    @Override
    public AABox getBoundingBox(AABox aabb) {
        for (IGeom g : children)
            g.getBoundingBox(aabb);
        return aabb;
    }

    @Override
    public IDOF getDOF() {
        IDOF dof = IDOF.FREE;
        for (IGeom g : children)
            dof = dof.restrict(g.getDOF());
        return dof;
    }

    @Override
    public boolean isShell() {
        return shell;
    }

    @Override
    public boolean canExplode() {
        return !children.isEmpty();
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> prims) {
        prims.addAll(children);
        return prims;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeomGroup g && g.getClass() == getClass() && children.equals(g.children);
    }

    @Override
    public int hashCode() {
        return children.hashCode();
    }
}
