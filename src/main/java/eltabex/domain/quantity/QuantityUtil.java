package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;

/** Helpers for quantities: output type masks, filters, generation of the available quantities, dependencies. */
public final class QuantityUtil
{
    /** Output type bits of {@link Quantity#outputTypes}. */
    public static final long OUT_DEVC = 1L;       // point device
    public static final long OUT_FLOW = 2L;       // integrated (area) device
    public static final long OUT_STAT_VOL = 4L;   // volume statistics
    public static final long OUT_STAT_VOL2 = 8L;  // volume statistics (integrals)
    public static final long OUT_BNDF = 16L;      // boundary file
    public static final long OUT_ISOF = 32L;      // isosurface
    public static final long OUT_PL3D = 64L;      // Plot3D
    public static final long OUT_SLCF = 128L;     // slice
    public static final long OUT_PROF = 256L;     // profile
    public static final long OUT_HVAC = 512L;     // HVAC output / device
    public static final long OUT_HVAC_NODE = 1024L; // HVAC node output
    public static final long OUT_HVAC_DUCT = 2048L; // HVAC duct output
    /** Gas phase quantities usable in devices, slices and isosurfaces. */
    public static final long OUT_GAS = OUT_DEVC | OUT_STAT_VOL | OUT_ISOF | OUT_SLCF;
    /** Solid phase quantities usable in devices and boundary files. */
    public static final long OUT_SOLID = OUT_DEVC | OUT_BNDF;

    private QuantityUtil() { }

    /** Accepts quantities usable in all of the given outputs (0 for any) and of one of the given types (none for any). */
    public static class TypeFilter implements Predicate<Quantity>
    {
        private final long d_outputs;
        private final Set<QuantityType> d_types;

        public TypeFilter(long outputs, QuantityType... types)
        {
            d_outputs = outputs;
            // EnumSet.copyOf throws on an empty collection, so no types are taken as all types.
            // List.of also throws on a null element.
            d_types = types.length == 0 ? EnumSet.allOf(QuantityType.class) : EnumSet.copyOf(List.of(types));
        }

        @Override
        public boolean test(Quantity q)
        {
            return q != null && canOutputAll(q, d_outputs) && d_types.contains(q.quantityType);
        }

        @Override
        public String toString() { return "outputs " + d_outputs + " of " + d_types; }
    }

    /** @return whether the quantity may be used in every output of the mask */
    public static boolean canOutputAll(Quantity q, long outputs)
    {
        // Every bit of the mask must be set, so a mask of 0 always passes. For example, OUT_SOLID
        // (17) passes outputTypes 19 but not 18, which lacks OUT_DEVC.
        return (q.outputTypes & outputs) == outputs;
    }

    /** @return whether the quantity refers to the object */
    public static boolean isQuantityRef(IPyroObject obj, IQuantity q)
    {
        // Objects are compared by identity, not equals, and only object quantities can refer to an
        // object.
        if (q instanceof ObjectQuantity<?> oq)
            for (IPyroObject o : oq.objects)
                if (o == obj)
                    return true;
        return false;
    }

    /**
     * Records the objects an object quantity refers to under the link. Other quantities add
     * nothing.
     */
    public static void takeDepSnapshot(DepList deps, DLink link, IQuantity q)
    {
        if (q instanceof ObjectQuantity<?> oq)
            deps.add(link, oq.objects);
    }

    public static void takeDepSnapshot(DepList deps, DLink link, Collection<? extends IQuantity> qs)
    {
        for (IQuantity q : qs)
            takeDepSnapshot(deps, link, q);
    }

    /** @return the quantities that need no objects and pass the filter, optionally sorted by description */
    public static List<IQuantity> generateStaticQuantities(Predicate<Quantity> filter, boolean sort)
    {
        List<IQuantity> result = new ArrayList<>();
        for (Quantity q : Quantity.values())
            if (q.getNumArgs() == 0 && filter.test(q))
                result.add(q.create());
        if (sort)
            result.sort(Comparator.comparing(IQuantity::getDescription, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /** @return every combination of model objects for the quantities that need objects and pass the filter */
    public static List<IQuantity> generateAllObjectQuanties(PyroMod pyMod, Predicate<Quantity> filter, boolean sort)
    {
        List<IQuantity> result = new ArrayList<>();
        for (Quantity q : Quantity.values())
        {
            // Quantities without arguments come from generateStaticQuantities instead.
            if (q.getNumArgs() == 0 || !filter.test(q))
                continue;
            List<List<IPyroObject>> choices = new ArrayList<>();
            for (int i = 0; i < q.getNumArgs(); i++)
                choices.add(candidates(pyMod, q, i));
            // Takes the cartesian product of the candidates. Two arguments with 3 and 4 candidates
            // give 12 quantities, and an argument with no candidates gives none.
            combine(q, choices, new IPyroObject[q.getNumArgs()], 0, result);
        }
        if (sort)
            result.sort(Comparator.comparing(IQuantity::getDescription, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /** @return the object and static quantities passing the filter */
    public static List<IQuantity> generateAllQuantities(PyroMod pyMod, Predicate<Quantity> filter, boolean sort)
    {
        // Both parts are left unsorted so the joined list is sorted only once.
        List<IQuantity> result = new ArrayList<>(generateAllObjectQuanties(pyMod, filter, false));
        result.addAll(generateStaticQuantities(filter, false));
        if (sort)
            result.sort(Comparator.comparing(IQuantity::getDescription, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<IPyroObject> candidates(PyroMod pyMod, Quantity q, int ix)
    {
        Class<? extends IPyroObject> type = q.requiredTypes[ix];
        // The cast assumes the filter at ix accepts objects of requiredTypes[ix].
        Predicate<Object> f = (Predicate<Object>) q.typeFilters[ix];
        List<IPyroObject> objs = new ArrayList<>();
        // Without a model there are no candidates, hence no object quantities.
        if (pyMod == null)
            return objs;
        for (IPyroObject o : Hierarchy.flatten(pyMod.getMembers(), type))
            if (f.test(o))
                objs.add(o);
        return objs;
    }

    private static void combine(Quantity q, List<List<IPyroObject>> choices, IPyroObject[] args, int ix,
        List<IQuantity> out)
    {
        if (ix == args.length)
        {
            // args is reused and overwritten by later branches, so each quantity gets its own
            // copy.
            out.add(args.length == 0 ? q.create() : q.create(args.clone()));
            return;
        }
        for (IPyroObject o : choices.get(ix))
        {
            args[ix] = o;
            combine(q, choices, args, ix + 1, out);
        }
    }
}
