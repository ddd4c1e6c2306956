// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** Somewhere bytes can be read from, possibly more than once. */
public interface IStreamSrc
{
    /** A name for messages, e.g. the path. */
    String getName();

    /** Opens a new stream from the start; the caller closes it. */
    InputStream open() throws IOException;
}
