package eltabex.gui.actions;

import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.geom.Vent;

/**
 * A model with meshes but no OPEN vent is sealed: a fire then raises the pressure without limit.
 * Reports the meshes so the user can open a boundary.
 */
public class DomainSealedValidation extends AWarnValidation
{
    public DomainSealedValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("The model has no open vents, so the %d meshes form a sealed box. Pressure will rise without limit if there is a fire."),
                Intl.intl("Select Sealed Meshes"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // One enabled vent with an OPEN surface is enough to clear the whole model. A vent with no
        // surface does not count.
        for (Vent v : enabled(Vent.class))
            if (v.getSurface() != null && v.getSurface().getSurfDesc() instanceof SurfDescStatic.Open)
                return List.of();
        // Reports only the enabled leaf meshes of the refinement results.
        return asObjects(d_pyroMod.getRefinementResults().streamLeaves().filter(IPyroObject::isEnabled).toList());
    }
}
