/*
 * Shows the sprinkler link models found under the given SprinklerLinkModelMgr through
 * PyroComboBox; the two-argument constructor adds no "no model" row, so null is never a listed
 * choice.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;

/** Chooses a sprinkler link model. */
public class SprinklerLinkModelComboBox extends PyroComboBox<SprinklerLinkModel>
{
    private static final long serialVersionUID = 1L;

    public SprinklerLinkModelComboBox(SprinklerLinkModelMgr models)
    {
        super(models, SprinklerLinkModel.class);
    }
}
