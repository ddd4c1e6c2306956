/*
 * Builds the rotate form on top of the shared transform dialog and turns it into a rotation
 * transformer that the base class previews, validates and applies. The form has an X, Y or Z axis
 * choice, an angle and a base point. On construction it reads the selection's degree of freedom
 * and gives each axis one rule: free, limited to quarter turns, or blocked. Buttons for blocked
 * axes are disabled. Each axis click refreshes the controls. The base field along the chosen axis
 * is disabled, and the angle comes either from a free text field or from a list of multiples of 90
 * degrees. Which of those two widgets is visible is the shared state that decides where
 * getRotateAngle reads the angle.
 */
package eltabex.gui.geom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Objects;
import java.util.function.IntFunction;

import javax.swing.ButtonGroup;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class RotateDialog extends TransformDialog {
	private static final long serialVersionUID = -5714521430471622522L;
	/**
	 * Base point coordinates that carry their own units. The one that matches the selected axis is
	 * disabled by updateControls.
	 */
	private final ValueField<UnitDouble> d_bx;
    private final ValueField<UnitDouble> d_by;
    private final ValueField<UnitDouble> d_bz;
    /**
     * The button group keeps one axis selected, starting with Z. getRotateAxis falls back to Z
     * whenever neither X nor Y is selected.
     */
    private final guiRadioButton d_ax;
    private final guiRadioButton d_ay;
    private final guiRadioButton d_az;
    /**
     * Holds the fixed choices from -270 to 270 degrees in steps of 90. It replaces d_angle when
     * the selected axis only allows aligned rotation.
     */
    private final guiComboBox<UnitDouble> d_angleCB;
    private final ValueField<UnitDouble> d_angle;
    
    private static final String ROTATE = Intl.intl("Rotate");
    
    /**
     * FREE allows any angle, ALIGNED allows only the listed quarter turns, and NONE makes the axis
     * button unavailable.
     */
    private enum RotType
    {
    	FREE, ALIGNED, NONE;
    };
    /**
     * Assigned in updateSelection before the first updateControls call, which reads them to pick
     * the angle widget.
     */
    private RotType d_allowedRotX;
    private RotType d_allowedRotY;
    private RotType d_allowedRotZ; 
    
    public RotateDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
        // Asks the base class for both the copy count field and the Preview button.
        super(Intl.intl(ROTATE), mediator, objs, true, true);
        // Reruns updateControls on each axis click, so the angle widget and the disabled base
        // field follow the chosen axis.
        ActionListener ctrlUpdateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateControls();
            }
        };
        d_ax = new guiRadioButton("X");
        d_ay = new guiRadioButton("Y");
        d_az = new guiRadioButton("Z", true);
        d_ax.addActionListener(ctrlUpdateListener);
        d_ay.addActionListener(ctrlUpdateListener);
        d_az.addActionListener(ctrlUpdateListener);
        ButtonGroup axisGroup = new ButtonGroup();
        axisGroup.add(d_ax);
        axisGroup.add(d_ay);
        axisGroup.add(d_az);
        
        Unit deg = NonSI.DEGREE_ANGLE;
        UnitDouble[] d_90Angles = {
        	new UnitDouble(-270, deg),
        	new UnitDouble(-180, deg),
        	new UnitDouble(-90, deg),
        	new UnitDouble(0, deg),
        	new UnitDouble(90, deg),
        	new UnitDouble(180, deg),
        	new UnitDouble(270, deg)
        };
        d_angleCB = new guiComboBox<UnitDouble>(d_90Angles);
        d_angleCB.setVisible(false); // despite this, d_angle is not necessarily visible
        d_angle = ValueFields.udFld(new UnitDouble(
        		0, UnitSystem.getSource(29).getUnit()),
        		UnitSystem.getSource(29));
        // Gives both angle widgets the same preferred size, so swapping their visibility leaves
        // the row the same width.
        d_angle.setPreferredSize(d_angleCB.getPreferredSize());
        d_bx = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        d_by = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        d_bz = ValueFields.udFld(0, SI.METER, UnitSystem.getSource(0));
        final int numCols = 10;
        d_bx.setColumns(numCols);
        d_by.setColumns(numCols);
        d_bz.setColumns(numCols);
        d_angle.setColumns(numCols);

        guiPanel rotPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
        guiPanel axisPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
        axisPanel.add(new guiLabel(Intl.intl("Axis:")), "width 40::");
        axisPanel.add(d_ax, "width 30::");
        axisPanel.add(d_ay, "width 30::");
        axisPanel.add(d_az, "width 30::");
        rotPanel.add(axisPanel, "gapleft 12, wrap");
        guiPanel anglePanel = new guiPanel(new MigLayout("insets 0, gap 6"));
        anglePanel.add(new guiLabel(Intl.intl("Angle:")), "");
        anglePanel.add(d_angle, "");
        anglePanel.add(d_angleCB, "");
        rotPanel.add(anglePanel, "gapleft 12");

        guiPanel basePanel = new guiPanel(new MigLayout("insets 6 0 0 0"));
        basePanel.add(new guiLabel(Intl.intl("X:")), "gapleft 10, width 10::");
        basePanel.add(d_bx, "gapleft 1, wrap");
        basePanel.add(new guiLabel(Intl.intl("Y:")), "gapleft 10, width 10::");
        basePanel.add(d_by, "gapleft 1, wrap");
        basePanel.add(new guiLabel(Intl.intl("Z:")), "gapleft 10, width 10::");
        basePanel.add(d_bz, "gapleft 1, wrap");
        basePanel.add(getCenterForBaseButton(), "growx, skip");

        guiPanel dlgPane = getDialogPane();
        dlgPane.setLayout(new MigLayout("insets 5"));
        dlgPane.add(getModePanel(), "span");
        dlgPane.add(new TitleSeparator(Intl.intl("Rotation")), "growx, span");
        dlgPane.add(rotPanel, "growx, span");
        dlgPane.add(new TitleSeparator(Intl.intl("Base Point")), "growx, span");
        dlgPane.add(basePanel, "growx, span");
        // updateSelection must run before super.init so the rotation rules are set and the right
        // angle widget is shown. init then fills the base fields with the selection's center
        // through setBase.
        updateSelection(objs);
        super.init();
    }

    @Override
    protected String getTransformTypeName() {
       return ROTATE; 
    }
    
    private UnitPoint3D getBasePoint() {
        return new UnitPoint3D(d_bx.getValue(), d_by.getValue(), d_bz.getValue());
    }
    
    private UnitDouble getRotateAngle() {
        // Takes the angle from whichever widget is shown, so it stays correct only while
        // updateControls keeps exactly one of the two visible.
        if(d_angle.isVisible()) return d_angle.getValue(); 
        
        return d_angleCB.getSelectedItem(); 
    }

    private Vector3d getRotateAxis() {
        if(d_ax.isSelected()) return GeomConstants.VEC3D_XPOS;
        if(d_ay.isSelected()) return GeomConstants.VEC3D_YPOS;
        return GeomConstants.VEC3D_ZPOS;
    }

    private void updateSelection(Collection<? extends IPyroObject> selObjects) {
        // Decide which values are allowed for rotations about the x, y and z axes
    	IDOF dof = getDOF();
    	// The chained assignment first marks all three axes FREE, and the branches below narrow
    	// them. For wall geometry X and Y become NONE while Z stays FREE, so only the Z button
    	// stays enabled.
    	d_allowedRotZ = 
    	d_allowedRotY = 
    	d_allowedRotX = RotType.FREE;
    	if (dof == IDOF.ALIGNED ){ // geometry axes align with the global axes
    		d_allowedRotZ = 
    		d_allowedRotY = 
    		d_allowedRotX = RotType.ALIGNED;
    	} else if (dof == WallGeom.DOF) {
            // do not allow rotation of base geometry about x and y axes
            d_allowedRotX =
            d_allowedRotY = RotType.NONE;
        } else if (dof == IDOF.NONE) {
        	d_allowedRotZ = 
        	d_allowedRotY = 
        	d_allowedRotX = RotType.NONE;
        }
        
        // reactivate all radio buttons
        d_ax.setEnabled(true);
        // Every button is re-enabled before the blocked ones are disabled, so the result depends
        // only on the current rules.
        d_ay.setEnabled(true);
        d_az.setEnabled(true);

        // disable motion directions which are not allowed.
        if (d_allowedRotX == RotType.NONE) d_ax.setEnabled(false);
        if (d_allowedRotY == RotType.NONE) d_ay.setEnabled(false);
        if (d_allowedRotZ == RotType.NONE) d_az.setEnabled(false);

        updateControls();
    }

    private void updateControls() {
        updateControls(d_ax, d_bx, d_allowedRotX);
        updateControls(d_ay, d_by, d_allowedRotY);
        updateControls(d_az, d_bz, d_allowedRotZ);
    }

    private void updateControls(guiRadioButton btn, ValueField<UnitDouble> baseFld, RotType freedom) {
    	// Handles one axis. Its base field is enabled unless its button is selected, and only the
    	// selected axis's rule can swap the angle widget.
    	if (!btn.isSelected()){
            // features corresponding to unselected buttons are always available
            baseFld.setEnabled(true);
            return;
        }
        // The base coordinate along the chosen rotation axis cannot be edited while that axis is
        // selected.
        baseFld.setEnabled(false);
        if (freedom == RotType.ALIGNED) {
        	// User has chosen an axis which is "aligned", such as the global x, y, or z axes.
        	// Need to prevent free input of the angle by the user and only present specific angles
        	// which are "allowed".
            if (!d_angleCB.isVisible()){
            	UnitDouble angle = getRotateAngle();
                // contrive to show an angle which is allowed
            	angle = theUtil.roundAngle(angle, new UnitDouble(90, NonSI.DEGREE_ANGLE), NonSI.DEGREE_ANGLE);
                d_angleCB.setSelectedItem(angle);
                // The text field is hidden only after its value has been read above, because
                // getRotateAngle picks its source by visibility.
                d_angle.setVisible(false);
                d_angleCB.setVisible(true);
            }
        } else {
        	assert (freedom == RotType.FREE);
            if (!d_angle.isVisible()){
                // show the "free angle" textbox. 
                d_angle.setValue(d_angleCB.getSelectedItem().getValue(NonSI.DEGREE_ANGLE));
                d_angleCB.setVisible(false);
                d_angle.setVisible(true);
            }
        }
    }
    
    @Override
    protected void setBase(UnitPoint3D base)
    {
        // The base fields hold unit values, so the point's unit components are stored without
        // conversion.
        d_bx.setValue(base.xu());
        d_by.setValue(base.yu());
        d_bz.setValue(base.zu());
    }

    @Override
    protected IntFunction<ITransform> getIterationTransformer()
    {
    	// Builds a new transformer from the current field values on every call. The base class
    	// calls this during validation and again when applying.
    	return TransformTask.rotate(getBasePoint(), getRotateAxis(), getRotateAngle());
    }

}
