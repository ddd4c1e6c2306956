package eltabex.gui.controls;

import java.awt.Window;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.gui.NewTypeDlg;

import thunderheadeng.gui.guiComboBox;

/** Asks for the kind and the name of a new control; the name must not be in use by a control. */
public class NewControlDlg extends NewTypeDlg<ControlBridge, String>
{
    private static final long serialVersionUID = 1L;

    public static final String TYPE_ACTIVATION = Intl.intl("Activation");
    public static final String TYPE_CUSTOM = Intl.intl("Custom (Activation Ramp)");
    public static final String TYPE_MATH = Intl.intl("Math (Sum of Values)");

    private final boolean d_built;

    /** Offers every kind of control. */
    public NewControlDlg(ControlMgr mgr)
    {
        // The first kind listed, Activation, is the one selected.
        this(mgr, TYPE_ACTIVATION, TYPE_CUSTOM, TYPE_MATH);
    }

    /** Offers the given kinds (TYPE_ constants), the first selected. */
    public NewControlDlg(ControlMgr mgr, String... types)
    {
        super(owner(), Intl.intl("New Control"), mgr, Intl.intl("Type:"), new guiComboBox<>(types));
        // Set only after the superclass constructor returns, so a getName call made during
        // construction takes the component-name path.
        d_built = true;
    }

    private static Window owner()
    {
        EltaBex app = EltaBex.getApp();
        // With no application running, the dialog has no owner.
        return app == null ? null : app.getActiveFrame();
    }

    @Override
    protected String getNameSuggestion(PyroMod domain, String type)
    {
        // Without a domain a fixed suggestion is used. Otherwise a name is generated from the
        // registered control names.
        return domain == null ? Intl.intl("Control") : domain.getNames(ControlBridge.class).generateName();
    }

    @Override
    protected void validateName(PyroMod domain, String type, String name) throws Exception
    {
        // The name is compared trimmed, so surrounding spaces never make a taken name distinct.
        // With no domain every name passes.
        if (domain != null && domain.getNames(ControlBridge.class).isRegistered(name.trim()))
            throw new Exception(String.format(Intl.intl("The name \"%s\" is already used by another control."), name.trim()));
    }

    /** @return the kind chosen: one of the TYPE_ constants */
    public String getControlType() { return getSelectedType(); }

    /** @return the name entered for the new control */
    @Override
    public String getName()
    {
        // Swing may ask for the component name while the dialog is being built.
        return d_built ? getSelectedName() : super.getName();
    }
}
