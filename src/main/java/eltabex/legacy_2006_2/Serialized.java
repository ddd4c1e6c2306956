package eltabex.legacy_2006_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2006_2.domain.Grid;

/** The contents of a 2006.2 model: title, simulation end time, meshes and extra FDS records. */
public class Serialized implements Serializable
{
    /**
     * Must stay 1 to match the files already written.
     */
    static final long serialVersionUID = 1;

    public String d_title = "";
    /** The simulation end time in seconds. */
    public double d_endTime = 1.0;
    public List<Grid> d_grids = new ArrayList<>();
    /** FDS records the model kept as text. */
    public String d_extraRecords = "";

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Field initializers do not run during deserialization, so fields that are missing or null
        // in the file come back null; these restore the defaults.
        if (d_title == null)
            d_title = "";
        if (d_grids == null)
            d_grids = new ArrayList<>();
        if (d_extraRecords == null)
            d_extraRecords = "";
    }
}
