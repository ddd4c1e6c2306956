// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File copying. */
public final class CopyFile
{
    private CopyFile() {}

    /** Copies src to dest, replacing dest if it exists and keeping the modification time. */
    public static void copy(File src, File dest) throws IOException
    {
        if (src == null || !src.isFile())
            throw new IOException("Not a file: " + src);
        final File dir = dest.getAbsoluteFile().getParentFile();
        if (dir != null)
            Files.createDirectories(dir.toPath());
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void copy(String src, String dest) throws IOException
    { copy(new File(src), new File(dest)); }
}
