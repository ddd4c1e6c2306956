package eltabex.io.fds;

import java.io.PrintWriter;

/** Writes one rendered field ("KEY=value") of a record. */
public interface IFDSFieldRenderer {
    /**
     * renderString already holds "KEY=value"; key gives the key alone.
     */
    void render(PrintWriter writer, String key, String renderString);
}
