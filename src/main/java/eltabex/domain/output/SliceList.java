package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of 2d slices. */
public class SliceList extends Composite<PlanarSlice>
{
    private static final long serialVersionUID = 1L;

    public SliceList() { this(Intl.intl("2D Slices")); }

    public SliceList(String name) { super(name, PlanarSlice.class); }

    /** @return whether no slice in the list equals the given one */
    public boolean isUnique(PlanarSlice slice)
    {
        // The given slice is skipped by identity, so a slice already in the list counts as unique
        // unless another equal slice exists.
        for (PlanarSlice s : flatten())
            if (s != slice && s.equals(slice))
                return false;
        return true;
    }
}
