/*
 * Asks for the name of a new sprinkler link model through the shared new-model dialog for the
 * given domain, and getSprinklerLinkName returns the name entered.
 */
package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;

/** Asks the name of a new sprinkler link model. */
public class NewSprinklerLinkModelDlg extends ANewModelDlg
{
    private static final long serialVersionUID = 1L;

    public NewSprinklerLinkModelDlg(PyroMod domain)
    {
        super(domain, SprinklerLinkModel.class, Intl.intl("New Sprinkler Link Model"), Intl.intl("Sprinkler Link Model"));
    }

    public String getSprinklerLinkName() { return getEnteredName(); }
}
