/*
 * Edits one or more flow measuring devices at once, combining a data panel that picks the measured
 * quantity, species, mass subtype and flow direction with an axis-aligned rectangle geometry
 * editor. The geometry editor's plane combo index is read lazily by the data panel to choose the
 * X, Y or Z variant of directional quantities, so the two editors share that selection. Loading
 * must happen before the shared-quantity check or loadQuantity is used, because load installs the
 * supplier they read. Saving writes the panel's current quantity and direction back to every
 * device in the collection.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Editor for flow measuring devices, pairing the shared data panel with the rectangle geometry
 * editor.
 */
public class FlowMeasurerEditor extends ADevcEditor<FlowMeasurer> {
    /**
     * Holds every measurement setting; the alarm panel, load, save and validation all read or
     * write through it.
     */
    private final FlowMeasurerDataPanel d_dataPanel;
    private final AARectangleEditor d_geomEditor = new AARectangleEditor(true);

    public FlowMeasurerEditor(PyroMod pyMod) {
        super();
        // The supplier reads the plane combo each time it is called, so getQuantity always uses
        // the plane shown at that moment rather than the one selected at construction.
        d_dataPanel =
                new FlowMeasurerDataPanel(pyMod, () -> d_geomEditor.getPlaneCB().getSelectedIndex());
    }

    @Override
    public String getDesc() {
        return Intl.intl("Flow Measuring Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("FLOW");
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The alarm panel starts from the current quantity and is refreshed when anything that
        // affects getQuantity changes: the measure type, either mass subtype, the species, or the
        // plane, which picks the X, Y or Z variant.
        final AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.getQuantity());
        // Item listeners fire for both the DESELECTED and the SELECTED event of one change, so
        // setCurrentMsr can run twice; the last call sees the final selection.
        final ItemListener quantChangeHandler = e -> alarmPanel.setCurrentMsr(d_dataPanel.getQuantity());
        d_dataPanel.d_measureCombo.addItemListener(quantChangeHandler);
        d_dataPanel.d_massSolidSubtypeCombo.addItemListener(quantChangeHandler);
        d_dataPanel.d_massGasSubtypeCombo.addItemListener(quantChangeHandler);
        d_dataPanel.d_specCombo.addItemListener(quantChangeHandler);
        d_geomEditor.getPlaneCB().addItemListener(quantChangeHandler);
        return alarmPanel;
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return d_geomEditor;
    }

    @Override
    public Collection<FlowMeasurer> create() {
        // The direction is null when nothing is selected, for example after loading devices whose
        // directions differ.
        final Integer flowDirNullable = d_dataPanel.getFlowDir();
        // A missing direction falls back to 2, the third option, which the direction renderer
        // shows as "Both" for gas-phase types and "Auto" for boundary types.
        final int flowDir = flowDirNullable != null ? flowDirNullable : 2;
        // The new device gets an empty name, the panel's current quantity and a fresh rectangle;
        // Arrays.asList gives a fixed-size list of one element.
        final Collection<FlowMeasurer> result = Arrays
                .asList(new FlowMeasurer("", d_dataPanel.getQuantity(), new AARectangle(), flowDir));
        // save writes the quantity again and, when a direction is selected, sets the direction
        // from the combo. This keeps the new device consistent with what the panel shows.
        save(result);
        return result;
    }

    @Override
    public void load(Collection<FlowMeasurer> fm) {
        d_dataPanel.load(fm);
        // The geometry editor follows the measure combo's enabled state. loadQuantity disables
        // that combo when the loaded devices do not share one quantity, so the plane cannot then
        // be changed either.
        d_geomEditor.setEnabled(d_dataPanel.d_measureCombo.isEnabled());
    }

    @Override
    public void save(Collection<FlowMeasurer> msr) {
        d_dataPanel.save(msr);
    }

    @Override
    public boolean enableAlarmPanel() {
        // The alarm panel is only usable when every loaded device has the same quantity, as
        // decided by the supplier set in load.
        return d_dataPanel.isValidSharedQuantity();
    }


