/*
 * Stateless renderer that appends the render text unchanged and ignores the key; it is shared
 * through one instance.
 */
package eltabex.io.fds;

import java.io.PrintWriter;

/** Writes the field text as it is. */
public final class DefaultFieldRenderer implements IFDSFieldRenderer {
    public static final DefaultFieldRenderer INSTANCE = new DefaultFieldRenderer();

    private DefaultFieldRenderer() {}

    @Override
    public void render(PrintWriter writer, String key, String renderString) {
        writer.append(renderString);
    }
}
