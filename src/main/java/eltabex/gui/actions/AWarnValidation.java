/*
 * Base for run checks that warn about a set of objects. A subclass passes the message and
 * description, and the prompt formats the message with the object count and relabels its buttons.
 * The static helpers gather the enabled objects of a type, keep the IPyroObject ones, and measure
 * bounds.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.gui.guiDialog;

/**
 * A run check that warns about a list of objects: OK ("Show Objects") selects them and stops the
 * run, Cancel ("Ignore") runs anyway.
 */
abstract class AWarnValidation extends ARunFDSValidation
{
    private final String d_message;
    private final String d_description;

    AWarnValidation(EltaBex app, PyroMod mod, String message, String description) {
        super(app, mod);
        d_message = message;
        d_description = description;
    }

    @Override
    public Prompt getPrompt(Window owner, int count) {
        // d_message is a format string filled with the count, so it needs a specifier such as %d
        // to show the number.
        Prompt p = new Prompt(owner, String.format(d_message, count));
        p.overrideButtonDesc(guiDialog.OK, Intl.intl("Show Objects"));
        p.overrideButtonDesc(guiDialog.CANCEL, Intl.intl("Ignore"));
        return p;
    }

    @Override
    public String getValidationDescription() {
        return d_description;
    }

    /** The enabled objects of a type anywhere in the model. */
    <T> List<T> enabled(Class<T> type) {
        List<T> out = new ArrayList<>();
        // Items that are not IPyroObject are kept without the enabled check.
        for (T t : eltabex.domain.Hierarchy.flatten(d_pyroMod.getMembers(), type))
            if (!(t instanceof IPyroObject p) || isEnabledDeep(p))
                out.add(t);
        return out;
    }

    static boolean isEnabledDeep(IPyroObject o) {
        // An object counts as enabled only when it and every ancestor up to the root are enabled.
        for (IPyroObject p = o; p != null; p = p.getParent())
            if (!p.isEnabled())
                return false;
        return true;
    }

    static Collection<IPyroObject> asObjects(Collection<?> objs) {
        List<IPyroObject> out = new ArrayList<>();
        for (Object o : objs)
            if (o instanceof IPyroObject p)
                out.add(p);
        return out;
    }

    static double[] extents(IPyroGeomSrc src) {
        var b = src.getBounds();
        // The sizes of the bounds along x, y and z, in that order.
        return new double[] { b.getMaxX() - b.getMinX(), b.getMaxY() - b.getMinY(), b.getMaxZ() - b.getMinZ() };
    }
}
