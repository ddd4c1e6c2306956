/*
 * Asks for the name of a new spray model through the shared new-model dialog, using the domain of
 * the given manager, and getSprayModelName returns what was entered.
 */
package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;

/** Asks the name of a new spray model. */
public class NewSprayModelDlg extends ANewModelDlg
{
    private static final long serialVersionUID = 1L;

    public NewSprayModelDlg(SprayModelMgr mgr)
    {
        super(mgr.getDomain(), SprayModel.class, Intl.intl("New Spray Model"), Intl.intl("Spray Model"));
    }

    public String getSprayModelName() { return getEnteredName(); }
}
