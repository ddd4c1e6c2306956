/*
 * Reports every active simple-chemistry reaction, but only when there is more than one.
 */
package eltabex.gui.actions;

import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;

/** FDS allows only one simple-chemistry reaction. */
public class MultipleSimpleReactionValidation extends AWarnValidation
{
    public MultipleSimpleReactionValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d simple chemistry reactions are active, but FDS allows only one."), Intl.intl("Select Simple Reactions"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        List<IPyroObject> simple = d_pyroMod.getReactions().getActiveReactions().stream()
                .filter(r -> r.getReacType() == Reaction.ReacType.SIMPLE).map(r -> (IPyroObject) r).toList();
        // Example: with two active simple reactions both are returned and the message shows 2;
        // with a single one the result is empty.
        return simple.size() > 1 ? simple : List.of();
    }
}
