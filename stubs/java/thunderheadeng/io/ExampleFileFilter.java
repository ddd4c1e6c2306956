// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Accepts files by extension (case-insensitive) and, for file choosers, directories. Usable both as
 * a Swing chooser filter and as a java.io.FileFilter.
 */
public class ExampleFileFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter
{
    private final Set<String> d_exts = new LinkedHashSet<>();
    private String d_desc;

    public ExampleFileFilter()
    { this(new String[0], null); }

    public ExampleFileFilter(String ext)
    { this(new String[] { ext }, null); }

    public ExampleFileFilter(String ext, String description)
    { this(new String[] { ext }, description); }

    public ExampleFileFilter(String[] exts, String description)
    {
        for (String e : exts)
            addExtension(e);
        d_desc = description;
    }

    public final void addExtension(String ext)
    {
        if (ext.startsWith("."))
            ext = ext.substring(1);
        d_exts.add(ext.toLowerCase(Locale.ROOT));
    }

    public void setDescription(String description)
    { d_desc = description; }

    @Override
    public boolean accept(File f)
    {
        if (f == null)
            return false;
        if (f.isDirectory())
            return true;
        return d_exts.contains(FilenameManager.getExtension(f.getName()).toLowerCase(Locale.ROOT));
    }

    @Override
    public String getDescription()
    {
        final StringBuilder sb = new StringBuilder(d_desc == null ? "" : d_desc + " ");
        sb.append('(');
        String sep = "";
        for (String e : d_exts) {
            sb.append(sep).append("*.").append(e);
            sep = ", ";
        }
        return sb.append(')').toString();
    }
}
