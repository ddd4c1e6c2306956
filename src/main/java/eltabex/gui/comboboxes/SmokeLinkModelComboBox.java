/*
 * Shows the smoke detector models found under the given SmokeLinkModelMgr, using PyroComboBox's
 * two-argument constructor, so the box has no "no model" row.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;

/** Chooses a smoke detector model. */
public class SmokeLinkModelComboBox extends PyroComboBox<SmokeLinkModel>
{
    private static final long serialVersionUID = 1L;

    public SmokeLinkModelComboBox(SmokeLinkModelMgr models)
    {
        super(models, SmokeLinkModel.class);
    }
}
