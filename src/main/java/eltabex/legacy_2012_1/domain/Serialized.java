package eltabex.legacy_2012_1.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;

/**
 * The contents of a 2012.1 model: title, simulated period, meshes, the appearances the model
 * used, and extra FDS records.
 */
public class Serialized implements Serializable
{
    static final long serialVersionUID = 1;

    public String d_title;
    /** The simulated period in seconds. */
    public double d_timeBegin;
    public double d_timeEnd;
    public List<Grid> d_grids = new ArrayList<>();
    /** The names of the appearances the model used. */
    public List<String> d_appearances = new ArrayList<>();
    public String d_unprocessedRecords = "";

    /** @param initDefaults whether to give the model the defaults of a new model (else all empty) */
    public Serialized(boolean initDefaults)
    {
        d_title = "";
        // d_timeBegin is 0.0 in both cases; without defaults the period is empty.
        d_timeEnd = initDefaults ? 1.0 : 0.0;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Field initializers do not run during deserialization, so fields that are missing or null
        // in the file come back null; these restore the defaults.
        if (d_title == null)
            d_title = "";
        if (d_grids == null)
            d_grids = new ArrayList<>();
        if (d_appearances == null)
            d_appearances = new ArrayList<>();
        if (d_unprocessedRecords == null)
            d_unprocessedRecords = "";
        // Done after the null checks so d_appearances is a list. Names are filtered only when read
        // through the 2012.1 stream; other streams keep every name.
        if (in instanceof EltaBexObjectInputStream ois)
            d_appearances.removeIf(name -> !ois.checkAppearance(name));
    }
}
