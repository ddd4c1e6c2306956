/*
 * Replaces each deserialized instance of this older stat, through readResolve, with a v172
 * SolidMsrStat filled by initFromLegacy and given this object's surfaces.
 */
package eltabex.legacy.v126.domain.output;

import java.io.ObjectStreamException;
import java.util.List;
import java.util.Set;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.util.LinkedIdentityHashSet;

public class SolidMsrStat extends AMsrStat
{
    static final long serialVersionUID = 1;

    private Set<Surface> d_surfaces;
    
    private Object readResolve()
      throws ObjectStreamException
      //----------------------------------------------------------------------
    {
    
    eltabex.legacy.v172.domain.output.SolidMsrStat stat =
      initFromLegacy(new eltabex.legacy.v172.domain.output.SolidMsrStat());
    
    // Copies the surfaces into a new identity-based set; a null field from an older stream becomes
    // an empty set.
    stat.d_surfaces = new LinkedIdentityHashSet<>(d_surfaces != null ? d_surfaces : List.of());
    
    return stat;
    }// readResolve()
}// class SolidMsrStat
