/*
 * Dialog base for naming a new record of one type. The name field opens with a name generated from
 * the given default that is not yet used by that type, and is preselected so typing replaces it.
 * Validation trims the entry, then rejects it if it is empty or already registered for the type,
 * before passing on to the base checks. The domain must not be null, because the constructor reads
 * its names.
 */
package eltabex.gui.devices;

import java.awt.Window;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/** Asks the name of a new model (a PROP record) of one type; the name must be new among that type's names. */
abstract class ANewModelDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final PyroMod d_domain;
    private final Class<?> d_type;
    private final guiTextField d_nameFld;

    protected ANewModelDlg(PyroMod domain, Class<?> type, String title, String defName)
    {
        super(owner(), title);
        d_domain = domain;
        d_type = type;
        d_nameFld = new guiTextField(domain.getNames(type).generateValidName(defName));
        guiPanel pnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(pnl);
        gb.addRow(Intl.intl("Name:"), d_nameFld, 0, 1.0);
        gb.finalizeRows();
        getDialogPane().add(pnl);
        d_nameFld.selectAll();
    }

    private static Window owner()
    {
        // The dialog has no owner when no application or frame is available.
        return EltaBex.getAppOpt().map(app -> (Window) app.getActiveFrame()).orElse(null);
    }

    protected String getEnteredName()
    {
        return d_nameFld.getText().trim();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        String name = getEnteredName();
        if (name.isEmpty())
            return invalidateFld(showWarn, allowModify, d_nameFld, Intl.intl("Please enter a name."));
        // The name is checked in trimmed form, so a name that differs only by surrounding spaces
        // still counts as taken.
        if (d_domain.getNames(d_type).isRegistered(name))
            return invalidateFld(showWarn, allowModify, d_nameFld,
                String.format(Intl.intl("The name %s is already used.\nPlease enter another name."), name));
        return super.validateData(showWarn, allowModify);
    }
}
