/*
 * Builds the editor for statistics devices from two cooperating panels: a data panel holding the
 * quantity and optional spatial and temporal statistics, and a geometry panel that swaps card
 * editors for point, plane, volume or mesh, and linear-array geometry. Any change in the three
 * data combos refilters the statistic choices and refreshes the warning icons in the geometry-type
 * combo. Once an alarm panel has been created, the same changes also update its unit type. The
 * data panel builds a device at a placeholder origin point, and the geometry editor's save then
 * sets the real geometry, first converting the device's array type in create mode. Validation asks
 * yes/no questions whenever quantity, statistics and geometry may not fit together, or when edited
 * arrays would shrink or leave the time-varying profile.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.IStatGeom.ArrayProfile;
import eltabex.domain.devices.statistics.IStatGeom.Box;
import eltabex.domain.devices.statistics.IStatGeom.GridGeom;
import eltabex.domain.devices.statistics.IStatGeom.Point;
import eltabex.domain.devices.statistics.IStatGeom.Rectangle;
import eltabex.domain.devices.statistics.IStatGeom.Type;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.Point3DPanel;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;

/**
 * Keeps the data panel and the geometry panel in step, so that warnings and unit types always
 * reflect the current quantity and statistic selections.
 */
public class StatisticsDevcEditor implements IDevcEditor<StatisticsDevc> {

    private final StatisticsDataPanel d_dataPanel;
    private final StatGeomEditor d_geomPanel;
    /**
     * Null unless the editor was opened for one preset quantity; when set, the alarm panel is
     * pointed at that quantity.
     */
    private final IQuantity d_fixedQuant;

    public StatisticsDevcEditor(PyroMod pyMod, Mode mode) {
        this(pyMod, null, mode);
    }

    /**
     * The data panel must be built first, because the geometry panel's starting quantity comes
     * either from the preset type or from the quantity combo's initial selection.
     */
    public StatisticsDevcEditor(PyroMod pyMod, IQuantity type, Mode mode) {
        d_dataPanel = new StatisticsDataPanel(type);
        d_geomPanel = new StatGeomEditor(pyMod, mode, type != null ? type.get() : d_dataPanel.d_quantCombo.getSelectedItem().get());
        d_fixedQuant = type;
        // The listener passes the temporal statistic before the spatial one, matching the
        // parameter order of updateGeomWarnings, which swaps them back for the type combo.
        d_dataPanel.addStatComboListener(e -> {
            d_geomPanel.updateGeomWarnings(
                d_dataPanel.d_quantCombo.getSelectedItem().get(),
                d_dataPanel.d_temporalStatCombo.getSelectedItem(),
                d_dataPanel.d_spatialStatCombo.getSelectedItem()
            );
        });
        // Runs the statistic filtering once up front, since the item listeners only fire on later
        // changes.
        d_dataPanel.updateValidStatsForQuantity();
    }

    @Override
    public String getDesc() { return Intl.intl("Statistics Device"); }

    @Override
    public String getDefName() { return Intl.intl("STAT"); }

    /**
     * The device gets an empty name and a point at the origin; its real name and geometry are set
     * by other parts of the editor.
     */
    @Override
    public Collection<StatisticsDevc> create() { return Arrays.asList(d_dataPanel.create("")); }

    /**
     * Only the first device of the collection receives the panel values.
     */
    @Override
    public void save(Collection<StatisticsDevc> obj) { d_dataPanel.save(obj.stream().findFirst().orElse(null)); }

    /**
     * Exactly one device is expected; its quantity and statistics are copied into the combos.
     */
    @Override
    public void load(Collection<StatisticsDevc> obj) { assert (obj.size() == 1); d_dataPanel.load(obj.stream().findFirst().orElse(null)); }

    @Override
    public guiPanel getDataPanel() { return d_dataPanel; }

    /**
     * Preview output is limited to the two record kinds PROP and DEVC.
     */
    @Override
    public Set<String> getFDSPreviewTypes() { return Sets.fromArrayHS("PROP", "DEVC"); }

