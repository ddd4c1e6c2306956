package eltabex.gui.matl;

import java.awt.Window;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.gui.surf.BasicManagerDlg;
import eltabex.unitsystem.SIUS;

/** Model > Edit Materials: the solid materials (FDS MATL) that layered surfaces are made of. */
public class MatlManagerDlg extends BasicManagerDlg<Material, MaterialManager>
{
    private static final long serialVersionUID = 1L;

    public MatlManagerDlg(Window owner)
    {
        super(owner, Intl.intl("Edit Materials"), new MatlEditor(), "MATL");
    }

    /** @return a material with typical properties of a light solid (FDS needs all three set) */
    public static Material newMaterial(String name)
    {
        // Density, specific heat and conductivity are set explicitly. Emissivity and the
        // absorption coefficient keep the values the Material constructor gives them.
        Material m = new Material(name);
        m.setDensity(SIUS.newud(1000, MatlEditor.DENSITY));
        m.setSpecificHeat(SIUS.newud(1, MatlEditor.SPECIFIC_HEAT));
        m.setConductivity(SIUS.newud(0.1, MatlEditor.CONDUCTIVITY));
        return m;
    }

    @Override
    protected Material createNew(MaterialManager mgr)
    {
        String name = askName(suggestName(mgr, Intl.intl("Material")));
        // A null name, meaning the name dialog was dismissed, yields no material.
        return name == null ? null : newMaterial(name);
    }
}
