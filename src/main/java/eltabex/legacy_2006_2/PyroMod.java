package eltabex.legacy_2006_2;

import java.io.IOException;

/** A model read from a 2006.2 file, held until it is converted to the current form. */
public class PyroMod
{
    public Serialized ser;

    public PyroMod()
    {
        // ser is never null, even before a model is read.
        ser = new Serialized();
    }

    /**
     * Reads the model. Problems found while reading are collected in the stream's warnings, which
     * the caller reports together with the conversion warnings (showWarnings is decided there).
     */
    public void openModel(EltaBexObjectInputStream ois, boolean showWarnings)
        throws IOException, ClassNotFoundException
    {
        // If reading throws, ser keeps its earlier value.
        ser = ois.readModel();
    }
}
