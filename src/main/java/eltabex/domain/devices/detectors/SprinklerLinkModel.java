package eltabex.domain.devices.detectors;

import java.util.Objects;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.IImprintable;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.IDeviceModel;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/** A sprinkler link (FDS PROP for SPRINKLER LINK TEMPERATURE devices): activation temperature, response time index and conduction factor. */
public class SprinklerLinkModel extends NamedPyroObject implements IDeviceModel, IImprintable<SprinklerLinkModel>
{
    private static final long serialVersionUID = 1L;

    private String d_fyi = "";
    private UnitDouble d_activationTemp = SIUS.newud(74.0, 1);
    private UnitDouble d_rti = SIUS.newud(100.0, 3);
    /** Null when the link starts at the ambient temperature. */
    private UnitDouble d_initialTemp;
    private UnitDouble d_cFactor = SIUS.newud(0.0, 60);
    private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

    public SprinklerLinkModel(String name)
    {
        super(name);
    }

    public String getFYI() { return d_fyi; }

    public void setFYI(String fyi)
    {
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

    /** @return the conduction factor (C-factor) */
    public UnitDouble getCFactor() { return d_cFactor; }

    public void setCFactor(UnitDouble c)
    {
        d_cFactor = c;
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

    @Override
    public SprinklerLinkModel getRestoreObject() { return IImprintable.imprintOn(new SprinklerLinkModel(getName()), this); }

    @Override
    public void imprint(SprinklerLinkModel ref)
    {
        pauseUpdates();
        setName(ref.getName());
        d_fyi = ref.d_fyi;
        d_activationTemp = ref.d_activationTemp;
        d_rti = ref.d_rti;
        d_initialTemp = ref.d_initialTemp;
        d_cFactor = ref.d_cFactor;
        d_customProps = ref.d_customProps;
        setForceWrite(ref.isForceWrite());
        changedEvt();
        resumeUpdates();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!super.equals(obj))
            return false;
        SprinklerLinkModel m = (SprinklerLinkModel) obj;
        return Objects.equals(d_fyi, m.d_fyi) && Objects.equals(d_activationTemp, m.d_activationTemp)
            && Objects.equals(d_rti, m.d_rti) && Objects.equals(d_initialTemp, m.d_initialTemp)
            && Objects.equals(d_cFactor, m.d_cFactor)
            && Objects.equals(d_customProps, m.d_customProps);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
