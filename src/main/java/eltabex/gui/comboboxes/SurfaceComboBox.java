package eltabex.gui.comboboxes;

import javax.swing.Icon;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;

import thunderheadeng.gui.ColorIcon;

/** Chooses a surface of the model; each row shows the surface's color. */
public class SurfaceComboBox extends PyroComboBox<Surface>
{
    private static final long serialVersionUID = 1L;

    /** @param sel the surface selected first, or null */
    public SurfaceComboBox(SurfaceManager surfaces, Surface sel)
    {
        super(surfaces, Surface.class);
        // Null selects nothing, because there is no "no surface" row.
        setSelectedItem(sel);
        // The first selection does not count as an edit.
        setModified(false);
    }

    @Override
    protected Icon getIcon(Object value)
    {
        if (value instanceof Surface surf && surf.getColor() != null)
            return new ColorIcon(surf.getColor(), 12, 12, ColorIcon.BORDER);
        return null;
    }
}
