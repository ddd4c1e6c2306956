package eltabex.gui.surf;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.NewTypeDlg;

import thunderheadeng.gui.guiComboBox;

/**
 * Model > Edit Surfaces: the model's surfaces (FDS SURF). The predefined surfaces are listed but
 * cannot be changed, renamed or deleted; the stand-in for the default surface is not listed.
 */
public class SurfaceManagerDlg extends BasicManagerDlg<Surface, SurfaceManager>
{
    private static final long serialVersionUID = 1L;

    public SurfaceManagerDlg(Window owner)
    {
        super(owner, Intl.intl("Edit Surfaces"), new SurfaceEditor(), "SURF", "MATL");
    }

    @Override
    protected Collection<? extends Surface> getModelColl(SurfaceManager mgr)
    {
        // Default surfaces are not listed.
        List<Surface> list = new ArrayList<>();
        for (Surface s : mgr.flatten())
            if (!(s instanceof DefaultSurface))
                list.add(s);
        return list;
    }

    /**
     * Predefined and default surfaces cannot be changed, renamed or deleted.
     */
    @Override
    protected boolean isFixed(Surface s) { return s.isPredefined() || s instanceof DefaultSurface; }

    /** Default colours per kind, so new surfaces can be told apart in the model view. */
    static Color defaultColor(SurfKind kind)
    {
        // Kinds without their own colour share the last one.
        return switch (kind) {
            case BURNER -> new Color(255, 51, 0);
            case LAYERED -> new Color(204, 153, 102);
            case SUPPLY -> new Color(0, 153, 255);
            case EXHAUST -> new Color(153, 102, 255);
            default -> new Color(255, 204, 102);
        };
    }

    /** @return a new surface of the kind, with that kind's typical values */
    public static Surface newSurface(String name, SurfKind kind)
    {
        // A null appearance means colour only.
        return new Surface(name, defaultColor(kind), null, kind.newDesc());
    }

    @Override
    protected Surface createNew(SurfaceManager mgr)
    {
        NewSurfaceDlg dlg = new NewSurfaceDlg(this, mgr);
        // Cancelling creates nothing.
        if (dlg.doModal() != OK)
            return null;
        return newSurface(dlg.getSelectedName(), dlg.getSelectedType());
    }

    /** Asks for the kind and name of a new surface. */
    static class NewSurfaceDlg extends NewTypeDlg<Surface, SurfKind>
    {
        private static final long serialVersionUID = 1L;

        NewSurfaceDlg(Window owner, SurfaceManager mgr)
        {
            super(owner, Intl.intl("New Surface"), mgr, Intl.intl("Surface Type:"), new guiComboBox<>(SurfKind.values()));
            pack();
        }

        @Override
        protected String getNameSuggestion(PyroMod domain, SurfKind kind)
        {
            // The suggested name is built from the kind's name in upper case.
            return BasicManagerDlg.suggestName(getManager(), kind.toString().toUpperCase());
        }

        @Override
        protected void validateName(PyroMod domain, SurfKind kind, String name) throws Exception
        {
            // Names are checked trimmed, so a blank name or one that is only spaces is rejected.
            if (name.trim().isEmpty())
                throw new Exception(Intl.intl("A name must be specified."));
            if (isNameUsed(getManager(), name.trim()))
                throw new NameInUseException();
        }
    }
}
