/*
 * Holds the settings that heat-activated link models share: a free-text note, activation
 * temperature, response time index, an optional initial temperature and one set of custom FDS
 * properties. Each setter stores its value and raises changedEvt. Subclasses copy these settings
 * through imprintLink inside their own paused-update imprint, and add their own fields to equals.
 * hashCode stays the parent's, so models that are equal still hash alike.
 */
package eltabex.domain.devices.detectors;

import java.util.Objects;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** The settings a heat-activated link shares with the other links: activation temperature and response time index. */
public abstract class ALinkModel extends NamedPyroObject implements IDeviceModel
{
    private static final long serialVersionUID = 1L;

    private String d_fyi = "";
    private UnitDouble d_activationTemp = SIUS.newud(74.0, 1);
    /**
     * Not given a default here: the subclass constructor passes its own default value.
     */
    private UnitDouble d_rti;
    /** Null when the link starts at the ambient temperature. */
    private UnitDouble d_initialTemp;
    private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

    protected ALinkModel(String name, UnitDouble defRti)
    {
        super(name);
        d_rti = defRti;
    }

    public String getFYI() { return d_fyi; }

    public void setFYI(String fyi)
    {
        // Null is stored as an empty string.
        d_fyi = fyi == null ? "" : fyi;
        changedEvt();
    }

    public UnitDouble getActivationTemp() { return d_activationTemp; }

    public void setActivationTemp(UnitDouble t)
    {
        d_activationTemp = t;
        changedEvt();
    }

    /** @return the response time index */
    public UnitDouble getRti() { return d_rti; }

    public void setRti(UnitDouble rti)
    {
        d_rti = rti;
        changedEvt();
    }

    public UnitDouble getInitialTemp() { return d_initialTemp; }

    public void setInitialTemp(UnitDouble t)
    {
        d_initialTemp = t;
        changedEvt();
    }

    @Override
    public CustomFDSProps getCustomFDSProps(String recType) { return d_customProps; }

    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        d_customProps = props;
        changedEvt();
    }

    /** Copies the shared settings of the other link; the caller raises the change event. */
    protected void imprintLink(ALinkModel ref)
    {
        // The fields below are assigned directly rather than through their setters, so no
        // changedEvt fires per field. The single event is left to the caller.
        setName(ref.getName());
        d_fyi = ref.d_fyi;
        d_activationTemp = ref.d_activationTemp;
        d_rti = ref.d_rti;
        d_initialTemp = ref.d_initialTemp;
        d_customProps = ref.d_customProps;
        setForceWrite(ref.isForceWrite());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!super.equals(obj))
            return false;
        ALinkModel m = (ALinkModel) obj;
        // Every shared setting is compared, the custom FDS properties included.
        return Objects.equals(d_fyi, m.d_fyi) && Objects.equals(d_activationTemp, m.d_activationTemp)
            && Objects.equals(d_rti, m.d_rti) && Objects.equals(d_initialTemp, m.d_initialTemp)
            && Objects.equals(d_customProps, m.d_customProps);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
