/*
 * Builds a dialog that edits the drawing-tool settings held in one DrawProps object. It shows an
 * editor only for each property key in the given set. The constructor reads each shown key's
 * current value into its field and stacks the fields as MigLayout rows through addRow.
 * validateData checks the entered name and particle. saveProps writes every shown field back into
 * that same DrawProps, so callers read the result from the object they passed in. Fields for keys
 * that are not shown stay null, so each later access is guarded by propsAffected. Two listeners
 * react to choices while the dialog is open: the device-type combo switches device cards and the
 * orientation/normal rows, and the particle combo refreshes which particle-cloud panels are
 * enabled.
 */
package eltabex.mv.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GridRefinement;
import eltabex.domain.Property;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.QuantityType;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceEditorUtil;
import eltabex.gui.devices.DevicePnl;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.geom.InitEditor;
import eltabex.gui.geom.PartCloudEditor;
import eltabex.mv.tools.DrawProps;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Util;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ToolPropertiesDlg
    extends guiDialog
{
    private static final long serialVersionUID = 5542101197693312041L;
    
    /**
     * These two strings are the only items of the color combo. saveProps compares the selected
     * item to COLOR_FROM_SURF by reference, which works because the combo is built from these same
     * String instances.
     */
    private static final String COLOR_FROM_SURF = Intl.intl("From Surface");
    private static final String COLOR_SPECIFY = Intl.intl("Specify");
    
    //----------------------------------------------------------------------------------------------
    // Fields

    private guiTextField                 d_nameFld;
    
    /**
     * Holds a single coordinate along the axis in d_axis; the row label, not the field, tells the
     * user which axis it is.
     */
    private ValueField<UnitDouble>       d_location;
    private guiLabel                     orientationLab;
    private guiLabel                     xOrienLab;
    private guiLabel                     yOrienLab;
    private guiLabel                     zOrienLab;
    private ValueField<Double>           d_xOrien;
    private ValueField<Double>           d_yOrien;
    private ValueField<Double>           d_zOrien;
    /**
     * Label and sub-panel of the orientation row, kept so the device-type listener can show or
     * hide them together. It is only assigned when both ORIENTATION and DEVC are shown.
     */
    private JComponent[]                 d_orientComponents;
    
    private guiLabel                     normalSolidLab;
    private guiLabel                     xNormalSolidLab;
    private guiLabel                     yNormalSolidLab;
    private guiLabel                     zNormalSolidLab;
    private ValueField<Double>           d_xNormalSolid;
    private ValueField<Double>           d_yNormalSolid;
    private ValueField<Double>           d_zNormalSolid;
    /**
     * Label and sub-panel of the normal-of-solid row. It is assigned under the same conditions as
     * d_orientComponents, and the device-type listener toggles it the opposite way.
     */
    private JComponent[]                 d_normalSolidComponents;
    
    private ValueField<UnitDouble>       d_thick;
    
    private ValueField<UnitDouble> d_height;
    
    private guiCheckBox                  d_cbSpecifySurf;
    private guiCheckBox                  d_cbRemoveTexUV;
    private SurfaceComboBox              d_surfCombo;
    
    private ParticleComboBox             d_partCombo;
    private JButton                      d_editPartButton;

    private guiCheckBox                  d_cbSpecifyColor;
    private guiComboBox<String>          d_cbColorSpec;
    private ColorButton                  d_cbColor;

    /**
     * Unlike the other editors, these two checkboxes are created eagerly, so they are never null.
     * Their defaults (false and true) are replaced by the stored values only when their props are
     * shown.
     */
    private guiCheckBox                  d_cbThicken      = new guiCheckBox(Intl.intl("Thicken"), false);
    private guiCheckBox                  d_cbPermitHoles  = new guiCheckBox(Intl.intl("Permit Holes"), true);

    /**
     * Items are whole device panels rather than types; a custom renderer shows each panel's editor
     * description.
     */
    private guiComboBox<DevicePnl<? extends IDevice>>   d_devcTypeCB;

    private guiComboBox<Geometry.Axis>   d_axisCB;

    private QuantityComboBox             d_sliceQuantityCB;
    
    private guiCheckBox                  d_sliceVectorCB;
    
    private guiCheckBox                  d_sliceCenteredCB;

    private guiRadioButton               d_fixedCellSizeRB;
    private guiRadioButton               d_fixedCellCountRB;
    private ValueField<UnitDouble>       d_cellSizeX;
    private ValueField<UnitDouble>       d_cellSizeY;
    private ValueField<UnitDouble>       d_cellSizeZ;
    private ValueField<Integer>          d_cellCountX;
    private ValueField<Integer>          d_cellCountY;
    private ValueField<Integer>          d_cellCountZ;
    
    private guiComboBox<GridRefinement.RefinementAmount> d_refinementAmountCB;
    
    private PartCloudEditor.DropletCountPanel d_dropCountPanel;
    private PartCloudEditor.InsertionPanel 	d_massDensPanel;
    
    private TitleSeparator d_movementTitle;
    
    private InitEditor d_initEditor;	// for initial conditions
    
    // set of the props present in the dialog (and preloaded)
    private final Set<DrawProps.Prop<?>> d_propTypes;
    /**
     * Shared with the caller: the constructor reads initial values from it, saveProps writes into
     * it, and updatePartCloudFields reads GEOM_SPACE from it.
     */
    private final DrawProps d_props;
    /**
     * The name is stored under a Prop built from this key, not under DrawProps.NAME; NAME only
     * marks whether the name field is shown.
     */
    private final String d_nameKey;
    
    /**
     * Axis index 0, 1 or 2 for X, Y or Z, chosen once at construction; it selects the location
     * label.
     */
    private final int d_axis;
    
    //----------------------------------------------------------------------------------------------
    // Construction
    
    public ToolPropertiesDlg(final JFrame parent, final PyroMod mediator, final Camera cam, String nameKey, String thicknessDesc,
            Predicate<Surface> surfFilter, DrawProps props, Collection<DrawProps.Prop<?>> propTypes)
    {
        // Each section below runs only when its props are in the set. It creates editors seeded
        // from props, then appends them with addRow. row counts the rows added so far, so addRow
        // knows whether to start a new line.
        super(parent, Intl.intl("Tool Properties"), 9);

        d_props = props;
		d_nameKey = nameKey;
        
        // A Set is used as given, not copied, so later changes the caller makes to it are seen
        // here. Any other collection is copied into a HashSet, so containsAll in propsAffected
        // works on a set either way.
        d_propTypes = propTypes instanceof Set ? (Set<DrawProps.Prop<?>>)propTypes : new HashSet<DrawProps.Prop<?>>(propTypes);
        
        // Only an OrthoCamera derives the axis from its view vector; every other camera falls back
        // to 2, which gives the "Z Location:" label.
        d_axis = cam instanceof OrthoCamera ? Util.getClosestAxis(cam.getViewVector()) : 2;
		String locStr;
		switch (d_axis)
		{
			case 0: locStr = Intl.intl("X Location:"); break;
			case 1: locStr = Intl.intl("Y Location:"); break;
			case 2: locStr = Intl.intl("Z Location:"); break;
			// Reached only if the closest-axis lookup returns a value outside 0 to 2. With
			// assertions off, locStr is left null.
			default: assert false; locStr = null; break;
		}
        
        final guiPanel dlgPane = getDialogPane();
        // hidemode 3 makes invisible components take no space and leave no gaps, which the
        // device-type listener relies on when it hides the orientation or normal rows.
        dlgPane.setLayout(new MigLayout("insets 0, gap 6, hidemode 3"));

        
        
        //------------------------------------------------------------------------------------------
        // Name
        
        int row = 0;
        if (propsAffected(DrawProps.NAME))
        {
            // Seeds the field from the value stored under the caller's name key. The later
            // insertion-panel lambda reads this same field.
            d_nameFld = new guiTextField(props.get(new DrawProps.Prop<>(nameKey)));
            // Fixes the preferred width at 150 pixels but keeps the field's own preferred height.
            d_nameFld.setPreferredSize(new Dimension(150, d_nameFld.getPreferredSize().height));

            row = addRow(dlgPane, new guiLabel(Intl.intl("Name:")), row);
            dlgPane.add(d_nameFld, "span, grow");
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Location
        
        if (propsAffected(DrawProps.LOCATION))
        {
            // The field starts from the stored UnitDouble, so it keeps whatever unit that value
            // carries.
            d_location = ValueFields.udFld(props.get(DrawProps.LOCATION), UnitSystem.getSource(0));
            row = addRow(dlgPane, new guiLabel(locStr), row);
            dlgPane.add(d_location);
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Orientation
        
        if(propsAffected(DrawProps.ORIENTATION))
        {
        	// The three orientation fields exist whenever ORIENTATION is shown, but they are only
        	// placed on screen when DEVC is also shown. Without DEVC, saveProps writes back the
        	// unchanged loaded components.
        	Vector3d ori = props.get(DrawProps.ORIENTATION);
        	d_xOrien = ValueFields.doubleFld(ori.x);
        	d_yOrien = ValueFields.doubleFld(ori.y);
        	d_zOrien = ValueFields.doubleFld(ori.z);
        	
            if(propsAffected(DrawProps.DEVC))
            {
            	orientationLab = new guiLabel(Intl.intl("Orientation"));
            	xOrienLab = new guiLabel(Intl.intl("X:"));
            	yOrienLab = new guiLabel(Intl.intl("Y:"));
            	zOrienLab = new guiLabel(Intl.intl("Z:"));

	            row = addRow(dlgPane, orientationLab, row);
				guiPanel orientationPanel = new guiPanel(new MigLayout("hidemode 3, insets 0"));
				// Stores the label and sub-panel so the device-type listener can hide or show the
				// whole row.
				d_orientComponents = new JComponent[] {orientationLab, orientationPanel};
				
				orientationPanel.add(xOrienLab);
				orientationPanel.add(d_xOrien);
				orientationPanel.add(yOrienLab);
				orientationPanel.add(d_yOrien);
				orientationPanel.add(zOrienLab);
				orientationPanel.add(d_zOrien);
	            dlgPane.add(orientationPanel, "span");
            }
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Normal of solid (only for SolidPointMeasurer)
        
        if (propsAffected(DrawProps.NORMAL_SOLID))
        {
            // Like orientation, the normal fields are always created but only laid out in device
            // mode. The listener then shows them only for SolidPointMeasurer.
            Vector3d normal = props.get(DrawProps.NORMAL_SOLID);
            d_xNormalSolid = ValueFields.doubleFld(normal.x);
            d_yNormalSolid = ValueFields.doubleFld(normal.y);
            d_zNormalSolid = ValueFields.doubleFld(normal.z);
            
            if(propsAffected(DrawProps.DEVC))
            {
	            normalSolidLab = new guiLabel(Intl.intl("Normal of Solid"));
	            xNormalSolidLab = new guiLabel(Intl.intl("X:"));
	            yNormalSolidLab = new guiLabel(Intl.intl("Y:"));
	            zNormalSolidLab = new guiLabel(Intl.intl("Z:"));
	            
	            row = addRow(dlgPane, normalSolidLab, row);
	            guiPanel normalSolidPanel = new guiPanel(new MigLayout("hidemode 3, insets 0"));
	            d_normalSolidComponents = new JComponent[] {normalSolidLab, normalSolidPanel};
	            normalSolidPanel.add(xNormalSolidLab);
	            normalSolidPanel.add(d_xNormalSolid);
	            normalSolidPanel.add(yNormalSolidLab);
	            normalSolidPanel.add(d_yNormalSolid);
	            normalSolidPanel.add(zNormalSolidLab);
	            normalSolidPanel.add(d_zNormalSolid);
	            dlgPane.add(normalSolidPanel, "span");
            }
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Height
        
        if (propsAffected(DrawProps.HEIGHT))
        {
            UnitDouble height = props.get(DrawProps.HEIGHT);
            // Rebuilds the field from the raw number and unit of the stored height, adding a
            // validator bounded at zero.
            d_height = ValueFields.udFld(height.getValueNoUnit(), DoubleVR.above(0d, true), height.getUnit(), UnitSystem.getSource(0));
            row = addRow(dlgPane, new guiLabel(Intl.intl("Height: ")), row);
            dlgPane.add(d_height);
        }

        
        
        //------------------------------------------------------------------------------------------
        // Thickness
        
        if (propsAffected(DrawProps.THICKNESS))
        {
            d_thick = ValueFields.udFld(props.get(DrawProps.THICKNESS), UnitSystem.getSource(0));
            // The caller supplies the label text; for example, "Wall Thickness" becomes "Wall
            // Thickness:".
            row = addRow(dlgPane, new guiLabel(thicknessDesc + ":"), row);
            dlgPane.add(d_thick, "span");
        }

        
        
        //------------------------------------------------------------------------------------------
        // Surface
        
        if (propsAffected(DrawProps.SURFACE))
        {
            // Starts on the stored surface, and only surfaces accepted by surfFilter are offered.
            d_surfCombo = new SurfaceComboBox(mediator.getSurfaceMgr(), (Surface)props.get(DrawProps.SURFACE));
            d_surfCombo.setFilter(surfFilter);
            
            if (propsAffected(DrawProps.SPECIFY_SURFACE))
            {
                d_cbSpecifySurf = new guiCheckBox(Intl.intl("Apply Surface"), props.get(DrawProps.SPECIFY_SURFACE));
                // Ties the surface combo to the Apply Surface checkbox through LinkStatus.
                LinkStatus.link(d_cbSpecifySurf, d_surfCombo);
            }

            // When the checkbox exists it replaces the plain label, so one row holds both the
            // toggle and the combo.
            final Component lblComp = d_cbSpecifySurf != null
                ? d_cbSpecifySurf
                : new guiLabel(Intl.intl("Surface:"));
            
            row = addRow(dlgPane, lblComp, row);
            dlgPane.add(d_surfCombo, "width min:pref:pref");
        }
        else if (propsAffected(DrawProps.SPECIFY_SURFACE))
        {
            // special case: this flag is on its own without a relevant surface combo box; just a checkbox
            d_cbSpecifySurf = new guiCheckBox(Intl.intl("Pick Surface"), props.get(DrawProps.SPECIFY_SURFACE));
            // This branch shows only a checkbox spanning the row; saveProps then writes only
            // SPECIFY_SURFACE, because SURFACE is absent.
            row = addRow(dlgPane, d_cbSpecifySurf, row, "span");
        }

        
        
        //------------------------------------------------------------------------------------------
        // Remove textured UV
        
        if (propsAffected(DrawProps.REMOVE_TEX_UV))
        {
            d_cbRemoveTexUV = new guiCheckBox(Intl.intl("Remove Imported Texture Coordinates"));
            d_cbRemoveTexUV.setToolTipText(Intl.intl("Removes imported texture coordinates from painted faces and uses default texture coordinates instead."));
            d_cbRemoveTexUV.setSelected(props.get(DrawProps.REMOVE_TEX_UV));
            
            // Linked only when SPECIFY_SURFACE is shown, because d_cbSpecifySurf is created only
            // in that case.
            if (propsAffected(DrawProps.SPECIFY_SURFACE))
                LinkStatus.link2(d_cbSpecifySurf, d_cbRemoveTexUV);

            row = addRow(dlgPane, d_cbRemoveTexUV, row, "span");
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Color
        
        if (propsAffected(DrawProps.COLOR))
        {
            d_cbColorSpec = new guiComboBox<String>(COLOR_FROM_SURF, COLOR_SPECIFY);
            // A null stored color means "From Surface"; any non-null color means "Specify".
            d_cbColorSpec.setSelectedItem((props.get(DrawProps.COLOR) == null) ? COLOR_FROM_SURF : COLOR_SPECIFY);

            d_cbColor = new ColorButton();
            // The color button is visible only when a specific color is stored; its color is set
            // just below.
            d_cbColor.setVisible(props.get(DrawProps.COLOR) != null);
            
            if (props.get(DrawProps.COLOR) != null)
            {
                d_cbColor.setColor(props.get(DrawProps.COLOR));
            }
            
            d_cbColorSpec.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // Reacts only to SELECTED events, so the DESELECTED event for the old item
                    // does nothing and each change is handled once.
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        d_cbColor.setVisible(d_cbColorSpec.getSelectedItem().equals(COLOR_SPECIFY));

                        if (d_cbColor.isVisible())
                        {
                            // Choosing "Specify" opens the color editor at once, and pack()
                            // resizes the dialog so the newly visible button fits.
                            d_cbColor.editColor();
                            pack();
                        }
                    }
                }
            });
            
            if (propsAffected(DrawProps.SPECIFY_COLOR))
            {
                d_cbSpecifyColor = new guiCheckBox(Intl.intl("Apply Color"), props.get(DrawProps.SPECIFY_COLOR));
                // Ties the combo and color button to the Apply Color checkbox through LinkStatus.
                LinkStatus.link(d_cbSpecifyColor, d_cbColorSpec, d_cbColor);
            }
            
            Component lblComp = d_cbSpecifyColor != null
                ? d_cbSpecifyColor
                : new guiLabel(Intl.intl("Color:"));
            
            row = addRow(dlgPane, lblComp, row);
            guiPanel colorPanel = new guiPanel(new MigLayout("insets 0, gap 6 0"));
            colorPanel.add(d_cbColorSpec);
            colorPanel.add(d_cbColor);
            dlgPane.add(colorPanel);
        }
        else if (propsAffected(DrawProps.SPECIFY_COLOR))
        {
            // Without COLOR, only a checkbox and a color button are shown, and the button is not
            // seeded from props. saveProps writes the button's color when the box is checked, or
            // null otherwise.
            d_cbSpecifyColor = new guiCheckBox(Intl.intl("Pick Color"), props.get(DrawProps.SPECIFY_COLOR));
            
            d_cbColor = new ColorButton();
            
            LinkStatus.link(d_cbSpecifyColor, d_cbColor);

            row = addRow(dlgPane, d_cbSpecifyColor, row);
            dlgPane.add(d_cbColor);
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Thicken
        
        if (propsAffected(DrawProps.THICKEN))
        {
            d_cbThicken.setSelected(props.get(DrawProps.THICKEN));
            row = addRow(dlgPane, d_cbThicken, row);
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Permit holes
        
        if (propsAffected(DrawProps.PERMIT_HOLES))
        {
            d_cbPermitHoles.setSelected(props.get(DrawProps.PERMIT_HOLES));
            row = addRow(dlgPane, d_cbPermitHoles, row);
        }

        
        
        //------------------------------------------------------------------------------------------
        // Particle source
        
        if (propsAffected(DrawProps.PARTICLES))
        {
            // Opens the particle editor for the current selection and then resynchronises the
            // combo and the dependent panels.
            d_editPartButton = new JButton(Intl.intl("Edit Particles") + "...");
            d_editPartButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Actions.doEditParticles(d_partCombo.getSelectedItem());
                    
                    // Editing may leave the combo with no selection; the first particle is picked
                    // again when any exist, so validation can pass.
                    if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0)
                    {
                        d_partCombo.setSelectedIndex(0);
                    }
                    // Runs after the selection fix-up, so the enablement reflects the particle
                    // actually chosen.
                    updatePartCloudFields();
                }
            });
            
            d_partCombo = new ParticleComboBox(mediator.getPartList(), props.get(DrawProps.PARTICLES), null);
            // Every selection change re-runs updatePartCloudFields, keeping the insertion and
            // droplet panels in step with the particle type.
            d_partCombo.addItemListener(new ItemListener()
                {
                    public void itemStateChanged(ItemEvent e)
                    {
                        updatePartCloudFields();
                    }
                });

            // With no stored particle, the first one in the list is preselected; only an empty
            // list leaves the combo empty, which validateData then rejects.
            if (d_partCombo.getSelectedItem() == null && d_partCombo.getItemCount() > 0)
            {
                d_partCombo.setSelectedIndex(0);
            }
            
            row = addRow(dlgPane, new guiLabel(Intl.intl("Particle:")), row);
            dlgPane.add(d_partCombo, "grow");
            dlgPane.add(d_editPartButton);
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Number of droplets to insert
        
        if (propsAffected(DrawProps.DROP_COUNT))
        {
            d_dropCountPanel = new PartCloudEditor.DropletCountPanel(false);
            // The stored value is cast to IDropletCount and wrapped in Property.of before loading;
            // saveProps unwraps it with get().
            d_dropCountPanel.loadData(Property.of((PartCloud.IDropletCount)props.get(DrawProps.DROP_COUNT)));

            row = addRow(dlgPane, new TitleSeparator(Intl.intl("Particle Count")), row, "span, grow");
            row = addRow(dlgPane, d_dropCountPanel                               , row, "gap 18, span");
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Particle insertion
        
        if (propsAffected(DrawProps.INSERTION))
        {
        	// The lambda reads the name field's text each time it is called, not once at
        	// construction, so it follows later edits.
        	d_massDensPanel = new PartCloudEditor.InsertionPanel(mediator, objList -> Stream.of(d_nameFld.getText()), false);
        	// The INSERTION value is a pair: v1 holds the insertion settings and v2 the control
        	// bridge, both passed to the panel.
        	d_massDensPanel.loadData((PartCloud.IInsertion)props.get(DrawProps.INSERTION).v1, (ControlBridge)props.get(DrawProps.INSERTION).v2);
        	
            row = addRow(dlgPane, new TitleSeparator(Intl.intl("Insertion")), row, "span, grow");
            dlgPane.add(d_massDensPanel, "gap 18 6 0 6, span, growy 0");
            
            // This border is adjusted only when the insertion panel is shown.
            getButtonPanel().setBorder(BorderFactory.createEmptyBorder(0, 7, 11, 6));
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Initial conditions
        
        if (propsAffected(DrawProps.INIT))
        {
        	d_initEditor = new InitEditor(mediator);
        	// The single stored INIT value is wrapped in a one-element list, the form the editor
        	// loads; saveProps passes the same list shape.
        	d_initEditor.load(EltaBex.getApp().getMediator(), Arrays.asList(d_props.get(DrawProps.INIT)));
        	
        	guiPanel initEditorPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
        	// The editor places its own components into this panel, which is then added as one
        	// spanning row.
        	d_initEditor.add(initEditorPanel);

            row = addRow(dlgPane, initEditorPanel, row, "span");
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Device type
        
        if (propsAffected(DrawProps.DEVC))
        {
            // One panel per point-device type that has a create-mode editor, sorted by
            // description.
            final List<DevicePnl<? extends IDevice>> panels = getDevicePanels(mediator, props);
    
            final CardLayout devcPnlCards = new CardLayout();
            final guiPanel devcPnl = new guiPanel(devcPnlCards);
            // Each panel becomes a card named by its device class name and starts disabled; the
            // combo listener enables only the selected one.
            for (DevicePnl pnl : panels)
            {
                devcPnl.add(pnl, pnl.getDevcType().getName());
                pnl.setEnabled(false);
            }
    
            d_devcTypeCB = new guiComboBox<DevicePnl<? extends IDevice>>(panels);
            // Clearing the selection first makes the following setSelectedItem or
            // setSelectedIndex(0) fire a SELECTED event even for the first panel, so the listener
            // always sets up the card and row visibility.
            d_devcTypeCB.setSelectedIndex(-1);
            d_devcTypeCB.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = -1242870236787131484L;
    
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    
                    DevicePnl pnl = (DevicePnl)value;
                    // The combo holds DevicePnl objects, so each cell shows the panel's editor
                    // description instead of its toString.
                    setText(pnl.getDevcEditor().getDesc());
    
                    return this;
                }
            });
            d_devcTypeCB.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // DESELECTED disables the outgoing panel and SELECTED enables the incoming
                    // one, so only the current panel is enabled.
                    final boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
                    if (e.getItem() != null)
                        ((DevicePnl)e.getItem()).setEnabled(enabled);
    
                    if (e.getStateChange() == ItemEvent.SELECTED)
                    {
                        final DevicePnl pnl = d_devcTypeCB.getSelectedItem();
                        devcPnlCards.show(devcPnl, pnl.getDevcType().getName());
                        
                        // SolidPointMeasurer shows the normal-of-solid row and hides orientation;
                        // every other device type does the reverse. Hidden rows collapse because
                        // of hidemode 3.
                        if (pnl.getDevcType() == SolidPointMeasurer.class)
                        {
                        	for (JComponent orientComp : d_orientComponents)
                        		orientComp.setVisible(false);
                        	
                        	for (JComponent normalSolidComp : d_normalSolidComponents)
                        		normalSolidComp.setVisible(true);
                        }
                        else
                        {
                        	for (JComponent orientComp : d_orientComponents)
                        		orientComp.setVisible(true);
                        		
                        	for (JComponent normalSolidComp : d_normalSolidComponents)
                        		normalSolidComp.setVisible(false);
                        }
                    }
                }
            });
            // The stored device template picks the first panel whose device class accepts it and
            // loads the template into that panel. Selecting it fires the listener, which sets the
            // visible card and the field visibility. Without a matching template, the first panel
            // is selected.
            final IDevice template = props.get(DrawProps.DEVC);
            if (template != null)
                for (DevicePnl pnl : panels)
                    if (pnl.getDevcType().isInstance(template))
                    {
                        pnl.load(Arrays.asList(template));
                        d_devcTypeCB.setSelectedItem(pnl);
                        break;
                    }
            // Also covers an empty template or no matching panel; with no panels at all the combo
            // stays empty and saveProps skips DEVC.
            if (d_devcTypeCB.getSelectedItem() == null && d_devcTypeCB.getItemCount() > 0)
                d_devcTypeCB.setSelectedIndex(0);
    
            row = addRow(dlgPane, new guiLabel(Intl.intl("Device Type:")), row);
            dlgPane.add(d_devcTypeCB, "span");
            // A separator spans the row, and the card panel then goes on the same new row after
            // it.
            row = addRow(dlgPane, new JSeparator(), row, "span, grow");
            dlgPane.add(devcPnl, "span");
        }
        
        
        
        //------------------------------------------------------------------------------------------
        // Mesh cells

        if (propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT))
        {
            d_fixedCellCountRB = new guiRadioButton(Intl.intl("Fixed Count:"));
            d_fixedCellSizeRB = new guiRadioButton(Intl.intl("Fixed Size:"));
            // Counts must be above 0 and sizes above 0 metres. Each axis is read from its index in
            // the stored array: 0 for X, 1 for Y, 2 for Z.
            d_cellCountX = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[0], IntVR.above(0, false));
            d_cellCountY = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[1], IntVR.above(0, false));
            d_cellCountZ = ValueFields.intFld(props.get(DrawProps.CELL_COUNT)[2], IntVR.above(0, false));
            d_cellSizeX = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[0], UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(0));
            d_cellSizeY = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[1], UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(0));
            d_cellSizeZ = ValueFields.udFld(props.get(DrawProps.CELL_SIZE)[2], UnitDoubleVR.above(0, SI.METER, false), UnitSystem.getSource(0));
            guiLabel cx = new guiLabel(Intl.intl("X:"));
            guiLabel cy = new guiLabel(Intl.intl("Y:"));
            guiLabel cz = new guiLabel(Intl.intl("Z:"));
            guiLabel sx = new guiLabel(Intl.intl("X:"));
            guiLabel sy = new guiLabel(Intl.intl("Y:"));
            guiLabel sz = new guiLabel(Intl.intl("Z:"));
            
            // The group makes the two radios exclusive; each radio is then linked through
            // LinkStatus to its own labels and fields.
            new guiButtonGroup(d_fixedCellCountRB, d_fixedCellSizeRB);
            LinkStatus.link(d_fixedCellCountRB, cx, d_cellCountX, cy, d_cellCountY, cz, d_cellCountZ);
            LinkStatus.link(d_fixedCellSizeRB, sx, d_cellSizeX, sy, d_cellSizeY, sz, d_cellSizeZ);
    
            guiPanel gridPanel = new guiPanel();
            GridBagHelper gb2 = new GridBagHelper(gridPanel);
            gb2.addFilledRow(new TitleSeparator(Intl.intl("Cells")));
            gb2.addIdentRow(d_fixedCellSizeRB, sx, d_cellSizeX, sy, d_cellSizeY, sz, d_cellSizeZ, 0);
            gb2.addIdentRow(d_fixedCellCountRB, cx, d_cellCountX, cy, d_cellCountY, cz, d_cellCountZ, 0);
            gb2.finalizeRows();
            row = addRow(dlgPane, gridPanel, row, "span");
    
            // Only FIXED_COUNT selects the count radio; any other stored value, including null,
            // selects fixed size.
            if (props.get(DrawProps.CELL_TYPE) == DrawProps.MeshCellType.FIXED_COUNT)
            {
                d_fixedCellCountRB.setSelected(true);
            }
            else
            {
                d_fixedCellSizeRB.setSelected(true);
            }
    
        }
        
        if (propsAffected(DrawProps.REFINEMENT_AMOUNT))
        {
            // The combo holds every RefinementAmount value, each shown through a name and
            // description pair.
            d_refinementAmountCB = guiUtil.newCombo((refinementAmount) -> new Pair<String, String>(refinementAmount.getName(), refinementAmount.getDesc()),
            		GridRefinement.RefinementAmount.values());
            d_refinementAmountCB.setSelectedItem(props.get(DrawProps.REFINEMENT_AMOUNT));
            
            row = addRow(dlgPane, new guiLabel(Intl.intl("Refinement Amount:")), row);
            dlgPane.add(d_refinementAmountCB, "span");
        }

        // axis
        if (propsAffected(DrawProps.AXIS))
        {
            // A leading null entry stands for automatic axis choice; the renderer shows it as
            // "Automatic", and it can be saved back as null.
            List<Geometry.Axis> axes = new ArrayList<Geometry.Axis>();
            axes.add(null);
            axes.addAll(Arrays.asList(Geometry.Axis.values()));
            d_axisCB = new guiComboBox<Geometry.Axis>(axes);
            d_axisCB.setRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = -5308765187220589086L;
    
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value == null)
                    {
                        // Non-null axes keep the default renderer text.
                        setText(Intl.intl("Automatic"));
                    }
                    return this;
                }
            });
            
            row = addRow(dlgPane, new guiLabel(Intl.intl("Axis:")), row);
            dlgPane.add(d_axisCB, "span");
            // Selected after the combo is laid out; a null stored axis selects the "Automatic"
            // entry.
            d_axisCB.setSelectedItem(props.get(DrawProps.AXIS));
        }
        
        // slice quantity
        if (propsAffected(DrawProps.SLICE_QUANTITY))
        {
            d_sliceQuantityCB = new QuantityComboBox(128L, new QuantityType[0]);
            // Starts on the stored slice quantity.
            d_sliceQuantityCB.setSelectedItem(props.get(DrawProps.SLICE_QUANTITY));
            
            row = addRow(dlgPane, new guiLabel(Intl.intl("Quantity:")), row);
            dlgPane.add(d_sliceQuantityCB, "span");
        }
        
        // slice vectors
        if (propsAffected(DrawProps.SLICE_VECTOR))
        {
            d_sliceVectorCB = new guiCheckBox(Intl.intl("Include Vectors"), props.get(DrawProps.SLICE_VECTOR));
            row = addRow(dlgPane, d_sliceVectorCB, row, "span");
        }
        
        // slice cell centered
        if (propsAffected(DrawProps.SLICE_CENTERED))
        {
            d_sliceCenteredCB = new guiCheckBox(Intl.intl("Cell Centered"), props.get(DrawProps.SLICE_CENTERED));
            row = addRow(dlgPane, d_sliceCenteredCB, row, "span");
        }
        
        
        //------------------------------------------------------------------------------------------

        if (d_partCombo != null)
            updatePartCloudFields();
    }

    /**
     * Adds a component as a new row with no extra MigLayout constraints.
     */
    private int addRow(final JPanel panel, final Component component, int rowCount)
    {
        return addRow(panel, component, rowCount, "");
    }
    
    private int addRow(final JPanel panel, final Component component, int rowCount, String constraints)
    {
        // Rows after the first get ", newline" appended. For example, row 0 with "span" stays
        // "span", while row 3 with "span" becomes "span, newline". The return value is the
        // incremented row count.
        if (rowCount > 0)
            constraints += ", newline";
    
        assert panel.getLayout() instanceof MigLayout;
        panel.add(component, constraints);
        return rowCount + 1;
    }

    /**
     * Returns the burn-away flag of the selected surface's layered description. It returns false
     * when nothing is selected or when the description is not a LayeredSurfDesc.
     */
    private boolean isBurnAway(SurfaceComboBox box)
    {
        Surface surf = (Surface)box.getSelectedItem();
        if (surf != null && surf.getSurfDesc() instanceof LayeredSurfDesc)
        {
            LayeredSurfDesc desc = (LayeredSurfDesc)surf.getSurfDesc();
            return desc.d_burnAway;
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------
    // Device data

    private static List<DevicePnl<? extends IDevice>> getDevicePanels(PyroMod pyMod, DrawProps props)
    {
        final List<DevicePnl<? extends IDevice>> panels = new ArrayList<DevicePnl<? extends IDevice>>();

        for (final Class<? extends IDevice> devcType : getPointDevcTypes(pyMod))
        {
            // Types for which the factory returns no create-mode editor get no panel, so they
            // never appear in the combo.
            final IDevcEditor<? extends IDevice> editor = DevcEditorFactory.create(pyMod, devcType,
                IDevcEditor.Mode.CREATE, 0);
            if (editor != null)
            {
                final DevicePnl<? extends IDevice> pnl = new DevicePnl(pyMod, devcType, editor, 0);
                panels.add(pnl);
            }
        }

        // Sorts by editor description, ignoring case, so "gas ..." sorts before "Heat ...".
        Collections.sort(panels, new Comparator<DevicePnl<? extends IDevice>>()
        {
            public int compare(DevicePnl<? extends IDevice> o1, DevicePnl<? extends IDevice> o2)
            {
                return o1.getDevcEditor().getDesc().compareToIgnoreCase(o2.getDevcEditor().getDesc());
            }
        });

        return panels;
    }

    protected static Collection<Class<? extends IDevice>> getPointDevcTypes(PyroMod domain)
    {
        // Keeps only device classes assignable to IFreePointDevice or IAttachedPointDevice.
        return theUtil.filter(DevcEditorFactory.getAllDevcTypes(), Class.class,
            new java.util.function.Predicate<Class>()
            {
                public boolean test(Class o)
                {
                    return IFreePointDevice.class.isAssignableFrom(o) || IAttachedPointDevice.class.isAssignableFrom(o);
                }
            });
    }

    
    //----------------------------------------------------------------------------------------------
    // Methods
    
    /** true iff all the given props are specified for this dialog */
    private boolean propsAffected(DrawProps.Prop... props)
    {
        // Every given prop must be in the set. For example, (CELL_TYPE, CELL_SIZE) fails if only
        // CELL_TYPE is present, and an empty argument list returns true.
        return d_propTypes.containsAll(Arrays.asList(props));
    }
    
    /* Synchronize the enabled status of the PartCloud-related fields with particles in the simulation. */
    protected void updatePartCloudFields()
    {
        // massless is true only when a particle is selected and it is a tracer; no selection
        // counts as not massless.
        final boolean massless = d_partCombo.getSelectedItem() != null &&
                d_partCombo.getSelectedItem().isType(Particle.Type.TRACER);
        // geom3d is true only when the stored GEOM_SPACE is S3D.
        final boolean geom3d = d_props.get(DrawProps.GEOM_SPACE) == DrawProps.GeomSpace.S3D;

        // Only panels that were created are updated, since each exists only when its prop is
        // shown.
        if (d_massDensPanel != null)
			d_massDensPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
        if (d_dropCountPanel != null)
            d_dropCountPanel.updateEnabled(Property.of(massless), Property.of(geom3d));
        if (d_movementTitle != null)
        	d_movementTitle.setEnabled(!massless);
    }
    
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // The base dialog's checks run first; any failure there stops the checks below.
        if (!super.validateData(showWarn, allowModify))
            return false;
        
        // A name made only of whitespace is rejected as empty.
        if (propsAffected(DrawProps.NAME) && d_nameFld.getText().trim().isEmpty())
        {
            if (showWarn)
                showMessageBox(Intl.intl("The name must not be empty."));

            // With allowModify, the text is selected and focused so the user can retype it at
            // once.
            if (allowModify)
            {
                d_nameFld.selectAll();
                d_nameFld.requestFocus();
            }
            
            return false;
        }
        
        // An empty particle combo fails validation.
        if (propsAffected(DrawProps.PARTICLES) && d_partCombo.getSelectedItem() == null)
        {
            showMessageBox(Intl.intl("A particle must be chosen."));
            return false;
        }
        
        return true;
    }
    
    /** Save values in this dialog's fields to the props given in the ctor. */
    public void saveProps()
    {
        // The name goes under the caller's key, not under DrawProps.NAME.
        if (propsAffected(DrawProps.NAME))
            d_props.set(new DrawProps.Prop<String>(d_nameKey), d_nameFld.getText());
        
        if (propsAffected(DrawProps.LOCATION))
        	d_props.set(DrawProps.LOCATION, d_location.getValue());
        
        if(propsAffected(DrawProps.ORIENTATION))
			d_props.set(DrawProps.ORIENTATION, new Vector3d(d_xOrien.getValue(), d_yOrien.getValue(), d_zOrien.getValue()));
        
        if(propsAffected(DrawProps.NORMAL_SOLID))
			d_props.set(DrawProps.NORMAL_SOLID, new Vector3d(d_xNormalSolid.getValue(), d_yNormalSolid.getValue(), d_zNormalSolid.getValue()));
        
        if (propsAffected(DrawProps.HEIGHT))
            d_props.set(DrawProps.HEIGHT, d_height.getValue());
        
        if (propsAffected(DrawProps.THICKNESS))
            d_props.set(DrawProps.THICKNESS, d_thick.getValue());

        // The flag and the surface are written independently, so an unchecked box still saves the
        // chosen surface.
        if (propsAffected(DrawProps.SPECIFY_SURFACE))
            d_props.set(DrawProps.SPECIFY_SURFACE, d_cbSpecifySurf.isSelected());
        
        if (propsAffected(DrawProps.REMOVE_TEX_UV))
            d_props.set(DrawProps.REMOVE_TEX_UV, d_cbRemoveTexUV.isSelected());
        
        if (propsAffected(DrawProps.SURFACE))
            d_props.set(DrawProps.SURFACE, d_surfCombo.getSelectedItem());
        
        // When both SPECIFY_COLOR and COLOR are shown, the COLOR block below runs last and decides
        // the stored color. For example, an unchecked box first writes null, then "Specify" in the
        // combo overwrites it with the button color.
        if (propsAffected(DrawProps.SPECIFY_COLOR))
        {
            d_props.set(DrawProps.SPECIFY_COLOR, d_cbSpecifyColor.isSelected());
            if (d_cbSpecifyColor.isSelected())
            {
                d_props.set(DrawProps.COLOR, d_cbColor.getColor());
            }
            else
            {
                d_props.set(DrawProps.COLOR, null);
            }
        }
        if (propsAffected(DrawProps.COLOR))
        {
            // "From Surface" stores null and "Specify" stores the button's color, mirroring how
            // the constructor read the value.
            if (d_cbColorSpec.getSelectedItem() == COLOR_FROM_SURF)
            {
                d_props.set(DrawProps.COLOR, null);
            }
            else
            {
                d_props.set(DrawProps.COLOR, d_cbColor.getColor());
            }
        }
        
        if (propsAffected(DrawProps.THICKEN))
            d_props.set(DrawProps.THICKEN, d_cbThicken.isSelected());
        
        if (propsAffected(DrawProps.PERMIT_HOLES))
            d_props.set(DrawProps.PERMIT_HOLES, d_cbPermitHoles.isSelected());
        
        if (propsAffected(DrawProps.PARTICLES))
            d_props.set(DrawProps.PARTICLES, d_partCombo.getSelectedItem());
        
        if (propsAffected(DrawProps.INSERTION))
            d_props.set(DrawProps.INSERTION, d_massDensPanel.saveData());
        
        if (propsAffected(DrawProps.DROP_COUNT))
            d_props.set(DrawProps.DROP_COUNT, d_dropCountPanel.saveData().get());
        
        if (propsAffected(DrawProps.INIT))
        {
        	// The init editor writes into the existing INIT object in the list; the assertion
        	// expects it to return no action operation.
        	Optional<IActionOp> saveOp = d_initEditor.save(EltaBex.getApp().getActiveFrame(),
        			EltaBex.getApp().getMediator(),	0, Arrays.asList(d_props.get(DrawProps.INIT)));
        	assert saveOp.isEmpty();
        }
        
        if (propsAffected(DrawProps.DEVC))
        {
            // An empty Optional (no device type selected) leaves DEVC unchanged.
            Optional<DevicePnl<? extends IDevice>> pnl = DeviceEditorUtil.getSelectedItemOrEmpty(d_devcTypeCB);
            if (pnl.isPresent())
            {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Collection<IDevice> devices = (Collection<IDevice>)pnl.get().save(null);
                
                // Only a single saved device becomes the new template; any other count leaves the
                // old template in place.
                if (devices.size() == 1)
                {
                    IDevice protoDevc = devices.stream().findFirst().orElseGet(null);
                    // The template is named with the editor's default name, so later devices
                    // created from it start with that name.
                    protoDevc.setName(pnl.get().getDevcEditor().getDefName());
                    d_props.set(DrawProps.DEVC, protoDevc);
                }
            }
        }
        
        if (propsAffected(DrawProps.CELL_TYPE, DrawProps.CELL_SIZE, DrawProps.CELL_COUNT))
        {
            // The selected radio decides the cell type, which is always saved.
            final DrawProps.MeshCellType cellType = d_fixedCellCountRB.isSelected()
                ? DrawProps.MeshCellType.FIXED_COUNT
                : DrawProps.MeshCellType.FIXED_SIZE;
            d_props.set(DrawProps.CELL_TYPE, cellType);

            // Only the array for the chosen mode is written; the other mode's stored array is left
            // as it was.
            if (cellType == DrawProps.MeshCellType.FIXED_COUNT)
            {
                int[] counts = new int[] { d_cellCountX.getValue(), d_cellCountY.getValue(), d_cellCountZ.getValue() };
                d_props.set(DrawProps.CELL_COUNT, counts);
            }
            else
            {
                UnitDouble[] sizes = new UnitDouble[] { d_cellSizeX.getValue(), d_cellSizeY.getValue(), d_cellSizeZ.getValue() };
                d_props.set(DrawProps.CELL_SIZE, sizes);
            }
        }
        
        if (propsAffected(DrawProps.REFINEMENT_AMOUNT))
        {
        	GridRefinement.RefinementAmount refinementAmount = d_refinementAmountCB.getSelectedItem();
            d_props.set(DrawProps.REFINEMENT_AMOUNT, refinementAmount);
        }
        
        if (propsAffected(DrawProps.AXIS))
        {
            // A null selection, the "Automatic" entry, is stored as null.
            d_props.set(DrawProps.AXIS, d_axisCB.getSelectedItem());
        }
        
        if (propsAffected(DrawProps.SLICE_QUANTITY))
        {
            d_props.set(DrawProps.SLICE_QUANTITY, d_sliceQuantityCB.getSelectedItem());
        }
        
        if (propsAffected(DrawProps.SLICE_VECTOR))
        {
            // Each slice checkbox is saved as a plain boolean from its selected state.
            d_props.set(DrawProps.SLICE_VECTOR, d_sliceVectorCB.isSelected());
        }
        
        if (propsAffected(DrawProps.SLICE_CENTERED))
        {
            d_props.set(DrawProps.SLICE_CENTERED, d_sliceCenteredCB.isSelected());
        }
    }
}