    @Override
    public boolean validateData(Component parent, Collection<FlowMeasurer> loadedObjs,
            boolean showWarn, boolean allowModify) {
        // A null collection counts as valid without any check.
        if (loadedObjs == null) {
            return true;
        }

        // An empty collection yields true because allMatch calls nothing. Otherwise the result
        // comes from MsrDeviceEditorUtil.validateData on the whole collection and the panel's
        // current quantity.
        return loadedObjs.stream().allMatch(loadedObj -> MsrDeviceEditorUtil.validateData(parent,
                loadedObjs, d_dataPanel.getQuantity(), showWarn, allowModify));
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    //---------------------------------------------------------------------


    public static class FlowMeasurerDataPanel extends guiPanel {
        static final long serialVersionUID = 1L;

        /**
         * The measure type combo drives the rest of the panel: its listener sets the direction
         * label and which species and subtype rows are visible.
         */
        private final guiComboBox<MeasureType> d_measureCombo;
        private final guiComboBox<MassGasType> d_massGasSubtypeCombo;
        private final guiComboBox<MassSolidType> d_massSolidSubtypeCombo;
        /**
         * Holds 0, 1 and 2; the renderer below maps them to labels.
         */
        private final guiComboBox<Integer> d_directionCombo;
        private final guiComboBox<ExSpec> d_specCombo;
        private final guiLabel d_directionLbl;
        private final guiLabel d_massGasLbl;
        private final guiLabel d_massSolidLbl;
        private final guiLabel d_specLbl;

        // plane logic interpreter
        private final Supplier<Integer> d_planeLogicInterpreter;
        /**
         * Set by load. Until load runs it is null, so isValidSharedQuantity and loadQuantity must
         * not be called before load.
         */
        private Supplier<Boolean> d_isSingleSharedQuant;

        public FlowMeasurerDataPanel(PyroMod pyMod,
                Supplier<Integer> planeInfoSupplier) {
            super();
            setLayout(new GridBagLayout());
            d_planeLogicInterpreter = planeInfoSupplier;

            // --- create gui elements ---
            // labels
            d_directionLbl = new guiLabel(Intl.intl("Flow Direction:"));
            d_massGasLbl = new guiLabel(Intl.intl("Component:"));
            d_massSolidLbl = new guiLabel(Intl.intl("Component:"));
            d_specLbl = new guiLabel(Intl.intl("Species:"));

            // getQuantity treats a null species selection as "no species" and picks the NOSPEC
            // variant of a mass quantity.
            d_specCombo = new ExSpecComboBox(pyMod.getExSpecList(), null, Intl.intl("All"));

            // measurement type combo box
            d_measureCombo = new guiComboBox<>(new MeasureType[]{MeasureType.ENTHALPY, MeasureType.ENTHALPY_BOUNDARY, MeasureType.MASS, MeasureType.MASS_BOUNDARY, MeasureType.VOLUME, MeasureType.VOLUME_BOUNDARY});
            // Shows each type's display string. A null value, as left by loadQuantity when a
            // quantity matches no type, renders as an empty cell.
            d_measureCombo.setRenderer(new DefaultListCellRenderer() {
                static final long serialVersionUID = 1L;

                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
                    final String displayStr = value != null ? ((MeasureType) value).displayString : "";
                    setText(displayStr);
                    return this;
                }
            });

            // gas phase mass flow sub-type combo box
            d_massGasSubtypeCombo = new guiComboBox<MassGasType>(new MassGasType[]{MassGasType.DEFAULT,MassGasType.TOTAL,MassGasType.ADVECTIVE,MassGasType.DIFFUSIVE});
            // Shows the gas-phase mass subtype's display string.
            d_massGasSubtypeCombo.setRenderer(new DefaultListCellRenderer() {
                static final long serialVersionUID = 1L;

                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
                    setText(((MassGasType) value).displayString);
                    return this;
                }
            });

            // boundary mass flow sub-type combo box
            d_massSolidSubtypeCombo = new guiComboBox<MassSolidType>(new MassSolidType[]{MassSolidType.DEFAULT,MassSolidType.WALL,MassSolidType.TOTAL_WALL});
            // Shows the boundary mass subtype's display string.
            d_massSolidSubtypeCombo.setRenderer(new DefaultListCellRenderer() {
                static final long serialVersionUID = 1L;

                public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
                    setText(((MassSolidType) value).displayString);
                    return this;
                }
            });

            // direction combo box
            d_directionCombo = new guiComboBox<>(new Integer[]{0, 1, 2});

