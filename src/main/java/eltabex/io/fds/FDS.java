/*
 * Factory for the FDS writer and reader. Every renderer is the version 6 one, and a parser is made
 * only for version 6; any other version throws IllegalArgumentException with a translated message.
 */
package eltabex.io.fds;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

/** Makes the FDS writer and reader for a FDS version. */
public final class FDS {
    private FDS() {}

    public static FDSRenderer newRenderer(PyroMod model, FDSRenderProps props, FDSRenderer.RENDER_ORIGIN origin) {
        return new FDS6Renderer(model, props, origin);
    }

    public static FDSParser newParser(int version) {
        if (version != 6)
            throw new IllegalArgumentException(String.format(Intl.intl("FDS version %d input is not supported."), version));
        return new FDS6Parser();
    }
}
