package eltabex.legacy_2012_1;

import java.io.IOException;

import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;

/** A model in the 2012.1 form: read from a 2012.1 file or converted from a 2006.2 one. */
public class PyroMod
{
    public Serialized ser;

    public PyroMod()
    {
        // A new model starts with the defaults, e.g. an end time of 1.0 s.
        this(new Serialized(true));
    }

    public PyroMod(Serialized ser)
    {
        this.ser = ser;
    }

    /**
     * Reads the model. Problems found while reading are collected in the stream's warnings; they
     * are printed here when suppressed, otherwise the caller shows them with the conversion warnings.
     */
    public void openModel(EltaBexObjectInputStream ois, boolean suppressWarnings)
        throws IOException, ClassNotFoundException
    {
        // If reading throws, ser keeps its earlier value.
        ser = ois.readModel();
        // When not suppressed, the warnings stay in the stream for the caller to show.
        if (suppressWarnings)
            for (var w : ois.getWarnings().getWarnings())
                System.out.println("Warning: " + w);
    }
}
