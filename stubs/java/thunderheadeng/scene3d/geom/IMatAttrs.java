// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The attributes of a material: a colour and a texture per channel, and an opacity. They are
// kept, saved and loaded; nothing is shaded with them.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;

import thunderheadeng.image.IImage;
import thunderheadeng.util.TeciProps;

public interface IMatAttrs extends Serializable {
    ColorProp DIFFUSE_COLOR = new ColorProp(MatChannel.DIFFUSE, Color.WHITE);
    ColorProp SPECULAR_COLOR = new ColorProp(MatChannel.SPECULAR, new Color(25, 25, 25));

    Color getColor(MatChannel chnl);
    Texture getTexture(MatChannel chnl);
    double getOpacity();

    /** @return the texture coordinate sets that the textures of the channels read */
    default java.util.Set<String> getUVSets() {
        java.util.Set<String> sets = new java.util.LinkedHashSet<>();
        for (MatChannel c : MatChannel.values()) {
            Texture t = getTexture(c);
            if (t != null && t.uvSet != null)
                sets.add(t.uvSet);
        }
        return sets;
    }

    /** Writes the attributes to props; images are written as the names the namer gives. */
    void save(TeciProps tp, IImageNamer namer) throws IOException;

    static IMatAttrs load(TeciProps tp, IImageResolver resolver) throws IOException {
        return MatAttrs.load(tp, resolver);
    }

    interface IImageNamer {
        String name(IImage img) throws IOException;
    }

    interface IImageResolver {
        IImage resolve(String filename) throws IOException;
    }

    /** The stored colour of one channel. */
    final class ColorProp {
        public final MatChannel channel;
        public final String key;
        public final Color defVal;

        ColorProp(MatChannel channel, Color defVal) {
            this.channel = channel;
            this.key = channel.key + ".color";
            this.defVal = defVal;
        }

        public void save(TeciProps tp, IImageNamer namer, Color val) {
            tp.set(key, MatAttrs.toHex(val));
        }
    }
}
