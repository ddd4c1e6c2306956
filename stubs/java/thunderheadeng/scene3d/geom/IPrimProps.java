// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Display properties of one primitive (colour, material, options); held, never rendered.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

public interface IPrimProps extends Serializable {
    int DEF_STIPPLE = 0xFFFF;

    Color getColor();
    IMaterial getMaterial();
    int getOptions();

    IPrimProps setColor(Color c);
    IPrimProps setMaterial(IMaterial m);
    IPrimProps setOptions(int options);

    default boolean testOptions(int mask) {
        return (getOptions() & mask) == mask;
    }

    record Face(Color color, IMaterial material, int options) implements IPrimProps {
        @Override public Color getColor() { return color; }
        @Override public IMaterial getMaterial() { return material; }
        @Override public int getOptions() { return options; }
        @Override public Face setColor(Color c) { return new Face(c, material, options); }
        @Override public Face setMaterial(IMaterial m) { return new Face(color, m, options); }
        @Override public Face setOptions(int o) { return new Face(color, material, o); }
    }

    record Vertex(Color color, double size) implements IPrimProps {
        @Override public Color getColor() { return color; }
        @Override public IMaterial getMaterial() { return null; }
        @Override public int getOptions() { return 0; }
        @Override public Vertex setColor(Color c) { return new Vertex(c, size); }
        @Override public Vertex setMaterial(IMaterial m) { return this; }
        @Override public Vertex setOptions(int o) { return this; }
    }

    record Edge(Color color, double width, int stipple, int options) implements IPrimProps {
        @Override public Color getColor() { return color; }
        @Override public IMaterial getMaterial() { return null; }
        @Override public int getOptions() { return options; }
        @Override public Edge setColor(Color c) { return new Edge(c, width, stipple, options); }
        @Override public Edge setMaterial(IMaterial m) { return this; }
        @Override public Edge setOptions(int o) { return new Edge(color, width, stipple, o); }
    }
}