    /**
     * Alarm model whose unit type depends on the chosen statistics as well as the measured
     * quantity, because a statistic can change the units of the result.
     */
    public static class StatisticSensitiveAlarmPanelModel extends AlarmInfoPanel.AlarmInfoPanelModel {
        private Supplier<QuantityStat> temporalStatSupplier;
        private Supplier<QuantityStat> spatialStatSupplier;
        /**
         * The suppliers are read only inside load, so each load sees the statistics selected at
         * that moment rather than at construction time.
         */
        public StatisticSensitiveAlarmPanelModel(int unitType, Supplier<QuantityStat> spatialStat, Supplier<QuantityStat> temporalStat) {
            super(unitType);
            temporalStatSupplier = temporalStat;
            spatialStatSupplier = spatialStat;
        }
        /**
         * Combines the quantity with both current statistics through StatisticsDevc.getUnitType;
         * for example, picking another spatial statistic before loading can yield a different unit
         * type for the same quantity.
         */
        @Override
        public void load(IQuantity msr, AlarmInfo ai) {
            // unit type used when no quantity is given
            int unitType = 28;
            if(msr != null) {
                unitType =  StatisticsDevc.getUnitType(msr.get(), spatialStatSupplier.get(), temporalStatSupplier.get());
            }
            super.load(unitType, ai);
        }
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The lambdas are passed spatial first and temporal second, which is the order the model
        // constructor expects.
        final AlarmInfoPanel.AlarmInfoPanelModel alarmPanelModel = new StatisticSensitiveAlarmPanelModel(
            d_dataPanel.getSelectedUnits(), 
            () -> {return d_dataPanel.getSelectedSpatialStatistic();}, 
            () -> {return d_dataPanel.getSelectedTemporalStatistic();}
        ); 
        final AlarmInfoPanel alarmInfoPanel = new AlarmInfoPanel(0, alarmPanelModel);
        // Keeps the alarm panel's unit type in step with every later change of quantity or
        // statistic, on top of the listeners already added in the constructor.
        d_dataPanel.addStatComboListener(
            e -> {
                alarmInfoPanel.setCurrentUnitType(d_dataPanel.getSelectedUnits());
            }
        );
        // With a preset quantity the measured quantity is fixed from the start instead of being
        // chosen in the alarm panel.
        if(null != d_fixedQuant) alarmInfoPanel.setCurrentMsr(d_fixedQuant);
        return alarmInfoPanel;
    }

    @Override
    public boolean enableAlarmPanel() { return true; }

    @Override
    public TripFlagsPanel createTripPanel() { return new TripFlagsPanel(); }

    /**
     * Builds a throwaway device from the current selections only to inspect its input pin and
     * whether it is IFreezable.
     */
    @Override
    public ControlSelPnl createCtrlInputPanel(PyroMod domain, NamePnl namePnl) {
        // Setup the panel for "freeze output when activated".
        final StatisticsDevc tempDevc = create().iterator().next();
        // A control panel is offered only for devices with a single logic input pin; otherwise the
        // method returns null and no control input panel is shown.
        if(null != tempDevc && tempDevc.getInputPin() instanceof OneLogicInPin) {
            // A non-freezable device gets null label and tooltip, so the control panel falls back
            // to whatever it shows by default.
            final String lbl = tempDevc instanceof IFreezable ? Intl.intl("Freeze Output:") : null;
            final String tt = tempDevc instanceof IFreezable ? Intl.intl("Freezes the output of the device when a control activates.") : null;
            final ControlSelPnl eventPanel = new ControlSelPnl(domain.getControls(), lbl, tt);
            // When the name panel holds a name, the temporary device takes it and the control
            // panel tracks the name field, so its display follows the name being typed.
            if(null != namePnl && namePnl.save().isPresent()) {
                tempDevc.setName(namePnl.save().get());
                eventPanel.setNameSrc(namePnl.getNameField(), Arrays.asList(tempDevc));
            }
            return eventPanel;
        }
        return null;
    }
    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() { return d_geomPanel; }

