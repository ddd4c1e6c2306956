/*
 * Reports how the model's surfaces are used, matching surfaces by name against a fixed list. find
 * gathers each ISurfObj in the obstruction tree that FDSEnabledFilter accepts and reads the names
 * of the non-null surfaces it uses. In UNUSED mode it then reports each listed name that no such
 * object uses. In the other two modes it reports each object that uses a listed name (USES_LISTED)
 * or an unlisted one (USES_UNLISTED).
 */
package eltabex.domain.auditing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ISurfObj;
import eltabex.io.fds.FDSEnabledFilter;

/**
 * Looks at the surfaces that the model's objects (obstructions, vents) use. The surfaces are kept
 * by name, so that a check taken from a library applies to the surfaces of the same name.
 */
public class SurfaceCheckDesc implements ModelCheck.ICheckDesc
{
    private static final long serialVersionUID = 1L;

    /** What is looked for. */
    public enum Mode
    {
        /** Objects that use any of the listed surfaces. */
        USES_LISTED(Intl.intl("Objects that use a listed surface")),
        /** Objects that use a surface that is not listed. */
        USES_UNLISTED(Intl.intl("Objects that use a surface not listed")),
        /** Listed surfaces that no object uses. */
        UNUSED(Intl.intl("Listed surfaces no object uses"));

        private final String d_label;

        Mode(String label) { d_label = label; }

        @Override
        public String toString() { return d_label; }
    }

    private final Mode d_mode;
    private final Set<String> d_surfaces;

    /** Finds objects that use a listed surface; none listed yet. */
    public SurfaceCheckDesc() { this(Mode.USES_LISTED, Set.of()); }

    public SurfaceCheckDesc(Mode mode, Set<String> surfaceNames)
    {
        d_mode = Objects.requireNonNull(mode);
        // Copies the names into an insertion-ordered set, so findings follow the order the names
        // were given. getSurfaceNames also hands out copies.
        d_surfaces = new LinkedHashSet<>(surfaceNames);
    }

    public Mode getMode() { return d_mode; }

    /** @return the names of the listed surfaces */
    public Set<String> getSurfaceNames() { return new LinkedHashSet<>(d_surfaces); }

    @Override
    public List<ModelCheck.Finding> find(PyroMod pyMod)
    {
        FDSEnabledFilter enabled = new FDSEnabledFilter();
        // Only objects the filter accepts count, so a disabled object neither uses a surface nor
        // produces a finding.
        List<ISurfObj> objs = pyMod.getObstructions().flatten(ISurfObj.class, o -> enabled.test(o));
        List<ModelCheck.Finding> found = new ArrayList<>();
        if (d_mode == Mode.UNUSED)
        {
            Set<String> used = new LinkedHashSet<>();
            for (ISurfObj obj : objs)
                used.addAll(surfaceNames(obj));
            Map<String, Surface> byName = new LinkedHashMap<>();
            // When several surfaces share a name, the first one found is kept, and the finding
            // points at it.
            for (Surface s : pyMod.getSurfaceMgr().flatten())
                byName.putIfAbsent(s.getName(), s);
            for (String name : d_surfaces)
            {
                if (used.contains(name))
                    continue;
                Surface s = byName.get(name);
                // A listed name with no surface in the model still counts as unused and is
                // reported with no objects, e.g. a library check that names a surface this model
                // lacks.
                found.add(s != null
                    ? new ModelCheck.Finding(String.format(Intl.intl("Surface \"%s\" is not used by any object."), name), List.of(s))
                    : new ModelCheck.Finding(String.format(Intl.intl("Surface \"%s\" is not in the model."), name), List.of()));
            }
            return found;
        }
        for (ISurfObj obj : objs)
        {
            Set<String> hits = surfaceNames(obj).stream()
                .filter(n -> d_surfaces.contains(n) == (d_mode == Mode.USES_LISTED))
                .collect(Collectors.toCollection(LinkedHashSet::new));
            if (hits.isEmpty())
                continue;
            // Gives one finding per object that names all its matching surfaces together, e.g.
            // "Wall uses surface INERT, STEEL."
            String text = String.format(d_mode == Mode.USES_LISTED ? Intl.intl("%s uses surface %s.")
                : Intl.intl("%s uses surface %s, which is not allowed."), obj.getName(), String.join(", ", hits));
            found.add(new ModelCheck.Finding(text, List.<IPyroObject>of(obj)));
        }
        return found;
    }

    private static Set<String> surfaceNames(ISurfObj obj)
    {
        Surface[] surfs = obj.getSurfaces();
        // An object with no surface array uses no surfaces. Null entries are skipped, and a
        // repeated surface gives one name.
        if (surfs == null)
            return Set.of();
        return Arrays.stream(surfs).filter(Objects::nonNull).map(Surface::getName)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SurfaceCheckDesc d && d.d_mode == d_mode && d.d_surfaces.equals(d_surfaces);
    }

    @Override
    public int hashCode() { return Objects.hash(d_mode, d_surfaces); }
}
