// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * File name helpers (splitting off extensions, relative paths) and a working directory against
 * which relative names are resolved.
 */
public class FilenameManager
{
    private File d_workingDir;

    /** Uses the process's current directory. */
    public FilenameManager()
    { this(new File(System.getProperty("user.dir"))); }

    /** Uses workingDir, or the current directory if it is null. */
    public FilenameManager(File workingDir)
    { setWorkingDir(workingDir); }

    public File getWorkingDir()
    { return d_workingDir; }

    public void setWorkingDir(File dir)
    { d_workingDir = (dir != null) ? dir.getAbsoluteFile() : new File(System.getProperty("user.dir")); }

    /** fn as a file, relative names taken against the working directory. */
    public File resolve(String fn)
    { return resolveFile(d_workingDir, fn, false); }

    /** file relative to the working directory when it lies inside it, otherwise absolute. */
    public String relativize(File file)
    { return getRelativeFilename(d_workingDir, file, false); }

    /**
     * Splits a name into what precedes the last dot of its final path element and what follows
     * it: "dir/a.b.txt" gives {"dir/a.b", "txt"}, "dir.x/a" gives {"dir.x/a", ""}.
     */
    public static String[] splitFilename(String fn)
    {
        final int dot = extDot(fn);
        return (dot < 0) ? new String[] { fn, "" } : new String[] { fn.substring(0, dot), fn.substring(dot + 1) };
    }

    /** The extension without the dot, or "" if there is none. */
    public static String getExtension(String fn)
    { return splitFilename(fn)[1]; }

    /** fn with its extension replaced by (or, without one, followed by) ext. */
    public static String changeExtension(String fn, String ext)
    {
        if (ext.startsWith("."))
            ext = ext.substring(1);
        return splitFilename(fn)[0] + "." + ext;
    }

    private static int extDot(String fn)
    {
        final int sep = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\'));
        final int dot = fn.lastIndexOf('.');
        // A leading dot (".bashrc") names the file rather than starting an extension.
        return (dot > sep + 1) ? dot : -1;
    }

    /**
     * The path of file relative to dir when file lies inside dir (with '/' separators); otherwise,
     * or if forceAbsolute, its absolute path.
     */
    public static String getRelativeFilename(File dir, File file, boolean forceAbsolute)
    {
        final Path abs = canonical(file);
        if (forceAbsolute || dir == null)
            return abs.toString();
        final Path base = canonical(dir);
        if (!abs.startsWith(base))
            return abs.toString();
        return base.relativize(abs).toString().replace(File.separatorChar, '/');
    }

    /**
     * fn as a file: absolute names as they are, relative ones under dir. If mustExist and the
     * result does not exist, the bare file name is tried in dir too; null if neither exists.
     */
    public static File resolveFile(File dir, String fn, boolean mustExist)
    {
        final String norm = fn.replace('\\', '/').replace('/', File.separatorChar);
        File f = new File(norm);
        if (!f.isAbsolute() && dir != null)
            f = new File(dir, norm);
        if (!mustExist || f.exists())
            return f;
        final File byName = new File(dir, new File(norm).getName());
        return byName.exists() ? byName : null;
    }

    private static Path canonical(File f)
    {
        try {
            return f.getCanonicalFile().toPath();
        } catch (IOException e) {
            return f.getAbsoluteFile().toPath().normalize();
        }
    }
}
