package eltabex.gui;

import java.awt.Window;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.NameGenerator;

/**
 * Asks for the name of a new object of a manager, suggesting a free name of the type; the name
 * must not be blank nor already used by an object of the type.
 */
public class NewDlg<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final NameGenerator d_names;
    private final String d_typeName;
    private final guiTextField d_nameFld = new guiTextField();

    public NewDlg(Composite<? super T> mgr, Class<T> type, String typeName) {
        super(owner(), String.format(Intl.intl("New %s"), typeName), OK | CANCEL);
        // A manager outside any model checks its names against the application's mediator.
        PyroMod domain = mgr.getDomain() != null ? mgr.getDomain() : EltaBex.getApp().getMediator();
        d_names = domain.getNames(type);
        d_typeName = typeName;
        d_nameFld.setText(d_names.generateName());
        d_nameFld.setColumns(24);
        GridBagHelper gbh = new GridBagHelper(getDialogPane());
        gbh.add(new guiLabel(Intl.intl("Name:")), d_nameFld);
        gbh.finalizeRows();
    }

    /** The active window (the manager dialog), else the program's frame. */
    private static Window owner() {
        Window w = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Without an active window or a running application the dialog has no owner.
        return w != null ? w : EltaBex.getAppOpt().map(app -> (Window) app.getActiveFrame()).orElse(null);
    }

    public String getName() {
        return d_nameFld.getText().trim();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // The name is trimmed first, so one of spaces only counts as empty; a blank name is
        // reported before a taken one.
        if (getName().isEmpty())
            return invalidateFld(showWarn, allowModify, d_nameFld,
                    String.format(Intl.intl("Please enter a name for the %s."), d_typeName));
        // Leading or trailing spaces don't make a taken name new: " A " clashes with "A".
        if (d_names.isRegistered(getName()))
            return invalidateFld(showWarn, allowModify, d_nameFld,
                    String.format(Intl.intl("The name \"%s\" is already in use."), getName()));
        return true;
    }
}
