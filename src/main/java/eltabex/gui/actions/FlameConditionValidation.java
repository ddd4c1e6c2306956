/*
 * When the model has no active reaction, lists every enabled surface-carrying object that has a
 * burner surface; with any active reaction it reports nothing.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;

/** Objects with a burner surface when the model has no reaction: FDS cannot burn without one. */
public class FlameConditionValidation extends AWarnValidation
{
    public FlameConditionValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d objects have a burner surface, but the model has no reaction, so there will be no fire."),
                Intl.intl("Select Burner Objects"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // A single active reaction is enough for burners to produce fire, so the check stops with
        // no findings.
        if (!d_pyroMod.getReactions().getActiveReactions().isEmpty())
            return List.of();
        List<IPyroObject> out = new ArrayList<>();
        for (ISurfObj o : enabled(ISurfObj.class)) {
            Surface[] surfs = o.getSurfaces();
            // Objects with no surface array are skipped, and so are null slots inside the array.
            if (surfs == null)
                continue;
            for (Surface s : surfs)
                if (s != null && s.getSurfDesc() instanceof BurnerSurfDesc) {
                    // Only objects that are also IPyroObject can be reported. The break stops at
                    // the first burner surface, so each object is added at most once.
                    if (o instanceof IPyroObject p)
                        out.add(p);
                    break;
                }
        }
        return out;
    }
}