            // 0 shows "Positive" and 1 shows "Negative". 2, and any other value, depends on the
            // current measure type: with VOLUME selected (GAS) it shows "Both", with MASS_BOUNDARY
            // (SOLID) it shows "Auto". Null, as for mixed directions, renders empty.
            d_directionCombo.setRenderer(new MappedListCellRenderer<>(flowDir -> {
                if (flowDir == null) {
                    return "";
                }
                switch (flowDir) {
                    case 0:
                        return Intl.intl("Positive");
                    case 1:
                        return Intl.intl("Negative");
                    default:
                        final MeasureType item = d_measureCombo.getSelectedItem();
                        final QuantityType itemType = item != null ? item.type : null;
                        return QuantityType.GAS.equals(itemType) ? Intl.intl("Both") : Intl.intl("Auto");
                }
            }));
            // Fixing the minimum at the preferred size keeps the grid bag layout from shrinking
            // the combo below its text width.
            d_directionCombo.setMinimumSize(d_directionCombo.getPreferredSize());
            // 2 is the default direction, the same fallback create uses.
            d_directionCombo.setSelectedItem(2);

            // --- define listeners ---
            d_measureCombo.addItemListener(evt -> {
                // The label only changes on SELECTED events. The visibility updates below run for
                // every event, since they just re-read the current selection.
                updateDirectionLbl(evt);
                updateMassGasElements();
                updateMassSolidElements();
                updateSpecEditor();
                // Packing resizes the containing window, because showing or hiding the species and
                // subtype rows changes the panel's preferred size.
                PyroGuiUtil.pack(this);
            });

            // --- add elements to pane ---
            final GridBagHelper gb = new GridBagHelper(this);
            // Rows go top to bottom in this order; hidden rows still keep their grid positions.
            gb.addRow(Intl.intl("Measurement Type:"), d_measureCombo, 0);
            gb.addRow(d_specLbl, d_specCombo, 0);
            gb.addRow(d_massGasLbl, d_massGasSubtypeCombo, 0);
            gb.addRow(d_massSolidLbl, d_massSolidSubtypeCombo, 0);
            gb.addRow(d_directionLbl, d_directionCombo, 0);
            gb.finalizeRows();

