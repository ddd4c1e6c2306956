package eltabex.domain.hvac;

import eltabex.PyroMod;

/** An HVAC object with a place in the model geometry (nodes and ducts). */
public abstract class AHvacGeomComponent extends HvacComponent implements IHvacGeomComp
{
    private static final long serialVersionUID = 1L;

    private boolean d_visible = true;

    protected AHvacGeomComponent(String name)
    {
        super(name);
    }

    @Override
    public boolean isVisible() { return d_visible; }

    @Override
    public void setVisible(boolean visible)
    {
        // An unchanged value raises no event. A change raises the visibility event, not the
        // generic change event.
        if (d_visible == visible)
            return;
        d_visible = visible;
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    /** Copies the settings of the other object (see {@link HvacComponent#imprint(HvacComponent)}). */
    public void imprint(AHvacGeomComponent ref)
    {
        // Visibility is set before the base imprint, so the change event raised there already sees
        // it.
        d_visible = ref.d_visible;
        super.imprint((HvacComponent) ref);
    }
}
