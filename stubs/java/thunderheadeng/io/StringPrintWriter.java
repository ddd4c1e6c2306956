// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/** A PrintWriter that collects its output in memory; toString() returns what was written. */
public class StringPrintWriter extends PrintWriter
{
    public StringPrintWriter()
    { super(new StringWriter()); }

    public StringBuffer getBuffer()
    {
        flush();
        return ((StringWriter) out).getBuffer();
    }

    @Override
    public String toString()
    { return getBuffer().toString(); }
}
