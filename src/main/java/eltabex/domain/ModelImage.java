/*
 * Holds a background image together with its placement transform and opacity. The image is
 * transient, so custom writeObject and readObject carry it through Java serialization: after the
 * default fields they write and read the filename, then the PNG bytes, in that order.
 */
package eltabex.domain;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;

/**
 * A background image of a floor, placed in the model by a transform and drawn with an opacity.
 * Immutable; the image is saved with the model as PNG data.
 */
public final class ModelImage implements Serializable {
    static final long serialVersionUID = 1L;

    private transient Image d_image;
    private final BGImageXform d_xform;
    private final double d_opacity;

    public ModelImage(Image image, BGImageXform xform, double opacity) {
        d_image = image;
        d_xform = xform;
        d_opacity = opacity;
    }

    public Image getImage() {
        return d_image;
    }

    public BGImageXform getLWTransform() {
        return d_xform;
    }

    public double getOpacity() {
        return d_opacity;
    }

    /**
     * An absent image is written as a null filename and an empty byte array, and readObject tells
     * the two cases apart by the zero length.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (d_image != null)
            ImageIO.write(d_image.getBufferedImage(), "png", bytes);
        out.writeObject(d_image == null ? null : d_image.getFilename());
        out.writeObject(bytes.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String filename = (String) in.readObject();
        byte[] data = (byte[]) in.readObject();
        // Empty data, or bytes that ImageIO finds no reader for (read then returns null), leave
        // the image null after loading.
        BufferedImage img = data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
        d_image = img == null ? null : new Image(img, filename);
    }
}
