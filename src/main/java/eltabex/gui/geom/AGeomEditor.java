/*
 * Gives geometry editors a common load, save and check cycle over a row of length fields.
 * Subclasses supply the fields and a property object that turns a geometry into numbers and back.
 * load fills each field with the value every object shares, or leaves it blank. save passes the
 * non-blank fields to GeomGuiUtil to write into each object. validateData lays the entries over
 * each object's own numbers before checkData judges them. Values pass between fields and geometry
 * in Geometry.LU throughout.
 */
package eltabex.gui.geom;

import java.util.Collection;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Base of the geometry editors that show a geometry as a row of length fields: the fields are
 * loaded from the values the objects share (blank where they differ) and each non-blank field is
 * written back to every object.
 */
abstract class AGeomEditor<T extends IGeom> extends guiPanel implements IGeomEditor<T> {
    private static final long serialVersionUID = 1L;

    private boolean d_allowNull;

    /** @return the fields, in the order of the geometry property's numbers */
    protected abstract ValueField<UnitDouble>[] getFields();

    protected abstract GeomGuiUtil.AGeomProp<? extends IGeom> getProp();

    /** @return an error message if the numbers (in model length units) make no valid geometry, else null */
    protected String checkData(double[] data) {
        return null;
    }

    public void allowNullValues(boolean allow) {
        d_allowNull = allow;
        for (ValueField<UnitDouble> f : getFields())
            f.setNullAllowed(allow);
    }

    public boolean isNullAllowed() {
        return d_allowNull;
    }

    @Override
    public guiPanel getPanel() {
        return this;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (ValueField<UnitDouble> f : getFields())
            f.setEnabled(enabled);
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> objs) {
        // With several objects, fields whose values differ must be able to stay blank, so blanks
        // are allowed; nothing here turns that off again on a later single-object load.
        if (objs.size() > 1)
            allowNullValues(true);
        UnitDouble[] vals = GeomGuiUtil.getDataVals(objs, getProp(), getFields().length, Geometry.LU);
        loadValues(vals);
    }

    protected void loadValues(UnitDouble[] vals) {
        ValueField<UnitDouble>[] flds = getFields();
        // vals must hold at least as many entries as there are fields.
        for (int i = 0; i < flds.length; i++)
            flds[i].setValue(vals[i]);
        valuesLoaded();
    }

    /** Called after the fields were loaded. */
    protected void valuesLoaded() {
    }

    protected UnitDouble[] values() {
        ValueField<UnitDouble>[] flds = getFields();
        UnitDouble[] vals = new UnitDouble[flds.length];
        for (int i = 0; i < flds.length; i++)
            vals[i] = flds[i].isEmpty() ? null : flds[i].getValue();
        return vals;
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> objs) {
        GeomGuiUtil.setDataVals(objs, getProp(), Geometry.LU, values());
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public boolean validateData(Collection<? extends IPyroGeomSrc> objs, boolean showWarn, boolean allowModify) {
        // The panel-level check runs first; a failure there stops before any geometry is checked.
        if (!validateData(showWarn, allowModify))
            return false;
        UnitDouble[] vals = values();
        GeomGuiUtil.AGeomProp prop = getProp();
        for (IPyroGeomSrc o : objs) {
            // Cloned so that check, which writes into the array, does not alter what saveData
            // returned.
            double[] d = prop.saveData(GeomGuiUtil.getGeom(o)).clone();
            // Each object is checked with its own values under the blanks. For example, with max u
            // entered as 3 and min u blank, a rectangle whose min u is 2 passes and one whose min
            // u is 4 fails.
            if (!check(d, vals, showWarn))
                return false;
        }
        // With no objects, the entries alone must form a geometry; if any is blank there is
        // nothing to check and the data passes.
        if (objs.isEmpty()) {
            double[] d = new double[vals.length];
            for (int i = 0; i < d.length; i++) {
                if (vals[i] == null)
                    return true;
                d[i] = vals[i].getValue(Geometry.LU);
            }
            return check(d, vals, showWarn);
        }
        return true;
    }

    private boolean check(double[] d, UnitDouble[] vals, boolean showWarn) {
        // Stops at the shorter array, so property numbers beyond the fields keep the object's
        // value.
        for (int i = 0; i < vals.length && i < d.length; i++)
            if (vals[i] != null)
                d[i] = vals[i].getValue(Geometry.LU);
        String msg = checkData(d);
        if (msg != null && showWarn)
            thunderheadeng.gui.guiDialog.showInvalidEntryMessage(this, msg);
        return msg == null;
    }

    @Override
    public int getNumFaces() {
        return 0;
    }

    @Override
    public String[] getFaceNames() {
        return new String[0];
    }

    @Override
    public int[] getFaceOrder(IGeomNode geom) {
        return new int[0];
    }
}
