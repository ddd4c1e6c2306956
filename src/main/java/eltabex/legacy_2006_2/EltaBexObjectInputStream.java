package eltabex.legacy_2006_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

import eltabex.Intl;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Reads models saved in the 2006.2 format (format versions 1 to {@link #MAX_VERSION}): the
 * serialization header, the format version (an int), the model ({@link Serialized}), then what the
 * program appended (see OpenModel.postRead). The model classes of that format are read as their
 * stand-ins in this package: {@code eltabex.X} is read as {@code eltabex.legacy_2006_2.X}.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
    /** The newest format version written in the 2006.2 form. */
    public static final int MAX_VERSION = 19;

    /**
     * The trailing dot lets this prefix be joined directly to the rest of a class name.
     */
    private static final String PACKAGE = "eltabex.legacy_2006_2.";

    private final int d_version;
    private final WarningReport<Warning> d_warnings;

    public EltaBexObjectInputStream(InputStream in) throws IOException
    {
        super(in);
        // super(in) has already read the serialization header; the format version is the next int,
        // before any object.
        d_version = readInt();
        // Only values below 1 are rejected here; versions above MAX_VERSION are let through and
        // reported by canOpenVersion.
        if (d_version < 1)
            throw new StreamCorruptedException(Intl.intl("The file is not an EltaBex model."));
        d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
            new String[] {Intl.intl("Record"), Intl.intl("Action")}, 0);
    }

    public int getVersion() { return d_version; }

    public boolean canOpenVersion() { return d_version <= MAX_VERSION; }

    public WarningReport<Warning> getWarnings() { return d_warnings; }

    public void addWarning(Warning w) { d_warnings.addWarning(w); }

    public Serialized readModel() throws IOException, ClassNotFoundException
    {
        Object obj = readObject();
        if (!(obj instanceof Serialized ser))
            throw new StreamCorruptedException(Intl.intl("The file does not hold a 2006.2 EltaBex model."));
        return ser;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        String name = desc.getName();
        int dims = 0;
        // Array names carry one '[' per dimension, e.g. "[[Leltabex.domain.Grid;" gives dims 2 and
        // element "eltabex.domain.Grid".
        while (dims < name.length() && name.charAt(dims) == '[')
            dims++;
        String elem = dims > 0 && name.startsWith("L", dims) && name.endsWith(";")
            ? name.substring(dims + 1, name.length() - 1) : name;
        // Primitive arrays such as "[I" and non-model classes resolve as usual.
        if (!elem.startsWith("eltabex."))
            return super.resolveClass(desc);
        // Names already in the legacy package are kept, so they are never prefixed twice.
        String legacyElem = elem.startsWith(PACKAGE) ? elem : PACKAGE + elem.substring("eltabex.".length());
        // The array example becomes "[[Leltabex.legacy_2006_2.domain.Grid;".
        String legacyName = dims > 0 ? name.substring(0, dims + 1) + legacyElem + ";" : legacyElem;
        try
        {
            // false: static initializers are not run just to resolve the class.
            return Class.forName(legacyName, false, EltaBexObjectInputStream.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new InvalidClassException(name,
                Intl.intl("This version cannot read this part of a 2006.2 model."));
        }
    }
}
