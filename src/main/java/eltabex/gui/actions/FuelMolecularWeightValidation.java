/*
 * Lists the active reactions whose fuel species has no weight set. Reactions with no fuel are
 * skipped, and so are fuels among the predefined species.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;

/** Active reactions whose fuel species has neither a molecular weight nor a formula. */
public class FuelMolecularWeightValidation extends AWarnValidation
{
    public FuelMolecularWeightValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d reactions use a fuel species with no molecular weight or chemical formula."),
                Intl.intl("Select Reactions"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        List<IPyroObject> out = new ArrayList<>();
        for (Reaction r : d_pyroMod.getReactions().getActiveReactions()) {
            ExSpec fuel = r.getFuel();
            // Predefined species are not checked; containsValue looks the fuel up among the values
            // of the PREDEFINED map.
            if (fuel == null || ExSpecList.PREDEFINED.containsValue(fuel))
                continue;
            // Only the WT_NO_WEIGHT_SET weight type counts; a fuel with any other weight type
            // passes.
            if (fuel.getWtType() == ExSpec.WT_NO_WEIGHT_SET)
                out.add(r);
        }
        return out;
    }
}
