// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A texture: an image and the UV set it is mapped with. Nothing is drawn with it. Serialised by
// image file name; two textures are equal when their image files and UV sets match.
package thunderheadeng.scene3d.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public final class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Stream property: whether texture images are to be stored in the stream. */
    public static final TypedProp<Boolean> PROP_CACHE_IN_STREAM =
            TypedProps.newProp("Texture.cacheInStream", false, new Object[0]);

    public transient IImage image;
    public final String uvSet;
    public final boolean repeat;

    private Texture(IImage image, String uvSet, boolean repeat) {
        this.image = image;
        this.uvSet = uvSet;
        this.repeat = repeat;
    }

    public static Texture repeated(IImage image, String uvSet) {
        return new Texture(image, uvSet, true);
    }

    public static Texture clamped(IImage image, String uvSet) {
        return new Texture(image, uvSet, false);
    }

    /** The same mapping with another image. */
    public Texture apply(IImage newImage) {
        return new Texture(newImage, uvSet, repeat);
    }

    String imageName() {
        return image == null ? null : image.getFilename();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Texture t && t.repeat == repeat && Objects.equals(t.uvSet, uvSet)
                && (t.image == image || Objects.equals(t.imageName(), imageName()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageName(), uvSet, repeat);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeObject(imageName());
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        String fn = (String) ois.readObject();
        image = fn == null ? null : ImageManager.getImage(fn);
    }
}
