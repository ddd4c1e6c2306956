// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// One text label placed relative to a display object; the stand-in holds it but draws nothing 3D.
package thunderheadeng.scene3d.text;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.scene3d.nativebuffered.Object3D;

public class RenderString {
    public enum Justification { LEFT, CENTER, RIGHT }

    /** Where the label sits relative to its anchor point. */
    public enum Offset { CENTER, TOP, BOTTOM, LEFT, RIGHT }

    public final String text;
    public final Color color;
    public final Matrix4d xform;
    public final Justification justification;
    public final Point3d anchor;
    public final double padding;
    public final Object3D parent;
    public final Offset offset;

    public RenderString(String text, Color color, Matrix4d xform, Justification justification, Point3d anchor,
            double padding, Object3D parent, Offset offset) {
        this.text = text;
        this.color = color;
        this.xform = xform;
        this.justification = justification;
        this.anchor = anchor;
        this.padding = padding;
        this.parent = parent;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return text;
    }
}
