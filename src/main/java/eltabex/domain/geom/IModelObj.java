package eltabex.domain.geom;

import eltabex.domain.Composite;
import eltabex.domain.IImprintable;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.cad.bim.BIMType;

/**
 * An object of the model (geometry) tree: obstructions, holes, vents, init regions, particle
 * clouds, display-only geometry and HVAC parts. It has a name, a description and geometry, and
 * can be imprinted with the state of a copy of itself (for undo and editing dialogs).
 */
public interface IModelObj extends IPyroGeomSrc, INamed, IImprintable<IModelObj> {
    String getDesc();

    void setDesc(String desc);

    /** @return the building-element type of imported geometry (UNKNOWN if none). */
    default BIMType getBIMType() {
        return BIMType.UNKNOWN;
    }

    /** The description, for dialogs that edit several objects at once. */
    Composite.IObjectProp<IModelObj, String> descProp = new Composite.AObjectProp<IModelObj, String>(IModelObj.class) {
        // Get and set go through getDesc and setDesc, so editing several objects writes the same
        // string to each one.
        @Override
        public Object get(IModelObj obj) {
            return obj.getDesc();
        }

        @Override
        public void set(IModelObj obj, String value) {
            obj.setDesc(value);
        }
    };
}
