// Stand-in for the outside library thunderheadeng.image (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.image;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.io.FileSystem;

/**
 * Loads images from files, sharing one Image per file while the file is unchanged.
 */
public final class ImageManager
{
    private static final Logger LOGGER = Logger.getLogger(ImageManager.class.getName());

    private record Cached(long modified, long length, Image image) {}

    private static final Map<String, Cached> s_cache = new HashMap<>();

    private ImageManager() {}

    public static IImage getImage(String path)
    { return getImage(path, 1, 0); }

    /**
     * The image in the file at path, or null if it cannot be read (the reason is logged). Opening
     * is tried up to attempts times. flags is reserved and not used.
     */
    public static IImage getImage(String path, int attempts, int flags)
    {
        final File f = new File(path).getAbsoluteFile();
        final String key = f.getPath();
        synchronized (s_cache) {
            final Cached c = s_cache.get(key);
            if (c != null && c.modified() == f.lastModified() && c.length() == f.length())
                return c.image();
        }
        try {
            final Image img = Image.load(key, FileSystem.INSTANCE.getStreamSrc(key, attempts));
            synchronized (s_cache) {
                s_cache.put(key, new Cached(f.lastModified(), f.length(), img));
            }
            return img;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not load image " + key + ": " + e.getMessage());
            return null;
        }
    }

    /** Forgets all shared images. */
    public static void clearCache()
    {
        synchronized (s_cache) {
            s_cache.clear();
        }
    }
}
