package eltabex.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Small file helpers. */
public final class IOUtil {
    private IOUtil() {}

    /** @return whether the folder holds an entry of each of the given names. */
    public static boolean testFolderContainsAll(File folder, String... names) {
        // A null or non-folder gives false. An existing folder with no names given gives true.
        if (folder == null || !folder.isDirectory())
            return false;
        for (String name : names)
            if (!new File(folder, name).exists())
                return false;
        return true;
    }

    /** @return the entries of a folder (empty if it is not a readable folder). */
    public static List<File> listFiles(File dir) {
        // File.listFiles gives null for a non-folder or an I/O error; that becomes an empty list.
        // The result is always a new, modifiable list.
        File[] files = dir == null ? null : dir.listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }
}
