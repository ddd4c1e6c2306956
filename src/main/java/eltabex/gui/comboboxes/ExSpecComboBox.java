package eltabex.gui.comboboxes;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/** Chooses a species of the model. */
public class ExSpecComboBox extends PyroComboBox<ExSpec>
{
    private static final long serialVersionUID = 1L;

    public ExSpecComboBox(ExSpecList species)
    {
        this(species, null, null);
    }

    /**
     * @param sel the species selected first (null: the "no species" row, if any)
     * @param nullName the text of the "no species" row, or null for no such row
     */
    public ExSpecComboBox(ExSpecList species, ExSpec sel, String nullName)
    {
        super(species, nullName, ExSpec.class);
        setSelectedItem(sel);
        // Clears the flag set by the first selection, so the box starts unmodified.
        setModified(false);
    }
}
