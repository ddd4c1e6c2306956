package eltabex.domain;

import java.util.List;

import eltabex.Intl;

/** The model's meshes and mesh refinement zones, possibly in nested groups. */
public class GridList extends Composite<IGridObj> {
    static final long serialVersionUID = 1L;

    public GridList() {
        // The default name is localized.
        this(Intl.intl("Meshes"));
    }

    public GridList(String name) {
        super(name, IGridObj.class);
    }

    @Override
    public GridList newGroup(String name) {
        return new GridList(name);
    }

    /** @return the meshes and refinement zones (at any depth) with the given name. */
    public List<IGridObj> getAll(String name) {
        // Matching is exact and case-sensitive; name must not be null, since equals is called on
        // it.
        return flatten(IGridObj.class, g -> name.equals(g.getName()));
    }
}
