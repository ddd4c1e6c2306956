// Stand-in for the outside library thunderheadeng.image (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * An in-memory ARGB image. Two images are equal when they have the same size and the same pixels
 * (the file name does not count).
 */
public class Image implements IImage
{
    private final BufferedImage d_img;
    private final String d_filename;
    private int d_hash;

    public Image(BufferedImage img, String filename)
    {
        d_img = toArgb(img);
        d_filename = filename;
    }

    /** Reads an image from src, recording path as its file name. */
    public static Image load(String path, IStreamSrc src) throws IOException
    {
        try (InputStream in = src.open()) {
            final BufferedImage bi = ImageIO.read(in);
            if (bi == null)
                throw new IOException("Unsupported image format: " + path);
            return new Image(bi, path);
        }
    }

    public static Image load(File file) throws IOException
    {
        final BufferedImage bi = ImageIO.read(file);
        if (bi == null)
            throw new IOException("Unsupported image format: " + file);
        return new Image(bi, file.getPath());
    }

    private static BufferedImage toArgb(BufferedImage img)
    {
        if (img.getType() == BufferedImage.TYPE_INT_ARGB)
            return img;
        final BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        out.getGraphics().drawImage(img, 0, 0, null);
        return out;
    }

    @Override
    public String getFilename()
    { return d_filename; }

    @Override
    public int getWidth()
    { return d_img.getWidth(); }

    @Override
    public int getHeight()
    { return d_img.getHeight(); }

    @Override
    public BufferedImage getBufferedImage()
    { return d_img; }

    public int[] getPixels()
    { return d_img.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth()); }

    @Override
    public IImage makeHashable()
    { return this; }

    @Override
    public IImage cacheImage()
    { return this; }

    @Override
    public boolean save(String path, int options)
    {
        String fmt = FilenameExt.of(path);
        if (!Arrays.asList(ImageIO.getWriterFormatNames()).contains(fmt))
            fmt = "png";
        BufferedImage out = d_img;
        // Formats without alpha (jpeg, bmp) need an RGB image.
        if (fmt.equals("jpg") || fmt.equals("jpeg") || fmt.equals("bmp")) {
            out = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            out.getGraphics().drawImage(d_img, 0, 0, java.awt.Color.WHITE, null);
        }
        try {
            if (!ImageIO.write(out, fmt, new File(path)))
                return false;
        } catch (IOException e) {
            System.err.printf("Could not save image %s: %s%n", path, e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof IImage other) || other.getWidth() != getWidth() || other.getHeight() != getHeight())
            return false;
        if (o instanceof Image img && img.hashCode() != hashCode())
            return false;
        final int[] theirs = (o instanceof Image img) ? img.getPixels()
            : toArgb(other.getBufferedImage()).getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
        return Arrays.equals(getPixels(), theirs);
    }

    @Override
    public int hashCode()
    {
        int h = d_hash;
        if (h == 0) {
            h = 31 * (31 * getWidth() + getHeight()) + Arrays.hashCode(getPixels());
            d_hash = (h == 0) ? 1 : h;
        }
        return d_hash;
    }

    @Override
    public String toString()
    { return String.format("Image[%s %dx%d]", d_filename, getWidth(), getHeight()); }

    private static final class FilenameExt
    {
        static String of(String path)
        {
            final String name = new File(path).getName();
            final int dot = name.lastIndexOf('.');
            return (dot < 0) ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
    }
}
