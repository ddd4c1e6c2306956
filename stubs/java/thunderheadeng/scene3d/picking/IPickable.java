// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Something the view could pick. Plain stand-in: the defaults find nothing.
package thunderheadeng.scene3d.picking;

import java.awt.Color;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;

public interface IPickable {
    /** The props given to pick geometry. */
    IPropsSrc DEF_PROPS = new UniformProps(new IPrimProps.Face(Color.WHITE, null, 0));

    default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester) {
    }

    default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
    }

    default void getAll(Consumer<Object> result, IIsectFilter filter) {
    }
}
