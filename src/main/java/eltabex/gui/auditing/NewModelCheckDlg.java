package eltabex.gui.auditing;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.gui.NewTypeDlg;

import thunderheadeng.gui.guiComboBox;

/** Asks for the kind and the name of a new model check. */
public class NewModelCheckDlg extends NewTypeDlg<ModelCheck, String>
{
    private static final long serialVersionUID = 1L;

    /** False while the dialog is being built, when Swing may ask for the component name. */
    private final boolean d_built;

    public NewModelCheckDlg(ModelCheckManagerDlg owner, ModelCheckManager mgr)
    {
        super(owner, Intl.intl("New Model Check"), mgr, Intl.intl("Check Type:"),
            new guiComboBox<>(ModelCheckEditor.SURFACE_CHECK, ModelCheckEditor.RECORD_CHECK));
        // Set only after super returns. While the super constructor runs, d_built is still false
        // and getName falls back to the component's name.
        d_built = true;
    }

    /** @return one of {@link ModelCheckEditor#SURFACE_CHECK} and {@link ModelCheckEditor#RECORD_CHECK} */
    public String getCheckType() { return getSelectedType(); }

    /** @return the name typed for the new check */
    @Override
    public String getName() { return d_built ? getSelectedName() : super.getName(); }

    @Override
    protected String getNameSuggestion(PyroMod domain, String type)
    {
        String base = type + " " + Intl.intl("Check");
        String name = base;
        // Suffixes are tried from 1 upward: "Surface Check", then "Surface Check 1", "Surface
        // Check 2", and so on.
        for (int i = 1; inUse(domain, name); i++)
            name = base + " " + i;
        return name;
    }

    @Override
    protected void validateName(PyroMod domain, String type, String name) throws Exception
    {
        // Empty or whitespace-only names are refused. The use check is made on the trimmed name.
        if (name.isBlank())
            throw new Exception(Intl.intl("A name must be specified."));
        if (inUse(domain, name.trim()))
            throw new NameInUseException();
    }

    private boolean inUse(PyroMod domain, String name)
    {
        // A name is taken if the manager's checks or the model's registered names already have it.
        // With no model, only the manager is asked.
        if (getManager().flatten().stream().anyMatch(c -> c.getName().equals(name)))
            return true;
        return domain != null && domain.getNames(ModelCheck.class).isRegistered(name);
    }
}
