/*
 * Two shared actions choose SI or English display units. At construction each marks itself
 * selected according to the application's unit system, which counts as SI when it is unknown.
 * Firing either action sets both selected flags. Only a real change sets the application's system,
 * stores its name in the preferences and raises EVT_UNITSYSTEM_CHANGED on the model's events.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.guiAction;

/**
 * Switches the display units between SI and English. The chosen system is kept in the
 * preferences and announced to the model's observers; the actions' selected state shows it.
 */
public class UnitsAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    public static final UnitsAction SI_ACTION = new UnitsAction(Intl.intl("SI"), Intl.intl("Use SI units"), true);
    public static final UnitsAction NON_SI_UNITS_ACTION = new UnitsAction(Intl.intl("English"), Intl.intl("Use English units"), false);

    private final boolean d_si;

    private UnitsAction(String name, String tooltip, boolean si) {
        super(name);
        d_si = si;
        putValue(SHORT_DESCRIPTION, tooltip);
        EltaBex app = EltaBex.getApp();
        // Any system other than SI counts as English here.
        boolean current = app == null || app.getUnitSystem() == null || app.getUnitSystem() == SIUS.getInstance();
        putValue(SELECTED_KEY, si == current);
    }

    private UnitSystem system() {
        return d_si ? SIUS.getInstance() : EnglishUS.getInstance();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        UnitSystem sys = system();
        // Both flags are set before the early return, so the pair agrees even when the chosen
        // system is already in use.
        SI_ACTION.putValue(SELECTED_KEY, d_si);
        NON_SI_UNITS_ACTION.putValue(SELECTED_KEY, !d_si);
        if (app == null || app.getUnitSystem() == sys)
            return;
        app.setUnitSystem(sys);
        PyroPrefs.set(PyroPrefs.UnitSystemProp, sys.getSystemName(), false);
        PyroMod mod = app.getMediator();
        if (mod != null)
            mod.getEvents().changed(mod, PyroMod.EVT_UNITSYSTEM_CHANGED);
    }
}
