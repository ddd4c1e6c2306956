// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import thunderheadeng.io.streamsrc.IStreamSrc;

/** Access to the local file system as stream sources. */
public class FileSystem
{
    public static final FileSystem INSTANCE = new FileSystem();

    protected FileSystem() {}

    /**
     * A source for the file at path. Opening it tries up to attempts times (a short pause between
     * tries), for files that another process may still be writing.
     */
    public IStreamSrc getStreamSrc(String path, int attempts)
    {
        final File file = new File(path);
        final int tries = Math.max(1, attempts);
        return new IStreamSrc()
        {
            @Override
            public String getName()
            { return path; }

            @Override
            public InputStream open() throws IOException
            {
                IOException last = null;
                for (int i = 0; i < tries; i++) {
                    try {
                        return new BufferedInputStream(new FileInputStream(file));
                    } catch (IOException e) {
                        last = e;
                        if (!file.exists())
                            break;
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                throw last;
            }

            @Override
            public String toString()
            { return path; }
        };
    }

    public IStreamSrc getStreamSrc(String path)
    { return getStreamSrc(path, 1); }
}
