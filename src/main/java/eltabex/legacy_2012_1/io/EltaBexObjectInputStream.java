package eltabex.legacy_2012_1.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.thunderheadeng.util.Warning;
import eltabex.legacy_2012_1.thunderheadeng.util.WarningReport;

/**
 * Reads models saved in the 2012.1 format (format versions {@link #MIN_VERSION} to
 * {@link #MAX_VERSION}): the serialization header, the format version (an int), the model
 * ({@link Serialized}), then what the program appended (see OpenModel.postRead). The classes of
 * that format are read as their stand-ins in this package: {@code eltabex.X} as
 * {@code eltabex.legacy_2012_1.X}, {@code thunderheadeng.X} as
 * {@code eltabex.legacy_2012_1.thunderheadeng.X}.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
    public static final int MIN_VERSION = 20;
    public static final int MAX_VERSION = 28;

    private static final String PACKAGE = "eltabex.legacy_2012_1.";

    private final int d_version;
    private final Set<String> d_appearanceNames;
    private final WarningReport d_warnings = new WarningReport();

    /** @param appearanceNames the names of the appearances of the model the file is read into */
    public EltaBexObjectInputStream(InputStream in, Set<String> appearanceNames) throws IOException
    {
        super(in);
        // The format version follows the serialization header directly, so it is read here, before
        // any object. Versions outside MIN_VERSION..MAX_VERSION are still read; callers check
        // canOpenVersion and isNewer.
        d_version = readInt();
        d_appearanceNames = appearanceNames;
    }

    public int getVersion() { return d_version; }

    /**
     * Versions above MAX_VERSION also pass this check; isNewer tells them apart.
     */
    public boolean canOpenVersion() { return d_version >= MIN_VERSION; }

    public boolean isNewer() { return d_version > MAX_VERSION; }

    public WarningReport getWarnings() { return d_warnings; }

    public void addWarning(Warning w) { d_warnings.addWarning(w); }

    /**
     * @return whether the model read into has an appearance of the given name; if not, a warning
     *         says the objects using it get the default appearance
     */
    public boolean checkAppearance(String name)
    {
        // On a miss, a warning is added on every call, so each reference to a missing appearance
        // adds one.
        if (d_appearanceNames.contains(name))
            return true;
        addWarning(new Warning(String.format(Intl.intl("Appearance \"%s\" is not in the appearance library."), name),
            Intl.intl("The default appearance is used.")));
        return false;
    }

    public Serialized readModel() throws IOException, ClassNotFoundException
    {
        Object obj = readObject();
        // Any other top-level object, null included, is reported as a corrupt stream rather than a
        // class cast failure.
        if (!(obj instanceof Serialized ser))
            throw new StreamCorruptedException(Intl.intl("The file does not hold a 2012.1 EltaBex model."));
        return ser;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        String name = desc.getName();
        String legacyName;
        // This check must come first: names in PACKAGE also start with "eltabex." and would
        // otherwise get the prefix twice.
        if (name.startsWith(PACKAGE))
            legacyName = name;
        else if (name.startsWith("eltabex."))
            legacyName = PACKAGE + name.substring("eltabex.".length());
        else if (name.startsWith("thunderheadeng."))
            legacyName = PACKAGE + name;
        else
            return super.resolveClass(desc);
        try
        {
            // Passing false defers static initialization until an instance is made; the class is
            // looked up through this class's loader.
            return Class.forName(legacyName, false, EltaBexObjectInputStream.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            // The failure becomes an InvalidClassException, an IOException, carrying the name as
            // written in the stream.
            throw new InvalidClassException(name,
                Intl.intl("This version cannot read this part of a 2012.1 model."));
        }
    }
}