    /**
     * Returns true only for Yes; No or closing the dialog both count as a refusal.
     */
    private static boolean promptUserToContinue(Component parent, String message) {
        final int choice = JOptionPane.showConfirmDialog(parent, 
                message, 
                Intl.intl("Warning"), 
                JOptionPane.YES_NO_OPTION);
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Each check below runs in a fixed order and returns false at the first refused prompt; with
     * showWarn false no prompt is shown and the method always returns true.
     */
    @Override
    public boolean validateData(Component parent, Collection<StatisticsDevc> loadedObjs, boolean showWarn, boolean allowModify) {
        // A null spatial or temporal statistic stands for the NONE choice in the combos.
        final Quantity selectedQuant = d_dataPanel.getSelectedQuantity().get();
        final QuantityStat selectedSpatial = d_dataPanel.getSelectedSpatialStatistic();
        final QuantityStat selectedTemporal = d_dataPanel.getSelectedTemporalStatistic();
        final Type selectedGeom = d_geomPanel.getSelectedGeomType();

        // if a QuantityStat (spatial or temporal) has an (potentially) invalid quant, confirm the user wants to continue
        if(!selectedQuant.isCompatible(selectedSpatial) && showWarn) {
            if(!promptUserToContinue(parent, 
                String.format(Intl.intl("The quantity '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedQuant.name, selectedSpatial.displayName)
            )) return false;
        }

        // Checked separately from the spatial case, so a quantity that clashes with both
        // statistics produces two prompts in sequence.
        if(!selectedQuant.isCompatible(selectedTemporal) && showWarn) {
            if(!promptUserToContinue(parent, 
                String.format(Intl.intl("The quantity '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedQuant.name, selectedTemporal.displayName)
            )) return false;
        }

        // if the spatial and temporal stats (potentially) aren't compatible, confirm the user wants to continue
        if(!QuantityStat.isCompatible(selectedSpatial, selectedTemporal) && showWarn) {
            if(!promptUserToContinue(parent, 
                String.format(Intl.intl("The statistic '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedSpatial.displayName, selectedTemporal.displayName)
            )) return false;
        }
        // if the stat geom (potentially) isn't compatible, confirm the user wants to continue
        if(!StatisticsDevc.isCompatible(selectedQuant, selectedSpatial, selectedGeom) && showWarn) {
            // Without a spatial statistic the message blames the quantity; with one, it names the
            // statistic instead, since that is what limits the geometry.
            if(selectedSpatial == null) {
                if(!promptUserToContinue(parent,
                    String.format(Intl.intl("The quantity '%1$s' and the geometry type '%2$s' may not be compatible. Would you like to proceed?"), selectedQuant.name, selectedGeom.name)
                )) return false;
            } else {
                final String statName = selectedSpatial.displayName;
                if(!promptUserToContinue(parent,
                    String.format(Intl.intl("The geometry type '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedGeom.name, statName)
                )) return false;
            }
        }
        
        // If we're editing devices, make sure we clarify if/how the reduction/changes in Array Profile will affect devices
        if(showWarn && loadedObjs != null) {
            // The prospective geometry is taken from the active card editor, so the array checks
            // compare against what would be saved.
            final IStatGeom editorGeom = d_geomPanel.createGeom();

            // If any edited device is an array and is being made smaller, prompt the user
            final boolean promptReduceDevices = (loadedObjs.stream()
                    .filter(obj -> obj.getStatGeom().isArray())
                    .anyMatch(obj -> editorGeom.getNumPoints() < obj.getStatGeom().getNumPoints()));
            // For example, an edited array device with 10 points and an editor set to 5 points
            // triggers this prompt; non-array devices are skipped.
            if(promptReduceDevices) {
                if(!promptUserToContinue(parent,
                        Intl.intl("Reducing the number of devices in the array may cause those inputs to be disconnected from other devices or controls. Do you want to proceed?")
                    )) return false;
            }

            // If any edited device was previously TIME_VARYING and was changed
            final boolean promptChangeArrayProfile = (loadedObjs.stream()
                    .filter(obj -> obj.getStatGeom().isArray())
                    .anyMatch(obj -> obj.getStatGeom().getArrayProfile().equals(ArrayProfile.TIME_VARYING) 
                            && !obj.getStatGeom().getArrayProfile().equals(editorGeom.getArrayProfile())));
            // Triggers only when an array device was TIME_VARYING and the editor's profile differs
            // from it; a change in the opposite direction is not prompted.
            if(promptChangeArrayProfile) {
                if(!promptUserToContinue(parent,
                        Intl.intl("Changing the Array Profile to 'Steady-State' may cause inputs to other devices or controls to be disconnected. Do you want to proceed?")
                    )) return false;
            }
        }
        // allow proceeding otherwise
        return true;
    }

    /**
     * Holds the three combos that decide a statistics device's quantity and statistics, and turns
     * them into a device or writes them back into one.
     */
    private static class StatisticsDataPanel extends guiPanel {
        private static final long serialVersionUID = 1L;
    
        private final QuantityComboBox d_quantCombo;
        private final StatisticsComboBox d_spatialStatCombo;
        private final StatisticsComboBox d_temporalStatCombo;

        public StatisticsDataPanel(IQuantity defType) {
            // Only quantities that list at least one statistic are offered.
            d_quantCombo = new QuantityComboBox(q -> !q.statistics.isEmpty());
            // Pins the minimum width to the preferred width so the layout cannot shrink the
            // quantity combo.
            d_quantCombo.setMinimumSize(d_quantCombo.getPreferredSize());          
            if(defType != null) d_quantCombo.setSelectedItem(defType);
            // The null inserted at index 0 of each statistic list is the NONE entry, which is why
            // statistic values across this editor may be null.
            final List<QuantityStat> spatialStatOptions = QuantityStat.getSupportedSpatialList();
            // add a default NONE option
            spatialStatOptions.add(0, null);
            d_spatialStatCombo = new StatisticsComboBox(spatialStatOptions);
            final List<QuantityStat> temporalStatOptions = QuantityStat.getSupportedTemporalList();
            // add a default NONE option
            temporalStatOptions.add(0, null);
            d_temporalStatCombo = new StatisticsComboBox(temporalStatOptions);
            // Any of the three combos changing refilters the statistic combos through the
            // quantity's current selection.
            d_quantCombo.addItemListener(e -> updateValidStatsForQuantity());
            d_temporalStatCombo.addItemListener(e -> updateValidStatsForQuantity());
            d_spatialStatCombo.addItemListener(e -> updateValidStatsForQuantity());

            setLayout(new MigLayout("insets 0"));
            add(new guiLabel(Intl.intl("Quantity:")));
            add(d_quantCombo, "grow, wrap");
            add(new guiLabel(Intl.intl("Spatial Statistic:")));
            add(d_spatialStatCombo, "grow, wrap");
            add(new guiLabel(Intl.intl("Temporal Statistic:")));
            add(d_temporalStatCombo, "grow, wrap");
        }

        /**
         * Registers the caller's listener on all three combos, so external views react to quantity
         * and statistic changes alike.
         */
        public void addStatComboListener(ItemListener e) {
            d_quantCombo.addItemListener(e);
            d_temporalStatCombo.addItemListener(e);
            d_spatialStatCombo.addItemListener(e);
        }

        /**
         * The current quantity and spatial selection are used to update which items are valid in
         * both statistic combos.
         */
        private void updateValidStatsForQuantity() {
            d_spatialStatCombo.updateSelectedObjs(d_quantCombo.getSelectedItem().get(), d_spatialStatCombo.getSelectedItem());;
            d_temporalStatCombo.updateSelectedObjs(d_quantCombo.getSelectedItem().get(), d_spatialStatCombo.getSelectedItem());;
        }

        /**
         * Sets the quantity first, so the statistic filtering triggered by its listener has
         * already run before the statistics are selected.
         */
        public void load(StatisticsDevc devc) {
            d_quantCombo.setSelectedItem(devc.getQuantity());
            d_spatialStatCombo.setSelectedItem(devc.getSpatialStat());
            d_temporalStatCombo.setSelectedItem(devc.getTemporalStat());
        }

        /**
         * The origin point is a placeholder geometry; it is replaced when the geometry editor
         * saves.
         */
        public StatisticsDevc create(String name) {
            return new StatisticsDevc(
                name,
                d_quantCombo.getSelectedItem(), 
                d_spatialStatCombo.getSelectedItem(),
                d_temporalStatCombo.getSelectedItem(),
                new Point(new Point3d())
            );
        }

        /**
         * Writes all three selections, including null statistics for NONE, into the existing
         * device.
         */
        public void save(StatisticsDevc devc) {
            final IQuantity quant = d_quantCombo.getSelectedItem();
            devc.setQuantity(quant);
            devc.setSpatialStat(d_spatialStatCombo.getSelectedItem());;
            devc.setTemporalStat(d_temporalStatCombo.getSelectedItem());;
        }

        /**
         * Derives the unit type from the quantity and both statistics, the same way the alarm
         * model does.
         */
        public int getSelectedUnits() {
            IQuantity baseQuant = d_quantCombo.getSelectedItem();
            final QuantityStat spatialStat = d_spatialStatCombo.getSelectedItem();
            final QuantityStat temporalStat = d_temporalStatCombo.getSelectedItem();
            return StatisticsDevc.getUnitType(baseQuant.get(), spatialStat, temporalStat);
        }
        public QuantityStat getSelectedSpatialStatistic() {
            return d_spatialStatCombo.getSelectedItem();
        }
        public QuantityStat getSelectedTemporalStatistic() {
            return d_temporalStatCombo.getSelectedItem();
        }
        public IQuantity getSelectedQuantity() {
            return d_quantCombo.getSelectedItem();
        }
    }

    /**
     * Geometry editor for statistics devices: a type combo chooses a card, and each card is an
     * IStatGeomEditor whose save produces the device's IStatGeom.
     */
    private static class StatGeomEditor extends guiPanel implements IGeomEditor<IStatGeom> {
        private static final long serialVersionUID = 1L;
        private final Mode d_mode;
        /**
         * These two flags restrict the type combo to array types, single types or both; they are
         * set in load and applied by reduceAllowedItemsForMode.
         */
        private boolean d_allowArray = true;
        private boolean d_allowSingle = true;
        private final StatGeomCombo d_typeCombo;
        private final CardLayout d_cardManager;
        private final guiPanel d_cardPanel;
        /**
         * Keyed by geometry type name; the same name is used to pick the card to show and the
         * editor to load or save.
         */
        private final Map<String, IStatGeomEditor> d_editors;

        public StatGeomEditor(PyroMod pymod, Mode mode, Quantity initQuantity) {
            d_mode = mode;
            d_typeCombo = new StatGeomCombo(StatGeomCombo.getOptions());
            d_typeCombo.addItemListener(e -> updateLayout());
            d_cardPanel = new guiPanel();
            d_cardManager = new CardLayout();
            d_cardPanel.setLayout(d_cardManager);
            d_editors = new HashMap<>();
            // One volume editor serves both BOX and GRID, since it switches between a box and an
            // entire mesh with radio buttons.
            final VolumeStatGeomEditor volumeEditor = new VolumeStatGeomEditor(pymod);
            d_editors.put(Type.POINT.name, new PointStatGeomEditor());
            d_editors.put(Type.RECTANGLE.name, new PlaneStatGeomEditor());
            d_editors.put(Type.BOX.name, volumeEditor);
            d_editors.put(Type.POINT_ARRAY.name, new LinearArrayGeomEditor(Type.POINT_ARRAY, mode));
            d_editors.put(Type.BOX_ARRAY.name, new LinearArrayGeomEditor(Type.BOX_ARRAY, mode));
            // Cards are added before the GRID key is inserted, so the volume editor gets a single
            // card under the BOX name and GRID never needs its own card.
            for(Map.Entry<String, IStatGeomEditor> kvPair : d_editors.entrySet()) {
                d_cardPanel.add(kvPair.getValue().getEditorPanel(), kvPair.getKey());
            }
            // Because the volume editor sits under two keys, the init loop below reaches it twice.
            d_editors.put(Type.GRID.name, volumeEditor);
            init(initQuantity);

            setLayout(new MigLayout());
            add(new guiLabel(Intl.intl("Geometry Type:")));
            add(d_typeCombo, "wrap");
            add(d_cardPanel, "span 2, wrap");
        }

        @Override
        public String getGeomName() { return Intl.intl("Statistics Geometry"); }

        @Override
        public guiPanel getPanel() { return this; }

        /**
         * Card names match type names, so showing the selected type's name brings up its editor.
         */
        private void updateLayout() { d_cardManager.show(d_cardPanel, d_typeCombo.getSelectedItem().name); }

        /**
         * Starts every editor from its default geometry with POINT selected, and computes the
         * warning icons for the starting quantity with no statistics.
         */
        private void init(Quantity initQuantity) {
            d_typeCombo.setSelectedItem(Type.POINT);
            d_cardManager.show(d_cardPanel, Type.POINT.name);
            for(IStatGeomEditor geomEditor : d_editors.values()) geomEditor.init();
            d_typeCombo.updateSelectedStats(initQuantity, null, null);
        }

        /**
         * Exactly one geometry source is expected; geometries that are not statistics geometries
         * are ignored and the editor keeps its current state.
         */
        @Override
        public void load(Collection<? extends IPyroGeomSrc> geoms) {
            assert (geoms.size() == 1);
            IPyroGeomSrc geomSrc = geoms.iterator().next();

            // Special case for stat geom, since we need to ensure the combo only has the correct options.
            final IGeom probablyStatGeom = geomSrc.getGeom().getLocalGeom();
            if(!(probablyStatGeom instanceof IStatGeom)) return;
            final IStatGeom statGeom = (IStatGeom) probablyStatGeom;


            // Set internal flags that we use for display purposes to record what options to show.
            // When editing, only geometry types of the same kind (array or single) are offered.
            if(d_mode == Mode.EDIT) {
                // In edit mode an array device can only switch to other array types and a single
                // device only to single types, so the number of points cannot change kind.
                if(statGeom.isArray()) {
                    d_allowArray = true;
                    d_allowSingle = false;
                } else {
                    d_allowArray = false;
                    d_allowSingle = true;
                }
            } else {
                // Otherwise, allow creation and editing of array and non-array types
                d_allowArray = true;
                d_allowSingle = true;

            }
            // Must run before the type is selected, so the selection is made from the
            // already-reduced list.
            reduceAllowedItemsForMode();

            IStatGeom.Type type = statGeom.getType();
            // GRID has no entry in the combo and is shown as BOX, whose card holds the mesh
            // option.
            if(type.equals(Type.GRID)) type = Type.BOX;
            d_typeCombo.setSelectedItem(type);
            
            // The editor is looked up by the geometry's own type name, so a GRID geometry still
            // reaches the volume editor, which selects its mesh radio button.
            final IStatGeomEditor activeEditor = d_editors.get(statGeom.getType().name);
            activeEditor.load(statGeom);
        }

        /**
         * Builds the geometry from the active card editor and wraps it in a new geometry node on
         * the single source.
         */
        @Override
        public void save(Collection<? extends IPyroGeomSrc> geoms) {
            assert (geoms.size() == 1);
            final IStatGeom geom = createGeom();
            final IPyroGeomSrc src = geoms.iterator().next();

            // When creating a new device, let it adapt to the chosen geometry before setting it
            if(d_mode.equals(Mode.CREATE)) {
                // In create mode the device first adapts itself to the geometry, such as
                // converting between array and single form, and only then receives it.
                if(src instanceof StatisticsDevc) {
                    StatisticsDevc statDevc = (StatisticsDevc) src;
                    statDevc.forceArrayTypeConversion(geom);
                    statDevc.setGeom(GeomNodeUtil.newNode(geom));
                    
                } else {
                    assert(false);
                }
            } else {
                // In other modes the geometry is set directly, without that conversion.
                src.setGeom(GeomNodeUtil.newNode(geom));
            }

        }

        /**
         * Delegates to whichever card editor matches the selected type, so the result is a Point,
         * Rectangle, Box, GridGeom or LinearArray.
         */
        public IStatGeom createGeom() {
            return getActiveEditor().save();
        }

        public Type getSelectedGeomType() { return d_typeCombo.getSelectedItem(); }

        public IStatGeomEditor getActiveEditor() {
            return d_editors.get(getSelectedGeomType().name);
        }

        /**
         * The geometry collection is not inspected; validation uses the panel's own two-argument
         * validateData.
         */
        @Override
        public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
            return validateData(showWarn, allowModify);
        }

        @Override
        public int getNumFaces() { return 0; }

        @Override
        public String[] getFaceNames() { return new String[0]; }

        @Override
        public int[] getFaceOrder(IGeomNode geom) { return new int[0]; }

        /**
         * The spatial and temporal arguments are passed on in the order updateSelectedStats
         * expects.
         */
        public void updateGeomWarnings(Quantity selectedQuantity, QuantityStat selectedTemporal,
                QuantityStat selectedSpatial) {
            d_typeCombo.updateSelectedStats(selectedQuantity, selectedSpatial, selectedTemporal);;
        }

        /**
         * Filters the combo's items with the mode predicate; if the previous selection was
         * removed, the first remaining type is chosen, and the card is refreshed to match the
         * selection.
         */
        private void reduceAllowedItemsForMode() {
            final Type initialType = d_typeCombo.getSelectedItem();
            final Collection<Type> initialTypes = d_typeCombo.getAllItems();
            d_typeCombo.setItems(initialTypes.stream()
                .filter(getModeFilter()).collect(Collectors.toList()));
            
            if(!d_typeCombo.contains(initialType)) {
                d_typeCombo.setSelectedIndex(0);
            } 
            d_cardManager.show(d_cardPanel, d_typeCombo.getSelectedItem().name);
        }

        /**
         * Example: while editing an array device, d_allowSingle is false, so only types flagged as
         * arrays, POINT_ARRAY and BOX_ARRAY, pass.
         */
        private Predicate<Type> getModeFilter() {
            if(!d_allowSingle) {
                return (type) -> { return type.array; };
            } else if(!d_allowArray) {
                return (type) -> { return !type.array; };
            } else {
                return Predicates.alwaysTrue();
            }
        }

        /**
         * Combo of geometry types that marks each type that may not suit the current quantity and
         * spatial statistic.
         */
        private static class StatGeomCombo extends guiComboBox<Type> {
            private static final long serialVersionUID = 1L;

            /**
             * Read by the renderer every time a cell is painted.
             */
            private Quantity selectedQuantity;
            private QuantityStat selectedSpatial = null;

            private static List<Type> getOptions() {
                return Arrays.asList( 
                    Type.POINT,
                    Type.RECTANGLE,
                    Type.BOX,
                    Type.POINT_ARRAY,
                    Type.BOX_ARRAY
                );
            }

            public StatGeomCombo(Collection<Type> options) {
                super(options);
                setRenderer(new StatisticsGeomTypeRenderer());
            }

            /**
             * Stores the selections and repaints, so the warning icons are recomputed for the new
             * choices.
             */
            public void updateSelectedStats(Quantity quantity, QuantityStat spatialStat, QuantityStat temporalStat) {
                selectedQuantity = quantity;
                selectedSpatial = spatialStat;
                repaint();
            }

            /**
             * Inner, not static, so it can read the combo's stored quantity and spatial statistic.
             */
            private class StatisticsGeomTypeRenderer extends DefaultListCellRenderer {
                private static final long serialVersionUID = 1L;
                private static final ImageIcon s_warningIcon = PyroGuiUtil.loadEltaBexIcon("bad.png");

                @Override
                public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {                    
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    decorateCells(value);
                    return this;
                }

                private void decorateCells(Object value) {
                    if(value instanceof IStatGeom.Type) {
                        final IStatGeom.Type type = (IStatGeom.Type) value;
                        setText(type.name);
                        setToolTipText(type.tooltip);
                        // The warning icon appears when StatisticsDevc.isCompatible rejects the
                        // type for the stored quantity and spatial statistic; compatible types
                        // show no icon.
                        if(StatisticsDevc.isCompatible(selectedQuantity, selectedSpatial, type)) {
                            setIcon(null);
                        } else {
                            setIcon(s_warningIcon);
                        }
                    }
                }

            }   
        }

        /**
         * Each card editor follows one contract: init loads a default geometry, load and save
         * convert between its widgets and an IStatGeom, and getEditorPanel gives the card to show.
         */
        private static interface IStatGeomEditor {
            public void init();
            public void load(IStatGeom geom);
            public IStatGeom save();
            public guiPanel getEditorPanel();
        }
    
        /**
         * Edits a single location, held in model length units.
         */
        private static class PointStatGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;

            private Point3DPanel d_location;
            public PointStatGeomEditor() {
                setLayout(new MigLayout());
                d_location = new Point3DPanel(Intl.intl("Location"));
                add(d_location, "span, wrap");
            }

            @Override
            public void init() { load(new Point(new Point3d())); }

            @Override
            public void load(IStatGeom geom) {
                // Expects a Point; the location is wrapped with Geometry.LU so the panel can show
                // it in display units.
                Point3d loc = ((Point) geom).loc;
                d_location.load(new UnitPoint3D(loc, Geometry.LU));
            }

            @Override
            public Point save() {
                // Converts the panel value back to Geometry.LU before building the Point.
                UnitPoint3D nonStatLoc = d_location.save();
                return new Point(nonStatLoc.getPoint3dValue(Geometry.LU));
            }

            @Override
            public guiPanel getEditorPanel() { return this; }

        }

        /**
         * Used for either a point array or a box array; the delta field is only
         * shown for box arrays.
         */
        private static class LinearArrayGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;
            private final Mode d_mode;
            private final Type d_type;

            /**
             * The number of array points is limited to the range 2 to 100 by the field's
             * validator.
             */
            private final ValueField<Integer> d_numPoints;
            private final Point3DPanel d_p1;
            private final Point3DPanel d_p2;
            private final Point3DPanel d_delta;
            private final guiComboBox<ArrayProfile> d_arrayOptionCombo;

            public LinearArrayGeomEditor(Type type, Mode mode) {
                setLayout(new MigLayout());
                d_mode = mode;
                d_type = type;
                // The constructor is shared by point and box arrays, and the delta row is created
                // only for box arrays.
                d_numPoints = ValueFields.intFld(IntVR.between(2, 100, true, true));
                d_p1 = new Point3DPanel(Intl.intl("Point 1:"), false, 0, true, false);
                d_p2 = new Point3DPanel(Intl.intl("Point 2:"), false, 0, true, false);
                d_arrayOptionCombo = new ArrayTypeComboBox();
                
                add(new guiLabel(Intl.intl("Profile:")), "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
                add(d_arrayOptionCombo, "grow, gaptop 0, gapleft 0, gapbottom 3, gapright 6, span 2, wrap");
                add(new guiLabel(Intl.intl("Num Points:")), "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
                add(d_numPoints, "grow, gaptop 0, gapleft 0, gapbottom 3, gapright 6, span 2, wrap");

                d_p1.addToPanel(this, 0, 0);
                d_p2.addToPanel(this, 0, 0);
                // For point arrays d_delta stays null, so every use of it is guarded by the array
                // type.
                if(isBoxArrayType()) {
                    d_delta = new Point3DPanel(Intl.intl("Delta:"), false, 0, true, false);
                    d_delta.addToPanel(this, 0, 0);
                } else {
                    d_delta = null;
                }
            }

            private boolean isBoxArrayType() { return d_type.equals(Type.BOX_ARRAY); }

            /**
             * Builds a LinearArray with the selected profile, both end points in Geometry.LU, the
             * delta and the point count.
             */
            @Override
            public IStatGeom save() {
                final int numPoints = d_numPoints.getValue().intValue();

                final UnitPoint3D up1 = d_p1.save();
                final UnitPoint3D up2 = d_p2.save();
                // Point arrays always save a zero delta, since they have no delta field.
                final Point3d delta = 
                        isBoxArrayType() ? d_delta.save().getPoint3dValue(Geometry.LU) : new Point3d();
                
                return new IStatGeom.LinearArray(
                    d_arrayOptionCombo.getSelectedItem(),
                    up1.getPoint3dValue(Geometry.LU),
                    up2.getPoint3dValue(Geometry.LU),
                    delta,
                    numPoints
                );
            }

            /**
             * The default array is steady-state, runs from (0,0,0) to (1,1,1) with a zero delta,
             * and has 2 points, the smallest count the field accepts.
             */
            @Override
            public void init() {
                load(new IStatGeom.LinearArray(
                        ArrayProfile.STEADY_STATE,
                        new Point3d(0,0,0),
                        new Point3d(1,1,1),
                        new Point3d(0,0,0),
                        2
                ));
            }
     
            /**
             * Expects a LinearArray; the delta is loaded only when the geometry itself is a box
             * array.
             */
            @Override
            public void load(IStatGeom geom) {
                final IStatGeom.LinearArray arrayGeom = (IStatGeom.LinearArray) geom;
                d_numPoints.setValue(arrayGeom.numPoints);

                d_p1.load(new UnitPoint3D(arrayGeom.p1, Geometry.LU));
                d_p2.load(new UnitPoint3D(arrayGeom.p2, Geometry.LU));
                
                if(geom.getType().equals(Type.BOX_ARRAY)) {
                    d_delta.load(new UnitPoint3D(arrayGeom.delta.x, arrayGeom.delta.y, arrayGeom.delta.z, Geometry.LU));
                }
                d_arrayOptionCombo.setSelectedItem(arrayGeom.profile);
            }

            @Override
            public guiPanel getEditorPanel() { return this; }

            /**
             * GUI field checks run first; only if they pass is the steady-state question asked.
             */
            @Override
            public boolean validateData(boolean showWarn, boolean allowModify) {
                // The base class function will validate GUI elements
                if(!super.validateData(showWarn, allowModify)) return false;

                // Confirm with the user when creating a steady-state array
                if(
                    d_mode.equals(Mode.CREATE) 
                    && d_arrayOptionCombo.getSelectedItem().equals(ArrayProfile.STEADY_STATE)
                    && showWarn 
                ) {
                    // Asked only when creating, because a steady-state array cannot be used as an
                    // input to controls or other devices.
                    int userChoice = JOptionPane.showConfirmDialog(getParent(), 
                            Intl.intl("Devices with `Profile` set to `Steady-State` cannot be used as inputs to controls or other devices. Do you want to proceed?"), 
                            Intl.intl("Warning"), 
                            JOptionPane.YES_NO_OPTION);
                    // Only an explicit No stops validation here; any other answer lets it
                    // continue.
                    if(userChoice == JOptionPane.NO_OPTION) return false;
                }
                
                return true;
            }
    
        }

        /**
         * Edits an axis-aligned rectangle by copying its plane, extents and flipped flag between
         * Rectangle and the rectangle editor.
         */
        private static class PlaneStatGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;
            private AARectangleEditor d_planeEditor;

            public PlaneStatGeomEditor() {
                setLayout(new MigLayout());
                d_planeEditor = new AARectangleEditor(false);
                add(d_planeEditor, "span, wrap");
            }

            @Override
            public void init() {
                // The default comes from an AARectangle built with its no-argument constructor.
                load(new Rectangle(new AARectangle()));
            }

            @Override
            public void load(IStatGeom geom) {
                // Expects a Rectangle; its fields map one to one onto the AARectangle constructor.
                final Rectangle rect = (Rectangle) geom;
                d_planeEditor.load(new AARectangle(
                    rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny, rect.d_maxx, rect.d_maxy, rect.flipped
                ));
            }

            @Override
            public IStatGeom save() {
                return new Rectangle(d_planeEditor.saveData());
            }

            @Override
            public guiPanel getEditorPanel() { return this; }
        }
        
        /**
         * Records either in an axis-aligned box or in a whole mesh, selected by two radio buttons.
         */
        private static class VolumeStatGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;

            private final AABoxGeomEditor d_editor;
            private final GridComboBox d_gridCombo;
            private final guiRadioButton d_gridRb;
            private final guiRadioButton d_boxRb;
            /**
             * True only if the grid manager holds at least one Grid when the editor is built; it
             * is not recomputed later.
             */
            private final boolean d_gridGeomAllowed;

            public VolumeStatGeomEditor(PyroMod pymod) {
                setLayout(new MigLayout());
                d_editor = new AABoxGeomEditor(false, false);
                // Flattening the grid manager's tree and counting Grid entries decides whether the
                // mesh option can work at all.
                d_gridGeomAllowed = (pymod.getGridManager().flatten(Grid.class).size() > 0);
                d_gridCombo = new GridComboBox(pymod.getGridManager());
                
                d_gridRb = new guiRadioButton(Intl.intl("Record in an entire mesh:"));
                d_boxRb = new guiRadioButton(Intl.intl("Record in a volume:"));
                // Grouping the buttons makes box and mesh mutually exclusive.
                new guiButtonGroup(d_boxRb, d_gridRb);
                LinkStatus.link(d_gridRb, d_gridCombo);
                LinkStatus.link(d_boxRb, d_editor);

                add(d_boxRb, "wrap");
                add(d_editor, "span, wrap");
                add(d_gridRb);
                add(d_gridCombo, "span, wrap");
            }

            /**
             * Defaults to a unit box from (0,0,0) to (1,1,1); the mesh controls are disabled when
             * no mesh exists.
             */
            @Override
            public void init() {
                load(new Box(new Point3d(0,0,0), new Point3d(1,1,1)));
                if(!d_gridGeomAllowed) {
                    d_gridRb.setEnabled(false);
                    d_gridCombo.setEnabled(false);
                }
            }

            /**
             * Only BOX and GRID geometries change the panel; any other type leaves it unchanged.
             */
            @Override
            public void load(IStatGeom geom) {
                if(geom.getType().equals(Type.BOX)) {
                    d_boxRb.setSelected(true);
                    d_editor.load((Box) geom);
                } else if(geom.getType().equals(Type.GRID)) {
                    d_gridRb.setSelected(true);
                    d_gridCombo.setSelectedItem(((GridGeom) geom).grid);
                }
            }

            /**
             * A selected box radio gives a Box built from the editor's min and max corners; a
             * selected mesh radio gives a GridGeom for the chosen mesh.
             */
            @Override
            public IStatGeom save() {
                if(d_boxRb.isSelected()) {
                    final AABoxGeom tempGeom = d_editor.save();
                    return new Box(tempGeom.min, tempGeom.max);
                } else if(d_gridRb.isSelected()) {
                    return new GridGeom(d_gridCombo.getSelectedItem());
                } else {
                    // The fallback, used only when neither radio button is selected, is an empty
                    // box at the origin.
                    assert(false);
                    return new Box(new Point3d(), new Point3d());
                }
            }

            @Override
            public guiPanel getEditorPanel() { return this; }
        }
    }

    /**
     * Lists every ArrayProfile value and shows each by its display name with its description as
     * tooltip.
     */
    public static class ArrayTypeComboBox extends guiComboBox<ArrayProfile> {
        private static final long serialVersionUID = 1L;
        
        public ArrayTypeComboBox() {
            super(ArrayProfile.values());
            setRenderer(new ArrayTypeListCellRenderer());
        }

        private static class ArrayTypeListCellRenderer extends DefaultListCellRenderer {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(
                JList list, 
                Object value, 
                int index, 
                boolean isSelected, 
                boolean cellHasFocus
            ) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The combo holds only ArrayProfile values, so the cast matches every item it
                // renders.
                final ArrayProfile profile = (ArrayProfile) value;
                setText(profile.name);
                setToolTipText(profile.description);
                return this;
            }
        }
    }
}