            // No item event has fired yet, so the visibility of the species and subtype rows is
            // set once here to match the starting measure type.
            updateMassSolidElements();
            updateMassGasElements();
            updateSpecEditor();

        }

        /**
         * Gas-phase types label the direction "Flow Direction:" and boundary types "Wall Normal:",
         * so the same 0/1/2 values are read against different references.
         */
        private void updateDirectionLbl(final ItemEvent evt) {

            // loadQuantity's setSelectedItem(null) fires only a DESELECTED event, which leaves no
            // selected item. This check keeps .type from being read on null.
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                final QuantityType qt = d_measureCombo.getSelectedItem().type;
                if (qt == QuantityType.GAS) {
                    d_directionLbl.setText(Intl.intl("Flow Direction:"));
                } else {
                    d_directionLbl.setText(Intl.intl("Wall Normal:"));
                }
                // Marks the combo for re-layout after the label text changes; the listener then
                // packs the panel.
                d_directionCombo.invalidate();
            }

        }

        /**
         * The species row is shown for the two mass types only. Those are also the only branches
         * in getQuantity that use the species.
         */
        private void updateSpecEditor() {

            final MeasureType item = d_measureCombo.getSelectedItem();
            final boolean show =
                    MeasureType.MASS.equals(item) || MeasureType.MASS_BOUNDARY.equals(item);

            d_specLbl.setVisible(show);
            d_specCombo.setVisible(show);

        }

        /**
         * The gas-phase subtype row is shown only for mass flow in the gas phase.
         */
        private void updateMassGasElements() {

            final MeasureType item = d_measureCombo.getSelectedItem();
            final boolean show = MeasureType.MASS.equals(item) ;

            d_massGasLbl.setVisible(show);
            d_massGasSubtypeCombo.setVisible(show);

        }

        /**
         * The boundary subtype row is shown only for mass flow at a boundary.
         */
        private void updateMassSolidElements() {

            final MeasureType item = d_measureCombo.getSelectedItem();
            final boolean show = MeasureType.MASS_BOUNDARY.equals(item);

            d_massSolidLbl.setVisible(show);
            d_massSolidSubtypeCombo.setVisible(show);
        }

        /**
         * Returns null when the direction combo has no selection.
         */
        public Integer getFlowDir() {
            return d_directionCombo.getSelectedItem();
        }

        /**
         * Maps the measure type, the subtype, the species and the plane to one quantity. For
         * example, MASS with ADVECTIVE, plane 1 and no species gives NOSPEC_MASS_FLOW_Y_ADVECTIVE.
         * The boundary types ignore the plane. A plane other than 0, 1 or 2 leaves directional
         * types null.
         */
        public IQuantity getQuantity() {
            // No measure type (mixed or unrecognised quantities) gives null, and save then leaves
            // the devices' quantities unchanged.
            if (d_measureCombo.getSelectedItem() == null) {
                return null;
            }
            IQuantity quant = null;
            final int plane = d_planeLogicInterpreter.get();
            // The species is read even when its row is hidden, but only the mass branches pass it
            // on. A leftover selection has no effect on volume or enthalpy quantities.
            final ExSpec spec = d_specCombo.getSelectedItem();
            if (d_measureCombo.getSelectedItem().equals(MeasureType.VOLUME)) {
                if (plane == 0) {
                    quant = Quantity.VOLUME_FLOW_X.create();
                } else if (plane == 1) {
                    quant = Quantity.VOLUME_FLOW_Y.create();
                } else if (plane == 2) {
                    quant = Quantity.VOLUME_FLOW_Z.create();
                }
            } else if (d_measureCombo.getSelectedItem().equals(MeasureType.VOLUME_BOUNDARY)) {
                quant = Quantity.VOLUME_FLOW_BOUNDARY.create();
            } else if (d_measureCombo.getSelectedItem().equals(MeasureType.MASS)) {
                if ( d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.DEFAULT)) {
                    if (plane == 0) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_X.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_X.create(spec);
                        }
                    } else if (plane == 1) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Y.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Y.create(spec);
                        }
                    } else if (plane == 2) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Z.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Z.create(spec);
                        }
                    }
                } else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.TOTAL)) {
                    if (plane == 0) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_X_TOTAL.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_X_TOTAL.create(spec);
                        }
                    } else if (plane == 1) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Y_TOTAL.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Y_TOTAL.create(spec);
                        }
                    } else if (plane == 2) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Z_TOTAL.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Z_TOTAL.create(spec);
                        }
                    }
                }else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.ADVECTIVE)) {
                    if (plane == 0) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_X_ADVECTIVE.create(spec);
                        }
                    } else if (plane == 1) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE.create(spec);
                        }
                    } else if (plane == 2) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE.create(spec);
                        }
                    }
                }else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.DIFFUSIVE)) {
                    if (plane == 0) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE.create(spec);
                        }
                    } else if (plane == 1) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE.create(spec);
                        }
                    } else if (plane == 2) {
                        if (spec == null) {
                            quant = Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE.create();
                        } else {
                            quant = Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE.create(spec);
                        }
                    }

                }

            } else if (d_measureCombo.getSelectedItem().equals(MeasureType.MASS_BOUNDARY)) {
                if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.DEFAULT)) {
                    if (spec == null) {
                        quant = Quantity.NOSPEC_MASS_FLOW.create();
                    } else {
                        quant = Quantity.SPEC_MASS_FLOW.create(spec);
                    }
                }else if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.WALL)) {
                    if (spec == null) {
                        quant = Quantity.NOSPEC_MASS_FLOW_WALL.create();
                    } else {
                        quant = Quantity.SPEC_MASS_FLOW_WALL.create(spec);
                    }
                }else if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.TOTAL_WALL)){
                    if (spec == null){
                        quant = Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL.create();
                    }else{
                        quant = Quantity.SPEC_TOTAL_MASS_FLOW_WALL.create(spec);
                    }
                }

            } else if (d_measureCombo.getSelectedItem().equals(MeasureType.ENTHALPY)) {
                if (plane == 0) {
                    quant = Quantity.ENTHALPY_FLOW_X.create();
                } else if (plane == 1) {
                    quant = Quantity.ENTHALPY_FLOW_Y.create();
                } else if (plane == 2) {
                    quant = Quantity.ENTHALPY_FLOW_Z.create();
                }
            } else if (d_measureCombo.getSelectedItem().equals(MeasureType.ENTHALPY_BOUNDARY)) {
                quant = Quantity.ENTHALPY_FLOW_WALL.create();
            }
            return quant;
        }

        /**
         * Calls the supplier installed by load, so the answer reflects the devices' quantities at
         * call time.
         */
        public boolean isValidSharedQuantity() {
            return d_isSingleSharedQuant.get();
        }

        /**
         * Sets the combos to show the given quantity. The species is cleared first and then taken
         * from the first object of an ObjectQuantity. The measure combo is cleared and set by
         * whichever block matches. Example: SPEC_MASS_FLOW_WALL selects MASS_BOUNDARY and WALL. A
         * null or unmatched quantity leaves the measure combo empty.
         */
        public void loadQuantity(IQuantity quantContainer) {

            final Quantity quant = quantContainer != null ? quantContainer.get() : null;

            final boolean enableQuantCombo = d_isSingleSharedQuant.get();
            // Clearing first ensures that a quantity without an object selects no species rather
            // than keeping the previous one.
            d_specCombo.setSelectedItem(null);

            if (quantContainer instanceof ObjectQuantity) {
                // The first object is taken to be the species that getQuantity passed to a SPEC
                // quantity's create.
                final ExSpec selSpec = (ExSpec) ((ObjectQuantity) quantContainer).objects[0];
                d_specCombo.setSelectedItem(selSpec);
            }

            // Each setSelectedItem fires the measure listener, which refreshes the visibility of
            // rows and packs the panel to suit the new selection.
            d_measureCombo.setSelectedItem(null);
            if (Quantity.VOLUME_FLOW_X.equals(quant) || Quantity.VOLUME_FLOW_Y
                    .equals(quant) || Quantity.VOLUME_FLOW_Z.equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.VOLUME);
            }
            if (Quantity.VOLUME_FLOW_BOUNDARY.equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.VOLUME_BOUNDARY);
            }

            if (Quantity.NOSPEC_MASS_FLOW_X.equals(quant) || Quantity.NOSPEC_MASS_FLOW_Y
                    .equals(quant) || Quantity.NOSPEC_MASS_FLOW_Z.equals(quant) || Quantity.SPEC_MASS_FLOW_X
                        .equals(quant) || Quantity.SPEC_MASS_FLOW_Y.equals(quant) || Quantity.SPEC_MASS_FLOW_Z
                            .equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.MASS);
                d_massGasSubtypeCombo.setSelectedItem(MassGasType.DEFAULT);
                // The subtype combo is only enabled or disabled in the block that matches, so a
                // subtype combo for another family keeps its previous enabled state.
                d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
            }

            if (Quantity.NOSPEC_MASS_FLOW_X_TOTAL.equals(quant) || Quantity.NOSPEC_MASS_FLOW_Y_TOTAL
                    .equals(quant) || Quantity.NOSPEC_MASS_FLOW_Z_TOTAL.equals(quant) || Quantity.SPEC_MASS_FLOW_X_TOTAL
                        .equals(quant) || Quantity.SPEC_MASS_FLOW_Y_TOTAL.equals(quant) || Quantity.SPEC_MASS_FLOW_Z_TOTAL
                            .equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.MASS);
                d_massGasSubtypeCombo.setSelectedItem(MassGasType.TOTAL);
                d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
            }

            if (Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE.equals(quant) || Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE
                    .equals(quant) || Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE.equals(quant) || Quantity.SPEC_MASS_FLOW_X_ADVECTIVE
                        .equals(quant) || Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE.equals(quant) || Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE
                            .equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.MASS);
                d_massGasSubtypeCombo.setSelectedItem(MassGasType.ADVECTIVE);
                d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
            }

            if (Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE.equals(quant) || Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE
                    .equals(quant) || Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE.equals(quant) || Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE
                        .equals(quant) || Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE.equals(quant) || Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE
                            .equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.MASS);
                d_massGasSubtypeCombo.setSelectedItem(MassGasType.DIFFUSIVE);
                d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
            }

            if (Quantity.NOSPEC_MASS_FLOW.equals(quant) || Quantity.SPEC_MASS_FLOW.equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
                d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.DEFAULT);
                d_massSolidSubtypeCombo.setEnabled(enableQuantCombo);
            }

            if (Quantity.NOSPEC_MASS_FLOW_WALL.equals(quant) || Quantity.SPEC_MASS_FLOW_WALL
                    .equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
                d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.WALL);
                d_massSolidSubtypeCombo.setEnabled(enableQuantCombo);
            }

            if (Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL.equals(quant) || Quantity.SPEC_TOTAL_MASS_FLOW_WALL
                    .equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
                d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.TOTAL_WALL);
                d_massSolidSubtypeCombo.setEnabled(enableQuantCombo);
            }

            if (Quantity.ENTHALPY_FLOW_X.equals(quant) || Quantity.ENTHALPY_FLOW_Y
                    .equals(quant) || Quantity.ENTHALPY_FLOW_Z.equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.ENTHALPY);
            }
            if (Quantity.ENTHALPY_FLOW_WALL.equals(quant)) {
                d_measureCombo.setSelectedItem(MeasureType.ENTHALPY_BOUNDARY);
            }
            // When the devices differ, the measure combo is disabled. load and the editor's load
            // then disable the direction combo and the geometry editor too.
            d_measureCombo.setEnabled(enableQuantCombo);

        }

        public void load(Collection<FlowMeasurer> fm) {
            // The supplier re-evaluates the stream on each call. Quantities are compared with
            // distinct, so one or no distinct value counts as shared.
            d_isSingleSharedQuant =
                    () -> fm.stream().map(AMeasuringDevc::getQuantity).distinct().count() <= 1;

            final boolean shouldEnable = d_isSingleSharedQuant.get();
            // With a shared quantity the first device supplies it. Otherwise null clears the
            // measure combo.
            loadQuantity(shouldEnable ? fm.stream().iterator().next().getQuantity() : null);

            // The helper receives every device's direction, so the combo can show the common value
            // or reflect that the values differ.
            DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_directionCombo, fm.stream()
                    .map(FlowMeasurer::getFlowDir).toList());
            // The direction can only be edited when the devices share one quantity.
            d_directionCombo.setEnabled(shouldEnable);

        }

        public void save(Collection<FlowMeasurer> fm) {
            // A null quantity leaves every device's quantity as it was. Otherwise the one object
            // returned here is passed to each device's setQuantity.
            final IQuantity newMsr = getQuantity();
            if (newMsr != null) {
                for (FlowMeasurer f : fm) {
                    f.setQuantity(newMsr);
                }
            }

            // Directions are written only when the helper reports a selection, so an unselected
            // combo keeps the devices' own directions.
            final Optional<Integer> dir = DeviceEditorUtil.getSelectedItemOrEmpty(d_directionCombo);

            if (dir.isPresent()) {
                for (FlowMeasurer f : fm) {
                    f.setFlowDir(d_directionCombo.getSelectedItem());
                }
            }
        }

        //--// Inner Classes //---------------------------------------------------------------

        private enum MeasureType {
            /**
             * GAS or SOLID decides the direction label and whether direction 2 reads "Both" or
             * "Auto".
             */
            VOLUME(Intl.intl("Volume Flow in the Gas Phase"), QuantityType.GAS),
            VOLUME_BOUNDARY(Intl.intl("Volume Flow at a Boundary"),QuantityType.SOLID),
            MASS(Intl.intl("Mass Flow in the Gas Phase"),QuantityType.GAS), 
            MASS_BOUNDARY(Intl.intl("Mass Flow at a Boundary"),QuantityType.SOLID),
            ENTHALPY(Intl.intl("Enthalpy Flow in the Gas Phase"),QuantityType.GAS),
            ENTHALPY_BOUNDARY(Intl.intl("Enthalpy Flow at a Boundary"),QuantityType.SOLID);

            public final String displayString;
            public final QuantityType type;

            MeasureType(String displayString, QuantityType type) {
                this.displayString = displayString;
                this.type = type;
            }
        }
        /**
         * Subtypes of gas-phase mass flow; each picks a family of X/Y/Z quantities in getQuantity.
         */
        private enum MassGasType {
            DEFAULT(Intl.intl("Default")),
            TOTAL(Intl.intl("Total Mass Flux")), 
            ADVECTIVE(Intl.intl("Advective Mass Flux")),
            DIFFUSIVE(Intl.intl("Diffusive Mass Flux"));

            public final String displayString;

            MassGasType(String displayString) {
                this.displayString = displayString;
            }
        }

        /**
         * Subtypes of boundary mass flow; each picks a SPEC/NOSPEC pair of quantities without an
         * axis.
         */
        private enum MassSolidType {
            DEFAULT(Intl.intl("Default")),
            WALL(Intl.intl("Mass Flux Wall")), 
            TOTAL_WALL(Intl.intl("Total Mass Flux Wall"));

            public final String displayString;

            MassSolidType(String displayString) {
                this.displayString = displayString;
            }
        }


    }

}
