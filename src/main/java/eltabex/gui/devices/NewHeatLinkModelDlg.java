package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;

/** Asks the name of a new heat detector link model. */
public class NewHeatLinkModelDlg extends ANewModelDlg
{
    private static final long serialVersionUID = 1L;

    public NewHeatLinkModelDlg(PyroMod domain)
    {
        // Gives the base dialog the domain, the model class, and this dialog's title and label.
        super(domain, HeatLinkModel.class, Intl.intl("New Heat Detector Model"), Intl.intl("Heat Detector Model"));
    }

    public String getHeatLinkName() { return getEnteredName(); }
}
