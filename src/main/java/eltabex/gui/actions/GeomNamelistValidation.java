/*
 * Groups three warnings that apply only to general geometry objects. One outer object is shared by
 * the three rule objects. It builds, once, the list of GenericGeomSrc objects found anywhere in
 * the model's hierarchy that pass isEnabledDeep. Each rule extends Rule, whose validateModel runs
 * that rule's fails test over the shared list. The control rule inspects each object's dependency
 * links, and the burn-away rule inspects its surfaces. Because the list is cached, changes made to
 * the model after the first call are not seen by the same outer object.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ISurfObj;

import thunderheadeng.util.Pair;

/**
 * Finds the objects written as GEOM records (general geometry rather than blocks) and the FDS
 * features that GEOM does not support. The three rules share the one list, built on first use.
 */
public class GeomNamelistValidation
{
    private final PyroMod d_mod;
    /**
     * Stays null until getGeomObjects first runs; from then on every rule gets this same list.
     */
    private List<IModelObj> d_geoms;

    public GeomNamelistValidation(EltaBex app, PyroMod mod) {
        d_mod = mod;
    }

    /** The enabled general-geometry objects of the model. */
    List<IModelObj> getGeomObjects() {
        // Built only on the first call; later calls return the cached list without scanning the
        // model again.
        if (d_geoms == null) {
            d_geoms = new ArrayList<>();
            for (GenericGeomSrc g : eltabex.domain.Hierarchy.flatten(d_mod.getMembers(), GenericGeomSrc.class))
                if (AWarnValidation.isEnabledDeep(g))
                    d_geoms.add(g);
        }
        return d_geoms;
    }

    /**
     * True when the object carries surfaces and at least one non-null surface passes the test.
     * Objects that are not ISurfObj, or whose surface array is null, give false.
     */
    private static boolean hasSurface(IModelObj o, java.util.function.Predicate<Surface> test) {
        if (!(o instanceof ISurfObj so) || so.getSurfaces() == null)
            return false;
        for (Surface s : so.getSurfaces())
            if (s != null && test.test(s))
                return true;
        return false;
    }

    /**
     * Base of the three rules: it holds the shared outer object and turns a per-object test into
     * the list of objects that fail it.
     */
    private abstract static class Rule extends AWarnValidation {
        final GeomNamelistValidation d_geom;

        Rule(GeomNamelistValidation geom, EltaBex app, PyroMod mod, String msg, String desc) {
            super(app, mod, msg, desc);
            d_geom = geom;
        }

        /**
         * True when the object should be reported by this rule.
         */
        abstract boolean fails(IModelObj o);

        @Override
        public Collection<IPyroObject> validateModel() {
            List<IPyroObject> out = new ArrayList<>();
            for (IModelObj o : d_geom.getGeomObjects())
                if (fails(o))
                    out.add(o);
            return out;
        }
    }

    /** GEOM objects cannot be created or removed by an activation control. */
    public static class GeomControlValidation extends Rule {
        public GeomControlValidation(GeomNamelistValidation geom, EltaBex app, PyroMod mod) {
            super(geom, app, mod, Intl.intl("%d general geometry objects have an activation control, which FDS does not support for GEOM."),
                    Intl.intl("Select Controlled Geometry"));
        }

        @Override
        boolean fails(IModelObj o) {
            if (!(o instanceof IDirectDependent dd))
                return false;
            // Takes a snapshot of the object's dependencies into a fresh DepList. Any link whose
            // second element is a ControlBridge means an activation control is attached.
            DepList deps = new DepList(dd);
            dd.takeDepSnapshot(deps);
            for (Pair<?, IPyroObject> link : deps.getLinks())
                if (link.v2 instanceof ControlBridge)
                    return true;
            return false;
        }
    }

    /** 3D heat conduction is not available for GEOM; no surface kind of this program requests it. */
    public static class GeomHt3dValidation extends Rule {
        public GeomHt3dValidation(GeomNamelistValidation geom, EltaBex app, PyroMod mod) {
            super(geom, app, mod, Intl.intl("%d general geometry objects use 3D heat transfer, which FDS does not support for GEOM."),
                    Intl.intl("Select 3D Heat Transfer Geometry"));
        }

        @Override
        boolean fails(IModelObj o) {
            return false;
        }
    }

    /** GEOM objects cannot burn away. */
    public static class GeomBurnAwayValidation extends Rule {
        public GeomBurnAwayValidation(GeomNamelistValidation geom, EltaBex app, PyroMod mod) {
            super(geom, app, mod, Intl.intl("%d general geometry objects have a burn-away surface, which FDS does not support for GEOM."),
                    Intl.intl("Select Burn-away Geometry"));
        }

        @Override
        boolean fails(IModelObj o) {
            // A surface counts only when its description is a LayeredSurfDesc with d_burnAway set;
            // every other surface kind passes.
            return hasSurface(o, s -> s.getSurfDesc() instanceof LayeredSurfDesc l && l.d_burnAway);
        }
    }
}
