package eltabex.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes EltaBex documents (.psm, .pslib): the serialization header, then the format version
 * (an int) that {@link EltaBexObjectInputStream} checks, then the objects.
 */
public class EltaBexObjectOutputStream extends ObjectOutputStream {

    public EltaBexObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        // The version int must follow the stream header, where EltaBexObjectInputStream reads it.
        // The flush sends both out before any object is written.
        writeInt(EltaBexObjectInputStream.CURRENT_VERSION);
        flush();
    }
}
