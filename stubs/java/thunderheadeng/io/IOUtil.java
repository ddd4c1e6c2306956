// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Small file-system helpers. */
public final class IOUtil
{
    private IOUtil() {}

    /** The entries of dir, sorted by name; empty if dir is not a readable directory. */
    public static List<File> listFiles(File dir)
    {
        final File[] files = (dir == null) ? null : dir.listFiles();
        if (files == null)
            return List.of();
        Arrays.sort(files);
        return List.of(files);
    }

    /** True if folder is a directory that has an entry for each of names. */
    public static boolean testFolderContainsAll(File folder, String... names)
    {
        if (folder == null || !folder.isDirectory())
            return false;
        for (String n : names)
            if (!new File(folder, n).exists())
                return false;
        return true;
    }
}
