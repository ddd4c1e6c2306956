package eltabex.io;

import java.io.IOException;

import eltabex.Intl;
import eltabex.domain.Serialized;

/**
 * Plain stand-in for BIM (IFC) import: the outside CAD library that reads BIM files is not
 * available in this build, so importing reports that instead of adding geometry.
 */
public final class BimImporter {
    private BimImporter() {}

    /**
     * Always throws, so a caller sees an IOException naming the file rather than an import that
     * adds nothing.
     */
    public static void open(Serialized ser, String filename) throws IOException {
        throw new IOException(String.format(
                Intl.intl("Cannot import %s: BIM import is not available in this build."), filename));
    }
}
