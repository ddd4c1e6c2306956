package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;

/** Chooses a heat detector link model. */
public class HeatLinkModelComboBox extends PyroComboBox<HeatLinkModel>
{
    private static final long serialVersionUID = 1L;

    /** @param nullName the text of the "no model" row, or null for no such row */
    public HeatLinkModelComboBox(HeatLinkModelMgr models, String nullName)
    {
        // With a null name, selecting null leaves nothing selected instead of picking a row.
        super(models, nullName, HeatLinkModel.class);
    }
}
