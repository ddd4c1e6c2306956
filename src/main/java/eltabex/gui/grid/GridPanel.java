package eltabex.gui.grid;

import java.beans.PropertyChangeListener;

import org.jscience.physics.units.Unit;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Edits a mesh: its bounds (min and max X, Y, Z) and its divisions, through one of two division
 * methods (uniform cell counts, or non-uniform runs of cells).
 */
public class GridPanel extends CreateGridPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Tolerance for the min-less-than-max check of the bounds.
     */
    private static final double TOL = 1e-6;

    private final ValueField<UnitDouble>[] d_min, d_max;
    private final GridCreator[] d_creators;
    private int d_method;
    private Grid d_current;

    /**
     * @param defaultMethod division method shown first (0 uniform, 1 non-uniform)
     * @param boundsLayout 1 lays the bounds out as a row of minimums over a row of maximums; 0 as
     *        one row (min, max) per axis
     */
    @SuppressWarnings("unchecked")
    public GridPanel(int defaultMethod, int boundsLayout) {
        d_min = new ValueField[3];
        d_max = new ValueField[3];
        for (int a = 0; a < 3; a++) {
            d_min[a] = ValueFields.udFld(UnitSystem.getSource(0));
            d_max[a] = ValueFields.udFld(UnitSystem.getSource(0));
        }
        guiPanel header = new guiPanel(new MigLayout("insets 0, gapx 12, gapy 6"));
        header.add(new guiLabel(Intl.intl("Mesh Boundary:")), "span, wrap 12");
        String[] ax = { "X", "Y", "Z" };
        if (boundsLayout == 1) {
            for (int a = 0; a < 3; a++) {
                header.add(new guiLabel(String.format(Intl.intl("Min %s:"), ax[a])));
                header.add(d_min[a], a == 2 ? "wrap" : "");
            }
            for (int a = 0; a < 3; a++) {
                header.add(new guiLabel(String.format(Intl.intl("Max %s:"), ax[a])));
                header.add(d_max[a], a == 2 ? "wrap" : "");
            }
        } else {
            for (int a = 0; a < 3; a++) {
                header.add(new guiLabel(String.format(Intl.intl("Min %s:"), ax[a])));
                header.add(d_min[a]);
                header.add(new guiLabel(String.format(Intl.intl("Max %s:"), ax[a])));
                header.add(d_max[a], "wrap");
            }
        }
        // Bounds get values before the creators, which are handed this panel, exist.
        setDefaultBounds();

        d_creators = new GridCreator[2];
        d_creators[0] = new RegularGridCreator(this);
        d_creators[1] = new MeshmakerGridCreatorFDS(this);
        // Clamps to a valid index. For example, -3 gives 0 and 5 gives 1.
        d_method = Math.max(0, Math.min(d_creators.length - 1, defaultMethod));

        guiPanel[] panels = new guiPanel[d_creators.length];
        String[] names = new String[d_creators.length];
        for (int i = 0; i < d_creators.length; i++) {
            panels[i] = d_creators[i].getPanel();
            names[i] = d_creators[i].getPanelName();
        }
        // Read before setPanels, so the requested method is still selected if a selection change
        // during setPanels reaches updatePanelValues and rewrites d_method.
        int method = d_method;
        setPanels(panels, header, names);
        setSelection(method);
    }

    private void setDefaultBounds() {
        Unit u = UnitSystem.getSource(0).getUnit();
        // The default mesh runs from the origin to 10 x 10 x 3 in the shown length unit.
        double[] max = { 10, 10, 3 };
        for (int a = 0; a < 3; a++) {
            d_min[a].setValue(new UnitDouble(0.0, u));
            d_max[a].setValue(new UnitDouble(max[a], u));
        }
    }

    /** Switching the method carries the divisions over: the new method loads the current mesh. */
    @Override
    protected void updatePanelValues(int selection) {
        // d_creators is null if this runs before the constructor assigns it. Re-selecting the
        // current method, or having no selection, carries nothing over.
        if (d_creators == null || selection < 0 || selection == d_method)
            return;
        // Must run before d_method changes, so that valid entries are built by the method being
        // left. Otherwise the last loaded mesh is used, and null gives defaults.
        Grid g = validateData(false, false) ? getGrid() : d_current;
        d_method = selection;
        // Only the new method is loaded. The old one keeps its entries.
        d_creators[selection].setValues(g);
    }

    /** Loads the bounds and divisions of g (defaults for null) and picks the method that fits. */
    public void setValues(Grid g) {
        // Kept for its name and tags, and as the fallback when switching with invalid entries.
        d_current = g;
        if (g != null) {
            UnitPoint3D mn = g.getMinPoint(), mx = g.getMaxPoint();
            d_min[0].setValue(mn.xu());
            d_min[1].setValue(mn.yu());
            d_min[2].setValue(mn.zu());
            d_max[0].setValue(mx.xu());
            d_max[1].setValue(mx.yu());
            d_max[2].setValue(mx.zu());
        } else {
            setDefaultBounds();
        }
        // Every method gets the mesh, so switching later shows the same divisions.
        for (GridCreator c : d_creators)
            c.setValues(g);
        int method = g == null || RegularGridCreator.isGridRegular(g) ? 0 : 1;
        // Set before setSelection, so updatePanelValues sees no change and does not overwrite the
        // values just loaded.
        d_method = method;
        setSelection(method);
    }

    /** A new mesh from the entries (name and tags of the loaded mesh); entries must be valid. */
    public Grid getGrid() {
        UnitPoint3D min = new UnitPoint3D(d_min[0].getValue(), d_min[1].getValue(), d_min[2].getValue());
        UnitPoint3D max = new UnitPoint3D(d_max[0].getValue(), d_max[1].getValue(), d_max[2].getValue());
        // Built by the shown method only. The name and tags then come from the loaded mesh.
        Grid g = d_creators[d_method].createGrid(min, max);
        if (d_current != null) {
            g.setName(d_current.getName());
            g.setTags(d_current.getTags());
        }
        return g;
    }

    /** The unit the bounds are shown in. */
    public Unit getUnit() {
        return UnitSystem.getSource(0).getUnit();
    }

    public UnitDouble getMin(int axis) {
        return d_min[axis].getValue();
    }

    public UnitDouble getMax(int axis) {
        return d_max[axis].getValue();
    }

    /** The entered value; throws IllegalStateException while the field does not parse. */
    private static UnitDouble tryGet(ValueField<UnitDouble> fld) {
        // A blank field counts as invalid as well.
        if (!fld.validateData(false, false) || fld.getValue() == null)
            throw new IllegalStateException("invalid entry");
        return fld.getValue();
    }

    public UnitDouble tryGetMinX() { return tryGet(d_min[0]); }
    public UnitDouble tryGetMinY() { return tryGet(d_min[1]); }
    public UnitDouble tryGetMinZ() { return tryGet(d_min[2]); }
    public UnitDouble tryGetMaxX() { return tryGet(d_max[0]); }
    public UnitDouble tryGetMaxY() { return tryGet(d_max[1]); }
    public UnitDouble tryGetMaxZ() { return tryGet(d_max[2]); }

    /** The listener hears every change of a bound. */
    public void addBoundsValueChangeListener(PropertyChangeListener l) {
        for (int a = 0; a < 3; a++) {
            d_min[a].addValueChangeListener(l);
            d_max[a].addValueChangeListener(l);
        }
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Fails while the creators are not yet all built. The array is filled in order, so the
        // last slot is checked.
        if (d_creators == null || d_creators[d_creators.length - 1] == null)
            return false;
        // the bounds and the shown method's fields must parse
        if (!super.validateData(showWarn, allowModify))
            return false;
        String[] ax = { "X", "Y", "Z" };
        for (int a = 0; a < 3; a++) {
            // Equal bounds within TOL are rejected too. For example, Min X 5 with Max X 5 fails.
            if (d_min[a].getValue().ge(d_max[a].getValue(), TOL))
                return PyroGuiUtil.invalidateFld(this, showWarn, allowModify, d_min[a],
                        String.format(Intl.intl("Min %1$s must be less than Max %1$s."), ax[a]));
        }
        // Only the shown method's entries are checked.
        return d_creators[d_method].validateData(showWarn, allowModify);
    }
}
