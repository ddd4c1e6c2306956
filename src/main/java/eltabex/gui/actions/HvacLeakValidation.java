package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;

/** HVAC leaks that do not join two enabled vents: FDS cannot place them. */
public class HvacLeakValidation extends AWarnValidation
{
    public HvacLeakValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d HVAC leaks are missing one of their two vents, or a vent is disabled."), Intl.intl("Select HVAC Leaks"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        List<IPyroObject> out = new ArrayList<>();
        // A leak is reported when either vent is null, has no domain, or fails isEnabledDeep.
        for (HvacLeak l : enabled(HvacLeak.class))
            if (!usable(l.getVent1()) || !usable(l.getVent2()))
                out.add(l);
        return out;
    }

    /** @return the vents that a leak may not reference: those already serving an HVAC node */
    public static Collection<Vent> getRestrictedVents(PyroMod mod) {
        List<Vent> vents = new ArrayList<>();
        for (HvacNode n : mod.getObstructions().flatten(HvacNode.class))
            if (n.getNodeType() == HvacNode.NodeType.VENT && n.getVent() != null)
                vents.add(n.getVent());
        return vents;
    }

    private static boolean usable(Vent v) {
        return v != null && v.getDomain() != null && isEnabledDeep(v);
    }
}
