package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of 3d slices. */
public class Slice3dList extends Composite<VolumeSlice>
{
    private static final long serialVersionUID = 1L;

    public Slice3dList() { this(Intl.intl("3D Slices")); }

    public Slice3dList(String name) { super(name, VolumeSlice.class); }

    /** @return whether no slice in the list equals the given one */
    public boolean isUnique(VolumeSlice slice)
    {
        // The given slice is skipped by identity, so a slice already in the list counts as unique
        // unless another equal slice exists.
        for (VolumeSlice s : flatten())
            if (s != slice && s.equals(slice))
                return false;
        return true;
    }
}
