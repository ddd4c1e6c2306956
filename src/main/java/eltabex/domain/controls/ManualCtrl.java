package eltabex.domain.controls;

import java.util.List;

import eltabex.Intl;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

/**
 * A control the user typed as FDS records: the text is written verbatim and the control's name is
 * the ID of the CTRL (or TIME DEVC) record that drives the bridge. It has no model inputs.
 */
public class ManualCtrl extends AControl
{
    private static final long serialVersionUID = 1L;

    private String d_fdsText;
    private IInPin d_inPin;
    private LogicOutPin d_outPin;

    public ManualCtrl(String fdsText, String name)
    {
        super(name);
        // Null text is stored as empty, so d_fdsText is never null. equals, hashCode and
        // isComplete rely on that.
        d_fdsText = fdsText == null ? "" : fdsText;
        // The input allows 0 connections, matching that the control has no model inputs.
        d_inPin = new LogicOps.MultiLogicInPin(this, 0);
        d_outPin = new LogicOutPin(this);
    }

    @Override
    protected String getDefaultName() { return Intl.intl("manual"); }

    /** @return the FDS records as the user entered them */
    public String getFDSText() { return d_fdsText; }

    public void setFDSText(String text)
    {
        d_fdsText = text == null ? "" : text;
        changedEvt();
    }

    @Override
    public IInPin getInputPin() { return d_inPin; }

    @Override
    public List<? extends IOutPin> getOutputPins() { return List.of(d_outPin); }

    /** The records stand on their own, so the control is complete without model inputs. */
    @Override
    public boolean isComplete() { return !d_fdsText.isBlank(); }

    @Override
    public Object clone()
    {
        // The pins are cloned against the new control so the copy does not share the original's
        // connections.
        ManualCtrl clone = (ManualCtrl) super.clone();
        clone.d_inPin = d_inPin.clone(clone);
        clone.d_outPin = d_outPin.clone(clone);
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The text comparison is exact, so any whitespace difference makes two manual controls
        // unequal.
        return super.equals(obj) && obj instanceof ManualCtrl m && d_fdsText.equals(m.d_fdsText);
    }

    @Override
    public int hashCode() { return super.hashCode() ^ d_fdsText.hashCode(); }

    @Override
    public boolean isEquiv(Object obj) { return equals(obj); }
}
