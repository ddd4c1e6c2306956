// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A most-recently-used list of file names, newest first, kept in a property set as
 * PREFIX0, PREFIX1, ... (default prefix "MRU.").
 */
public class MRUFileList
{
    public static final int DEFAULT_MAX = 8;

    private final List<String> d_files = new ArrayList<>();
    private final List<Runnable> d_listeners = new CopyOnWriteArrayList<>();
    private String d_prefix = "MRU.";
    private int d_max;

    public MRUFileList()
    { this(DEFAULT_MAX); }

    public MRUFileList(int max)
    { d_max = Math.max(1, max); }

    public void setEntryPrefix(String prefix)
    { d_prefix = prefix; }

    public String getEntryPrefix()
    { return d_prefix; }

    public synchronized int getMaxSize()
    { return d_max; }

    public void setMaxSize(int max)
    {
        synchronized (this) {
            d_max = Math.max(1, max);
            trim();
        }
        fireChanged();
    }

    /** Called after every change of the list. */
    public void addChangeListener(Runnable l)
    { d_listeners.add(l); }

    public void removeChangeListener(Runnable l)
    { d_listeners.remove(l); }

    /** Puts fn at the top (moving it if already listed). */
    public void usedFile(String fn)
    {
        if (fn == null || fn.isEmpty())
            return;
        final String abs = new File(fn).getAbsolutePath();
        synchronized (this) {
            d_files.remove(abs);
            d_files.add(0, abs);
            trim();
        }
        fireChanged();
    }

    public void remove(String fn)
    {
        final boolean removed;
        synchronized (this) {
            removed = d_files.remove(fn) || d_files.remove(new File(fn).getAbsolutePath());
        }
        if (removed)
            fireChanged();
    }

    public void clear()
    {
        synchronized (this) {
            d_files.clear();
        }
        fireChanged();
    }

    public synchronized int size()
    { return d_files.size(); }

    public synchronized String get(int ix)
    { return d_files.get(ix); }

    /** The file names, newest first. */
    public synchronized List<String> getFiles()
    { return List.copyOf(d_files); }

    /** Replaces the list with the entries stored in props under the prefix. */
    public void load(Properties props)
    {
        synchronized (this) {
            d_files.clear();
            for (int i = 0; ; i++) {
                final String fn = props.getProperty(d_prefix + i);
                if (fn == null)
                    break;
                if (!fn.isEmpty() && !d_files.contains(fn))
                    d_files.add(fn);
            }
            trim();
        }
        fireChanged();
    }

    /** Writes the entries to props under the prefix, removing stale ones beyond the list. */
    public synchronized void store(Properties props)
    {
        for (int i = 0; i < d_files.size(); i++)
            props.setProperty(d_prefix + i, d_files.get(i));
        for (int i = d_files.size(); props.containsKey(d_prefix + i); i++)
            props.remove(d_prefix + i);
    }

    private void trim()
    {
        while (d_files.size() > d_max)
            d_files.remove(d_files.size() - 1);
    }

    private void fireChanged()
    { d_listeners.forEach(Runnable::run); }
}
