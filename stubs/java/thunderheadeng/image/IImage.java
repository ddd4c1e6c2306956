// Stand-in for the outside library thunderheadeng.image (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.image;

import java.awt.image.BufferedImage;

/** A raster image that knows the file it came from. */
public interface IImage
{
    /** The file the image was loaded from or last saved to; may be null. */
    String getFilename();

    int getWidth();

    int getHeight();

    /** True if the image has pixels (a non-empty size). */
    default boolean isValid()
    { return getWidth() > 0 && getHeight() > 0; }

    /** The pixels, as an image of TYPE_INT_ARGB. */
    BufferedImage getBufferedImage();

    /** An image equal (by size and pixels) to every image with the same contents. */
    IImage makeHashable();

    /** An image whose pixels are held in memory. */
    IImage cacheImage();

    /**
     * Writes the image to path in the format of its extension (PNG if unknown); options is reserved
     * for format settings and not used. Returns false if it could not be written.
     */
    boolean save(String path, int options);
}
