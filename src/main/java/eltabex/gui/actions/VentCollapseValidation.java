/*
 * Reports each vent returned by enabled(Vent.class) for which at least two values from extents are
 * effectively zero.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Vent;

/** Vents with no area (a line or a point): FDS drops them. */
public class VentCollapseValidation extends AWarnValidation
{
    /**
     * Extents at or below this value count as zero, which absorbs rounding noise.
     */
    private static final double TOL = 1e-9;

    public VentCollapseValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d vents have no area and will be ignored by FDS."), Intl.intl("Select Collapsed Vents"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        List<IPyroObject> out = new ArrayList<>();
        for (Vent v : enabled(Vent.class)) {
            int flat = 0;
            for (double d : extents(v))
                if (d <= TOL)
                    flat++;
            // For example, extents (2, 0, 0) give flat = 2 and the vent is reported. Extents (2,
            // 3, 0) give flat = 1, a face with area, and the vent is kept.
            if (flat >= 2)
                out.add(v);
        }
        return out;
    }
}
