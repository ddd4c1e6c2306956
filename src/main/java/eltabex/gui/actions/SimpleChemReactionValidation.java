/*
 * Reports each active simple-chemistry reaction whose fuel is unset or still the default. The
 * returned objects are the problems that the base validation counts in its message and can select.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;

/** Simple-chemistry reactions that still have no fuel species chosen. */
public class SimpleChemReactionValidation extends AWarnValidation
{
    public SimpleChemReactionValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d simple chemistry reactions have no fuel species."), Intl.intl("Select Reactions"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        List<IPyroObject> out = new ArrayList<>();
        // Only active reactions are examined. The null test comes first, so isDefaultFuel never
        // receives a null fuel.
        for (Reaction r : d_pyroMod.getReactions().getActiveReactions())
            if (r.getReacType() == Reaction.ReacType.SIMPLE && (r.getFuel() == null || Reaction.isDefaultFuel(r.getFuel())))
                out.add(r);
        // An empty list means nothing to report.
        return out;
    }
}
