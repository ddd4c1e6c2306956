/*
 * Lists the model's gas species, with SpeciesEditor as the editing panel and the New, Copy, Rename
 * and Delete buttons of BasicManagerDlg. A new species comes from a small dialog that asks for its
 * kind and name. The suggested name depends on the kind. A name is refused when it is blank,
 * already used in the manager or its name registry, or the name of a predefined species.
 */
package eltabex.gui.species;

import java.awt.Component;
import java.awt.Window;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.gui.NewTypeDlg;
import eltabex.gui.surf.BasicManagerDlg;

import thunderheadeng.gui.guiComboBox;

/** Model > Edit Species: the gas species of the model (FDS SPEC). */
public class SpeciesManagerDlg extends BasicManagerDlg<ExSpec, ExSpecList>
{
    private static final long serialVersionUID = 1L;

    public SpeciesManagerDlg(Window owner)
    {
        super(owner, Intl.intl("Edit Species"), new SpeciesEditor(), "SPEC");
    }

    /** @return a new species of the kind (an ExSpec TYPE_ constant) */
    public static ExSpec newSpecies(String name, int type)
    {
        ExSpec spec = new ExSpec(name, type);
        // Lumped kinds start with an empty component map under the same type, ready for the
        // editor's table; primitive species keep what the constructor set.
        if (type == ExSpec.TYPE_LUMPED_MASS || type == ExSpec.TYPE_LUMPED_VOLUME)
            spec.setComposition(type, new java.util.LinkedHashMap<>());
        return spec;
    }

    @Override
    protected ExSpec createNew(ExSpecList mgr)
    {
        NewSpeciesDlg dlg = new NewSpeciesDlg(this, mgr);
        // Any result other than OK means no species is created and null is returned.
        if (dlg.doModal() != OK)
            return null;
        return newSpecies(dlg.getSelectedName(), dlg.getSelectedType());
    }

    /** Asks for the kind (primitive or lumped) and name of a new species. */
    static class NewSpeciesDlg extends NewTypeDlg<ExSpec, Integer>
    {
        private static final long serialVersionUID = 1L;

        NewSpeciesDlg(Window owner, ExSpecList mgr)
        {
            super(owner, Intl.intl("New Species"), mgr, Intl.intl("Kind:"), typeCombo());
            pack();
        }

        private static guiComboBox<Integer> typeCombo()
        {
            // Only the primitive kind and the two lumped kinds are offered, and the renderer
            // labels each integer through SpeciesEditor.typeName.
            guiComboBox<Integer> cb = new guiComboBox<>(ExSpec.TYPE_PRIMITIVE, ExSpec.TYPE_LUMPED_MASS, ExSpec.TYPE_LUMPED_VOLUME);
            cb.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus)
                {
                    Object text = value instanceof Integer t ? SpeciesEditor.typeName(t) : value;
                    return super.getListCellRendererComponent(list, text, index, sel, focus);
                }
            });
            return cb;
        }

        @Override
        protected String getNameSuggestion(PyroMod domain, Integer type)
        {
            // Primitive species are numbered from Species and both lumped kinds from Lumped
            // Species; for example, the suggestion is Species 2 when Species is taken.
            return BasicManagerDlg.suggestName(getManager(), type == ExSpec.TYPE_PRIMITIVE ? Intl.intl("Species") : Intl.intl("Lumped Species"));
        }

        @Override
        protected void validateName(PyroMod domain, Integer type, String name) throws Exception
        {
            if (name.trim().isEmpty())
                throw new Exception(Intl.intl("A name must be specified."));
            // The trimmed name is checked. Names of predefined species are refused as in use even
            // when the model does not contain them.
            if (BasicManagerDlg.isNameUsed(getManager(), name.trim()) || ExSpecList.isPredefinedSpecies(name.trim()))
                throw new NameInUseException();
        }
    }
}
