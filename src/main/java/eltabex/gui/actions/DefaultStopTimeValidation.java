/*
 * Warns when the simulation end time still equals one second. It reports the simulation parameters
 * object itself and relabels the prompt's OK and Cancel buttons as "Go Back" and "Continue".
 */
package eltabex.gui.actions;

import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/** The simulation still ends at the default time of 1 s, which is almost never what is wanted. */
public class DefaultStopTimeValidation extends AWarnValidation
{
    public DefaultStopTimeValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("The simulation end time is still the default of 1 s."), Intl.intl("Default End Time"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        SimParams sp = d_pyroMod.getSimParams();
        UnitDouble end = sp.getTime().getEnd();
        // The end time is converted to seconds and compared within 1e-9 rather than tested for
        // exact equality, so 1000 ms also matches. A null end time reports nothing.
        return end != null && Math.abs(end.getValue(SI.SECOND) - 1.0) < 1e-9 ? List.of(sp) : List.of();
    }

    @Override
    public Prompt getPrompt(java.awt.Window owner, int count) {
        Prompt p = super.getPrompt(owner, count);
        p.overrideButtonDesc(guiDialog.OK, Intl.intl("Go Back"));
        p.overrideButtonDesc(guiDialog.CANCEL, Intl.intl("Continue"));
        return p;
    }
}
