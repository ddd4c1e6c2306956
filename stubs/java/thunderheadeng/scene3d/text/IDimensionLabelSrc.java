// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Length labels for drawing tools: one label per (midpoint, length in metres), shown in the given unit.
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.util.Pair;

public interface IDimensionLabelSrc extends IDisplayableTextSrc {
    static IDisplayableTextSrc getLabelTextSrc(List<Pair<Point3d, Double>> dims, Unit<?> unit, Color color) {
        final List<Pair<Point3d, Double>> copy = List.copyOf(dims);
        return (IDimensionLabelSrc) (props, parent) -> {
            List<RenderString> strings = new ArrayList<>(copy.size());
            for (Pair<Point3d, Double> d : copy)
                strings.add(newLabel(d.v1, d.v2, unit, color, parent));
            return strings;
        };
    }

    /** A label "length unit" at loc; length is in metres. */
    static RenderString newLabel(Point3d loc, double length, Unit<?> unit, Color color, Object3D parent) {
        double val = unit == null ? length : SI.METER.getConverterTo(unit).convert(length);
        String txt = String.format("%.3f", val) + (unit == null ? " m" : " " + unit);
        Matrix4d xform = new Matrix4d();
        xform.setIdentity();
        xform.setTranslation(new javax.vecmath.Vector3d(loc));
        return new RenderString(txt, color, xform, RenderString.Justification.CENTER, new Point3d(0.5, 0.5, 0.5),
                2, parent, RenderString.Offset.CENTER);
    }

    @Override
    List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay);
}
