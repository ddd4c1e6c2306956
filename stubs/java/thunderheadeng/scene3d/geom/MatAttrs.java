// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The stand-in's material attributes: immutable; each apply/merge returns a new copy.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import thunderheadeng.util.TeciProps;

public final class MatAttrs implements IMatAttrs {
    private static final long serialVersionUID = 1L;

    private final EnumMap<MatChannel, Color> d_colors = new EnumMap<>(MatChannel.class);
    private final EnumMap<MatChannel, Texture> d_textures = new EnumMap<>(MatChannel.class);
    private double d_opacity = 1.0;

    public MatAttrs() {
        d_colors.put(MatChannel.DIFFUSE, DIFFUSE_COLOR.defVal);
        d_colors.put(MatChannel.SPECULAR, SPECULAR_COLOR.defVal);
    }

    private MatAttrs(IMatAttrs src) {
        for (MatChannel c : MatChannel.values()) {
            if (src.getColor(c) != null) d_colors.put(c, src.getColor(c));
            if (src.getTexture(c) != null) d_textures.put(c, src.getTexture(c));
        }
        d_opacity = src.getOpacity();
    }

    public static MatAttrs copyOf(IMatAttrs src) {
        return new MatAttrs(src);
    }

    /** The channels whose colour and texture the material dialog may set. */
    public static Set<MatChannel> getSettableProps() {
        return EnumSet.allOf(MatChannel.class);
    }

    @Override public Color getColor(MatChannel chnl) { return d_colors.get(chnl); }
    @Override public Texture getTexture(MatChannel chnl) { return d_textures.get(chnl); }
    @Override public double getOpacity() { return d_opacity; }

    public Color getDiffuseColorWithOpacity() {
        Color c = getColor(MatChannel.DIFFUSE);
        if (c == null) c = DIFFUSE_COLOR.defVal;
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(d_opacity * 255));
    }

    public MatAttrs applyColorToDiffuseAndOpacity(Color c) {
        MatAttrs m = new MatAttrs(this);
        m.d_colors.put(MatChannel.DIFFUSE, new Color(c.getRed(), c.getGreen(), c.getBlue()));
        m.d_opacity = c.getAlpha() / 255.0;
        return m;
    }

    public MatAttrs applyColor(MatChannel chnl, Color c) {
        MatAttrs m = new MatAttrs(this);
        if (c == null) m.d_colors.remove(chnl); else m.d_colors.put(chnl, c);
        return m;
    }

    public MatAttrs applyTexture(MatChannel chnl, Texture tex) {
        MatAttrs m = new MatAttrs(this);
        if (tex == null) m.d_textures.remove(chnl); else m.d_textures.put(chnl, tex);
        return m;
    }

    public MatAttrs applyOpacity(double opacity) {
        MatAttrs m = new MatAttrs(this);
        m.d_opacity = opacity;
        return m;
    }

    /** A copy with the colour and texture of the given channels (and the opacity, with DIFFUSE) taken from other. */
    public MatAttrs mergeWith(IMatAttrs other, Set<MatChannel> channels) {
        MatAttrs m = new MatAttrs(this);
        for (MatChannel c : channels) {
            m.d_colors.remove(c);
            m.d_textures.remove(c);
            if (other.getColor(c) != null) m.d_colors.put(c, other.getColor(c));
            if (other.getTexture(c) != null) m.d_textures.put(c, other.getTexture(c));
        }
        if (channels.contains(MatChannel.DIFFUSE))
            m.d_opacity = other.getOpacity();
        return m;
    }

    @Override
    public void save(TeciProps tp, IImageNamer namer) throws IOException {
        for (MatChannel c : MatChannel.values()) {
            Color col = getColor(c);
            if (col != null) tp.set(c.key + ".color", toHex(col));
            Texture tex = getTexture(c);
            if (tex != null && tex.image != null) {
                tp.set(c.key + ".tex", namer.name(tex.image));
                tp.set(c.key + ".uvset", tex.uvSet);
                tp.set(c.key + ".repeat", Boolean.toString(tex.repeat));
            }
        }
        tp.set("opacity", Double.toString(d_opacity));
    }

    static MatAttrs load(TeciProps tp, IImageResolver resolver) throws IOException {
        MatAttrs m = new MatAttrs();
        m.d_colors.clear();
        for (MatChannel c : MatChannel.values()) {
            String col = tp.getString(c.key + ".color", null);
            if (col != null) m.d_colors.put(c, fromHex(col));
            String tex = tp.getString(c.key + ".tex", null);
            if (tex != null && !tex.isEmpty()) {
                String uv = tp.getString(c.key + ".uvset", null);
                if (uv == null) uv = "uvset";
                boolean repeat = !"false".equals(tp.getString(c.key + ".repeat", null));
                m.d_textures.put(c, repeat ? Texture.repeated(resolver.resolve(tex), uv)
                        : Texture.clamped(resolver.resolve(tex), uv));
            }
        }
        String op = tp.getString("opacity", null);
        if (op != null) m.d_opacity = Double.parseDouble(op);
        return m;
    }

    static String toHex(Color c) {
        return String.format("#%02x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    static Color fromHex(String s) {
        long v = Long.parseLong(s.startsWith("#") ? s.substring(1) : s, 16);
        if (s.length() <= 7)
            return new Color((int) v);
        return new Color((int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF, (int) v & 0xFF);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MatAttrs m && m.d_colors.equals(d_colors) && m.d_textures.equals(d_textures)
                && m.d_opacity == d_opacity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_colors, d_textures, d_opacity);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MatAttrs[");
        for (Map.Entry<MatChannel, Color> e : d_colors.entrySet()) sb.append(e.getKey().key).append('=').append(toHex(e.getValue())).append(' ');
        return sb.append("opacity=").append(d_opacity).append(']').toString();
    }
}
