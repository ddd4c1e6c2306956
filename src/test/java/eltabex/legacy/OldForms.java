package eltabex.legacy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import eltabex.io.EltaBexObjectInputStream;

/**
 * Writes objects of the legacy classes as an older program wrote them: the format version, then
 * the objects with their classes named by their old names (the legacy package part dropped).
 */
final class OldForms {
    private OldForms() {
    }

    /** @param renames pairs of (legacy class name, old class name) */
    static byte[] write(int version, Object obj, String... renames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            // The version int comes before the object, the order the class comment gives for the
            // old format.
            oos.writeInt(version);
            oos.writeObject(obj);
        }
        byte[] b = bytes.toByteArray();
        // Renames are taken in pairs. An odd count throws on renames[i + 1]. Each pair works on
        // the previous pair's output.
        for (int i = 0; i < renames.length; i += 2)
            b = replaceUtf(b, renames[i], renames[i + 1]);
        return b;
    }

    /** Reads the object back through the program's stream of the given format version. */
    static Object read(byte[] b) throws Exception {
        try (EltaBexObjectInputStream ois = new EltaBexObjectInputStream(new ByteArrayInputStream(b), false)) {
            return ois.readObject();
        }
    }

    /** Replaces a length-prefixed class name in a serialized stream. */
    static byte[] replaceUtf(byte[] b, String from, String to) throws IOException {
        // writeUTF puts a two-byte length before the name, so only a whole name matches, not one
        // that is the start of a longer name. The length is rewritten with the name, so the stream
        // stays readable when the new name is shorter.
        byte[] f = utf(from), t = utf(to);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        // Every occurrence is replaced, not only the first.
        for (int i = 0; i < b.length;) {
            if (i + f.length <= b.length && java.util.Arrays.equals(b, i, i + f.length, f, 0, f.length)) {
                out.write(t);
                i += f.length;
                n++;
            }
            else
                out.write(b[i++]);
        }
        // A rename that matches nothing fails here and is not left unapplied.
        if (n == 0)
            throw new IllegalStateException(from + " not in stream");
        return out.toByteArray();
    }

    private static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeUTF(s);
        return out.toByteArray();
    }

    static String old(Class<?> legacy) {
        // For example "eltabex.legacy.v3.Foo" becomes "eltabex.Foo", and "eltabex.legacy_1_2.Foo"
        // becomes "eltabex.Foo". A name with neither part is returned unchanged.
        return legacy.getName().replaceFirst("\\.legacy\\.v\\d+", "").replaceFirst("\\.legacy_\\d+_\\d+", "");
    }

    /**
     * Builds pairs in the form write() expects: the current name, then the old one.
     */
    static String[] renames(Class<?>... legacy) {
        String[] r = new String[legacy.length * 2];
        for (int i = 0; i < legacy.length; i++) {
            r[2 * i] = legacy[i].getName();
            r[2 * i + 1] = old(legacy[i]);
        }
        return r;
    }

}
