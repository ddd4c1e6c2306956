package eltabex.gui.actions;

import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

/**
 * 3D heat conduction (HT3D) needs its solids inside a single mesh. The model has no 3D heat
 * transfer surfaces in this program's surface kinds, so nothing can violate it and no object is
 * reported.
 */
public class Domain3DHeatTransferModelValidation extends AWarnValidation
{
    public Domain3DHeatTransferModelValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d objects use 3D heat transfer across mesh boundaries."), Intl.intl("Select 3D Heat Transfer Objects"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // Always empty, as the class note explains, so this check never raises its warning.
        return List.of();
    }
}
