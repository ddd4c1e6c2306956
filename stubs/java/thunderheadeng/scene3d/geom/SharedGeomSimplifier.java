// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Geometry simplification as the renderer library offers it. Plain stand-in: it simplifies
// nothing; simplifyAll reports every input as unchanged.
package thunderheadeng.scene3d.geom;

import java.util.Collection;
import java.util.Map;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;

public final class SharedGeomSimplifier {
    private SharedGeomSimplifier() {
    }

    /** One object to simplify: its owner, geometry, props and placement. */
    public record InputGeom(Object obj, IGeomNode node, IPropsSrc props, ITransform xform) {
    }

    /** The simplified geometry of one input. */
    public record OutputGeom(IGeomNode node, IPropsSrc props) {
    }

    /** Options: the distance and angle (degrees) within which faces may merge. */
    public record Params(double tolerance, double angleTolerance, boolean mergeCoplanar) {
        public static Params getDefault() {
            return new Params(1e-3, 1.0, true);
        }
    }

    public record SimplifyGeometryResults(int numInputs, Map<InputGeom, OutputGeom> simplifiedGeoms) {
        public boolean wasSimplified() {
            return !simplifiedGeoms.isEmpty();
        }
    }

    public static SimplifyGeometryResults simplifyAll(Collection<InputGeom> inputs, Params params) {
        return new SimplifyGeometryResults(inputs.size(), Map.of());
    }
}
