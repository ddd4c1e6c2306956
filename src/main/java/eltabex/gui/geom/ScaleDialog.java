/*
 * Builds the scale form on the shared transform dialog. It has three per-axis scale factors and a
 * base point, which become a scale transformer that the base class previews, validates and
 * applies. The base coordinates are plain numbers. They are read and written in the length unit of
 * the application's unit system, captured at construction, and that unit is shown in the base
 * point heading.
 */
package eltabex.gui.geom;

import java.util.Collection;
import java.util.function.IntFunction;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

public class ScaleDialog extends TransformDialog
{
	private static final long serialVersionUID = 1518400242791892604L;
	private final ValueField<Double> d_bx;
    private final ValueField<Double> d_by;
    private final ValueField<Double> d_bz;
    private final ValueField<Double> d_sx;
    private final ValueField<Double> d_sy;
    private final ValueField<Double> d_sz;
    /**
     * Captured once in the constructor, and every base value is converted to and from it. A unit
     * change made elsewhere while the dialog is open does not reach these fields.
     */
    private final Unit d_lu;

    private static final String SCALE = Intl.intl("Scale");
    
    public ScaleDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
        super(Intl.intl(SCALE), mediator, objs, true, true);

        UnitSystem currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
        d_lu = currentUS.getLengthUnit(); 
        // Limits every factor to a range above zero. The default of 1.0 leaves that axis
        // unchanged.
        DoubleVR scaleRange = DoubleVR.above(0, false);
        d_sx = ValueFields.doubleFld(1.0, scaleRange);
        d_sy = ValueFields.doubleFld(1.0, scaleRange);
        d_sz = ValueFields.doubleFld(1.0, scaleRange);
        // The base coordinates have no range limit. They start at zero until init replaces them
        // with the selection's center.
        d_bx = ValueFields.doubleFld(0.0);
        d_by = ValueFields.doubleFld(0.0);
        d_bz = ValueFields.doubleFld(0.0);
        final int numCols = 6;
        d_sx.setColumns(numCols);
        d_sy.setColumns(numCols);
        d_sz.setColumns(numCols);
        d_bx.setColumns(numCols+4);
        d_by.setColumns(numCols+4);
        d_bz.setColumns(numCols+4);
        
        guiLabel sxLab = new guiLabel("X:");
        guiLabel syLab = new guiLabel("Y:");
        guiLabel szLab = new guiLabel("Z:");
        guiLabel bxLab = new guiLabel("X:");
        guiLabel byLab = new guiLabel("Y:");
        guiLabel bzLab = new guiLabel("Z:");
        
        // layout the scale panel
        guiPanel scalePanel = new guiPanel();
        scalePanel.setLayout(new MigLayout("insets 3 0 3 0"));
        scalePanel.add(sxLab, "gapleft 10, width 10::");
        scalePanel.add(d_sx);
        scalePanel.add(syLab, "width 10::");
        scalePanel.add(d_sy);
        scalePanel.add(szLab, "width 10::");
        scalePanel.add(d_sz);
        
        // layout the base point panel
        guiPanel basePanel = new guiPanel(new MigLayout("insets 3 0 0 0"));
        basePanel.add(bxLab, "gapleft 10, width 10::");
        basePanel.add(d_bx, "gapleft 1, wrap");
        basePanel.add(byLab, "gapleft 10, width 10::");
        basePanel.add(d_by, "gapleft 1, wrap");
        basePanel.add(bzLab, "gapleft 10, width 10::");
        basePanel.add(d_bz, "gapleft 1, wrap");
        basePanel.add(getCenterForBaseButton(), "skip");
        
        // layout the dialog pane
        guiPanel dlgPane = super.getDialogPane();
        dlgPane.setLayout(new MigLayout("insets 5"));
        dlgPane.add(getModePanel(), "span");
        dlgPane.add(new TitleSeparator(Intl.intl("Scale")), "growx, span");
        dlgPane.add(scalePanel, "growx, span");
        // The unit goes in the heading because the base fields are unitless numbers.
        dlgPane.add(new TitleSeparator(Intl.intl("Base Point") + " (" + d_lu + ")"), "growx, span");
        dlgPane.add(basePanel, "growx, span");
        // Runs after every field exists, because init calls the overridden setBase, which writes
        // to d_bx, d_by and d_bz.
        super.init();
    }

    @Override
    protected String getTransformTypeName() {
       return SCALE; 
    }
    
    private UnitPoint3D getBasePoint() {
        // Reattaches d_lu to the plain numbers, so the geometry code receives a point with real
        // units.
        return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue(), d_lu);
    }
    
    private Tuple3d getScale() {
        // Vector3d is only used as a holder for the three factors. For example, (2, 1, 1) scales
        // along X alone.
        return new Vector3d(d_sx.getValue(), d_sy.getValue(), d_sz.getValue());
    }

    @Override
    protected void setBase(UnitPoint3D base)
    {
        // Converts each coordinate into d_lu before display. A center at 1 m appears as 100 when
        // d_lu is centimeters.
        d_bx.setValue(base.x(d_lu));
        d_by.setValue(base.y(d_lu));
        d_bz.setValue(base.z(d_lu));
    }
    
    @Override
    protected IntFunction<ITransform> getIterationTransformer()
    {
    	// Both values are read at call time, so each validation or preview uses whatever the
    	// fields hold then.
    	UnitPoint3D basePoint = getBasePoint();
    	Tuple3d scale = getScale();
    	return TransformTask.scale(basePoint, scale);
    }
    
}
