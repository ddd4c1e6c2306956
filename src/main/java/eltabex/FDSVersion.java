/*
 * Holds an FDS release as three integers, ordered by major, then minor, then maintenance. parse
 * accepts only an exact "x.y.z" string. detectCompability runs an FDS executable, keeps the first
 * version found in its banner and maps it onto SUPPORTED, which is kept newest first, so the first
 * entry not newer than the found version is the closest match. equals and hashCode follow
 * compareTo.
 */
package eltabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An FDS release (major.minor.maintenance), as used for the FDS compatibility preference. */
public final class FDSVersion implements Comparable<FDSVersion>
{
    public final int major;
    public final int minor;
    public final int maintenance;

    /**
     * VERSION is used with matches(), so the whole trimmed string must be the three numbers;
     * BANNER is used with find(), so it may sit anywhere in a line.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
    /** How FDS names itself in its banner, e.g. "FDS-6.10.1" or "FDS6.10.1-0-g..." . */
    private static final Pattern BANNER = Pattern.compile("FDS[-_ ]?(\\d+)\\.(\\d+)\\.(\\d+)");

    public FDSVersion(int major, int minor, int maintenance) {
        this.major = major;
        this.minor = minor;
        this.maintenance = maintenance;
    }

    /** Parses "6.10.1"; throws IllegalArgumentException for anything else. */
    public static FDSVersion parse(String s) {
        if (s == null)
            throw new IllegalArgumentException("No FDS version given.");
        Matcher m = VERSION.matcher(s.trim());
        if (!m.matches())
            throw new IllegalArgumentException("Not an FDS version: " + s);
        // A digit run too long for an int makes parseInt throw NumberFormatException, a subclass
        // of IllegalArgumentException, so callers still see only that type.
        return new FDSVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /** The versions the FDS input can be written for, newest first. */
    public static FDSVersion[] getSupported() {
        // Each call returns a new array, so callers may change it without touching SUPPORTED.
        return SUPPORTED.toArray(new FDSVersion[0]);
    }

    /**
     * Must stay newest first: detectCompability takes the first entry not newer than the found
     * version, and Version.FDS_DESIGN takes entry 0.
     */
    private static final List<FDSVersion> SUPPORTED = List.of(
            new FDSVersion(6, 10, 1), new FDSVersion(6, 9, 1), new FDSVersion(6, 8, 0), new FDSVersion(6, 7, 9));

    /**
     * Runs the FDS executable (it prints its banner and stops when given no input file) and returns
     * the newest supported version not newer than the one it reports.
     */
    public static FDSVersion detectCompability(File fdsExe) throws IOException {
        if (fdsExe == null || !fdsExe.isFile())
            throw new IOException(String.format(Intl.intl("FDS executable not found: %s"), fdsExe));
        ProcessBuilder pb = new ProcessBuilder(fdsExe.getAbsolutePath());
        // Merging stderr lets BANNER match the banner on either stream.
        pb.redirectErrorStream(true);
        // Input comes from the null device, so a read from stdin sees end-of-file at once.
        pb.redirectInput(ProcessBuilder.Redirect.from(new File(System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null")));
        Process p = pb.start();
        FDSVersion found = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            int lines = 0;
            // At most 200 lines are examined; the readLine that ends the loop on the limit reads
            // one more line that is never checked.
            while ((line = r.readLine()) != null && lines++ < 200) {
                Matcher m = BANNER.matcher(line);
                // Only the first match is kept, but reading goes on through the line limit.
                if (found == null && m.find())
                    found = new FDSVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            }
        }
        finally {
            try {
                // Waits up to 10 seconds for the process to exit, then kills it; on interrupt it
                // kills the process and sets the interrupt flag again.
                if (!p.waitFor(10, TimeUnit.SECONDS))
                    p.destroyForcibly();
            }
            catch (InterruptedException e) {
                p.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        if (found == null)
            throw new IOException(Intl.intl("The FDS version could not be read from the executable."));
        // Example: a found 6.9.5 skips 6.10.1 (newer) and returns 6.9.1; a found 6.6.0 matches no
        // entry and throws.
        for (FDSVersion v : SUPPORTED)
            if (v.compareTo(found) <= 0)
                return v;
        throw new IOException(String.format(Intl.intl("FDS %s is older than every supported version."), found));
    }

    @Override
    public int compareTo(FDSVersion o) {
        int c = Integer.compare(major, o.major);
        if (c == 0)
            c = Integer.compare(minor, o.minor);
        return c != 0 ? c : Integer.compare(maintenance, o.maintenance);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FDSVersion v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        // Example: 6.10.1 gives (600 + 10) * 1000 + 1 = 610001; equal versions always give equal
        // codes.
        return (major * 100 + minor) * 1000 + maintenance;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + maintenance;
    }
}
