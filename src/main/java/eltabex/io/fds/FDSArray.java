package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collection;

/** The values of an array field, e.g. UVW=0.1,0.2,0.3 or XYZ(1:3)=... (index 0 is FDS index 1). */
public class FDSArray<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    public FDSArray() {}

    public FDSArray(Collection<? extends T> values) {
        super(values);
    }

    /** Sets the value at a 0-based index, growing the array with nulls as needed. */
    public void setAt(int ix, T value) {
        // Gaps are filled with nulls, e.g. setAt(2, v) on an empty array gives [null, null, v].
        while (size() <= ix)
            add(null);
        set(ix, value);
    }
}
