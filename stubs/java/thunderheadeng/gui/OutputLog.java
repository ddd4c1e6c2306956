// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Copies everything written to System.out and System.err into a log file. */
public final class OutputLog {
    /** The log file of this run. */
    public static File logFile = new File(System.getProperty("java.io.tmpdir"), "output_log.txt");

    private static boolean s_installed;

    private OutputLog() {
    }

    /** Starts the log in the directory (once per process); output still reaches the console. */
    public static synchronized void install(File dir) {
        if (s_installed) {
            return;
        }
        try {
            dir.mkdirs();
            File f = new File(dir, "output_log.txt");
            OutputStream file = new FileOutputStream(f);
            System.setOut(new PrintStream(new Tee(System.out, file), true));
            System.setErr(new PrintStream(new Tee(System.err, file), true));
            logFile = f;
            s_installed = true;
        }
        catch (IOException e) {
            System.err.println("Unable to start the output log: " + e);
        }
    }

    private static final class Tee extends OutputStream {
        private final OutputStream d_a;
        private final OutputStream d_b;

        Tee(OutputStream a, OutputStream b) {
            d_a = a;
            d_b = b;
        }

        @Override
        public void write(int b) throws IOException {
            synchronized (d_b) {
                d_a.write(b);
                d_b.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (d_b) {
                d_a.write(b, off, len);
                d_b.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            d_a.flush();
            d_b.flush();
        }
    }
}
