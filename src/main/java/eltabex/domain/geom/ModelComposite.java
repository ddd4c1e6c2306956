package eltabex.domain.geom;

import eltabex.domain.Composite;

/** A group of the model (geometry) tree, holding model objects and further groups. */
public class ModelComposite extends Composite<IModelObj> {
    static final long serialVersionUID = 1L;

    public ModelComposite(String name) {
        super(name, IModelObj.class);
    }

    @Override
    public ModelComposite newGroup(String name) {
        return new ModelComposite(name);
    }
}
