/*
 * Edits the particle type, initial droplet count and mass insertion of one or several particle
 * clouds, and defines the two reusable panels for the count and the insertion. The editor reads
 * the selection through Composite property adapters, hands each panel its share in load, and
 * collects their results in save. The particle combo drives updateEnabled, which tells both panels
 * whether the particle is massless. It also tells the count panel whether every cloud has volume,
 * since point-located clouds are limited to a fixed count. Each panel keeps its own widgets and is
 * driven through loadData, updateEnabled and saveData.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.Property;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

/** Editor for particle clouds: the particle, how many droplets start in it and how mass is inserted. */
public class PartCloudEditor implements ModelObjectDialog.IEditor<PartCloud> {
    private final ParticleComboBox d_partCB;
    /**
     * Built with mixed values allowed, so blank count fields can stand for clouds that differ.
     */
    private final DropletCountPanel d_countPnl = new DropletCountPanel(true);
    /**
     * Built for the dialog, so it has no control input of its own; the dialog's control input
     * added in add is used instead.
     */
    private final InsertionPanel d_insertPnl;
    private boolean d_geom3d = true; // false when the clouds are particle locations (points)

    public PartCloudEditor(ModelObjectDialog dlg, PyroMod mod) {
        d_partCB = new ParticleComboBox(mod.getPartList(), null, null);
        d_insertPnl = new InsertionPanel(mod, dlg.getNameSource(), true);
        d_partCB.addItemListener(e -> updateEnabled());
    }

    private void updateEnabled() {
        Particle p = d_partCB.getSelectedItem();
        // Massless only for a chosen tracer particle; an empty combo counts as not massless. The
        // insertion panel ignores its geometry argument, so true is passed.
        Property<Boolean> massless = Property.of(p != null && p.isType(Particle.Type.TRACER));
        d_countPnl.updateEnabled(massless, Property.of(d_geom3d));
        d_insertPnl.updateEnabled(massless, Property.of(true));
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("Particle Cloud Properties");
    }

    @Override
    public Class<PartCloud> getType() {
        return PartCloud.class;
    }

    @Override
    public void add(ModelObjectDialog dialog, guiPanel basePanel) {
        basePanel.add(new guiLabel(Intl.intl("Particle Type:")), "grow");
        basePanel.add(d_partCB, "span, grow");
        dialog.addColor(basePanel);
        dialog.addControlInput(basePanel);
        basePanel.add(d_countPnl, "span, grow");
        basePanel.add(d_insertPnl, "span, grow");
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        return List.of();
    }

    @Override
    public boolean isControllable(PartCloud obj) {
        return obj.isControllable();
    }

    @Override
    public boolean validateData(Component owner, Collection<? extends PartCloud> objs, boolean showWarn,
            boolean allowModify) {
        // An empty particle combo is rejected unless it is empty because the clouds hold differing
        // particles, in which case save leaves them unchanged.
        if (d_partCB.getSelectedItem() == null && Composite.getProperty(PartCloud.partProp, objs) != Composite.NON_UNIFORM) {
            if (showWarn)
                thunderheadeng.gui.guiDialog.showInvalidEntryMessage(owner, Intl.intl("A particle type is required."));
            return false;
        }
        // Both panels must then accept their own input.
        return d_countPnl.validateData(showWarn, allowModify) && d_insertPnl.validateData(showWarn, allowModify);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load(PyroMod mediator, Collection<? extends PartCloud> objs) {
        // Computed before updateEnabled runs below: one point-located cloud in the selection makes
        // the whole count panel fixed-count only.
        d_geom3d = objs.stream().noneMatch(c -> c.getPartCloudGeom() instanceof thunderheadeng.geometry.objs.Point);
        Object p = Composite.getProperty(PartCloud.partProp, objs);
        d_partCB.setSelectedItem(p instanceof Particle part ? part : null);
        d_countPnl.loadData(Composite.getProp(PartCloud.initDropsProp, objs));
        Object ins = Composite.getProperty(PartCloud.insertionProp, objs);
        // Differing insertions load as null, which leaves the panel's previous mode and values in
        // place; no control is passed since the dialog handles it.
        d_insertPnl.loadData(ins instanceof PartCloud.IInsertion i ? i : null, null);
        updateEnabled();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<IActionOp> save(Component owner, PyroMod mediator, int type, Collection<? extends PartCloud> objs) {
        Particle p = d_partCB.getSelectedItem();
        if (p != null)
            Composite.setProperty(PartCloud.partProp, p, objs);
        // Written for the whole selection on every save; whether a blank field keeps each cloud's
        // count is left to the non-uniform property saveData returns.
        Composite.setProp(PartCloud.initDropsProp, d_countPnl.saveData(), objs);
        // Only the insertion half is used; the control half is null for a panel built for the
        // dialog.
        PartCloud.IInsertion ins = d_insertPnl.saveData().v1;
        // Clouds that differ in their insertion keep it unless the user edits the panel.
        if (ins != null && (d_insertPnl.isModified() || Composite.getProperty(PartCloud.insertionProp, objs) != Composite.NON_UNIFORM))
            Composite.setProperty(PartCloud.insertionProp, ins, objs);
        return Optional.empty();
    }

    /** How many droplets a cloud starts with: a fixed number, a number per mesh cell, or a density. */
    public static class DropletCountPanel extends guiPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Index 0 is a fixed count, 1 a count per cell and 2 a density; updateFields, loadData and
         * saveData all rely on this order.
         */
        private static final String[] KINDS = { Intl.intl("Number of Particles"),
                Intl.intl("Particles per Cell"), Intl.intl("Particle Density") };

        private final guiComboBox<String> d_kind = new guiComboBox<>(KINDS);
        private final ValueField<Integer> d_count = ValueFields.intFld(1, IntVR.above(1, true));
        private final guiCheckBox d_cellCentered = new guiCheckBox(Intl.intl("Cell Centered"));
        private final ValueField<UnitDouble> d_density = ValueFields.udFld(UnitSystem.getSource(55));
        /**
         * False once updateEnabled learns that some cloud is a point; then only index 0 is
         * offered.
         */
        private boolean d_geom3d = true;

        /** @param allowMixed whether the panel may show (and keep) differing values of several clouds */
        public DropletCountPanel(boolean allowMixed) {
            super(new MigLayout("insets 0, gap 6"));
            d_count.setNullAllowed(allowMixed);
            d_density.setNullAllowed(allowMixed);
            // Preset so a switch to density starts from a value rather than blank.
            d_density.setValue(SIUS.newud(1.0, 55));
            add(new guiLabel(Intl.intl("Initial Particles:")));
            add(d_kind, "wrap");
            add(new guiLabel(""));
            add(d_count, "split 3, growx");
            add(d_density, "growx");
            add(d_cellCentered, "wrap");
            d_kind.addItemListener(e -> updateFields());
            updateFields();
        }

        private void updateFields() {
            int k = d_kind.getSelectedIndex();
            // The count field serves indices 0 and 1, the cell-centered box only 1 and the density
            // field only 2; revalidate lays the panel out again after the visibility change.
            d_count.setVisible(k != 2);
            d_cellCentered.setVisible(k == 1);
            d_density.setVisible(k == 2);
            revalidate();
        }

        public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d) {
            // Non-uniform geometry counts as 3D here; only a uniform false forces the fixed count
            // and locks the kind combo.
            d_geom3d = !geom3d.isUniform() || geom3d.get();
            if (!d_geom3d && d_kind.getSelectedIndex() != 0)
                d_kind.setSelectedIndex(0);
            d_kind.setEnabled(d_geom3d);
        }

        public void loadData(Property<PartCloud.IDropletCount> prop) {
            // A non-uniform property is treated like null and ends in the last branch: fixed-count
            // mode with an empty count field.
            PartCloud.IDropletCount c = prop.isUniform() ? prop.get() : null;
            if (c instanceof PartCloud.PerCellCount pc) {
                d_kind.setSelectedIndex(1);
                d_count.setValue(pc.partPerCell);
                d_cellCentered.setSelected(pc.cellCentered);
            } else if (c instanceof PartCloud.DropDensityCount dc) {
                d_kind.setSelectedIndex(2);
                d_density.setValue(dc.d_density);
            } else if (c instanceof PartCloud.ConstDropletCount cc) {
                d_kind.setSelectedIndex(0);
                d_count.setValue(cc.d_dropCount);
            } else {
                d_kind.setSelectedIndex(0);
                d_count.setValue((Integer) null);
            }
            updateFields();
        }

        /** @return the entered count; non-uniform while a needed field is blank (mixed values kept) */
        public Property<PartCloud.IDropletCount> saveData() {
            int k = d_kind.getSelectedIndex();
            if (k == 2)
                return d_density.isEmpty() ? Property.nonUniform()
                        : Property.of(new PartCloud.DropDensityCount(d_density.getValue()));
            // Example: kind 1 with count 4 and Cell Centered ticked gives PerCellCount(4, true),
            // kind 0 with count 4 gives ConstDropletCount(4), and a blank count in either gives
            // non-uniform.
            if (d_count.isEmpty() || d_count.getValue() == null)
                return Property.nonUniform();
            return Property.of(k == 1 ? new PartCloud.PerCellCount(d_count.getValue(), d_cellCentered.isSelected())
                    : new PartCloud.ConstDropletCount(d_count.getValue()));
        }
    }

    /** How mass is inserted into a cloud: once (mass per volume) or periodically (interval and mass rate). */
    public static class InsertionPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        private final guiRadioButton d_once = new guiRadioButton(Intl.intl("Insert Once"));
        private final guiRadioButton d_periodic = new guiRadioButton(Intl.intl("Insert Periodically"));
        private final ValueField<UnitDouble> d_massPerVol = ValueFields.udFld(UnitSystem.getSource(4));
        private final ValueField<UnitDouble> d_dt = ValueFields.udFld(UnitSystem.getSource(2));
        private final ValueField<UnitDouble> d_massPerTime = ValueFields.udFld(UnitSystem.getSource(76));
        private final guiLabel d_mpvLab = new guiLabel(Intl.intl("Mass per Volume:"));
        private final guiLabel d_dtLab = new guiLabel(Intl.intl("Interval:"));
        private final guiLabel d_mptLab = new guiLabel(Intl.intl("Mass per Time:"));
        /**
         * Null when the panel sits in the dialog; loadData and saveData skip it then.
         */
        private final ControlSelPnl d_control;

        /**
         * @param nameSrc the names the control panel gives the edited objects
         * @param inDialog whether the panel sits in the object dialog (whose own control input is
         *        used); otherwise the panel has its own control input
         */
        public InsertionPanel(PyroMod mod, Function<Stream<? extends INamed>, Stream<String>> nameSrc, boolean inDialog) {
            super(new MigLayout("insets 0, gap 6, wrap 2", "[][fill, grow]"));
            new guiButtonGroup(d_once, d_periodic);
            d_once.setSelected(true);
            // Fresh default insertions supply the initial field values for both modes.
            PartCloud.InsertOnce defOnce = new PartCloud.InsertOnce();
            PartCloud.InsertPeriodically defPer = new PartCloud.InsertPeriodically();
            d_massPerVol.setValue(defOnce.massPerVolume);
            d_dt.setValue(defPer.dt);
            d_massPerTime.setValue(defPer.massPerTime);
            add(d_once, "span");
            add(d_mpvLab, "gapleft 18");
            add(d_massPerVol);
            add(d_periodic, "span");
            add(d_dtLab, "gapleft 18");
            add(d_dt);
            add(d_mptLab, "gapleft 18");
            add(d_massPerTime);
            // Only a standalone panel gets a control selector, named through nameSrc; in the
            // dialog nameSrc is unused.
            if (inDialog) {
                d_control = null;
            } else {
                d_control = new ControlSelPnl(mod.getControls());
                d_control.setNameSrc(nameSrc, List.of());
                d_control.addToMig(this);
            }
            d_once.addActionListener(e -> updateFields());
            d_periodic.addActionListener(e -> updateFields());
            updateFields();
        }

        private void updateFields() {
            // The once button's enabled state is the panel-wide switch set by updateEnabled; a
            // field is enabled only when the panel is and its mode is selected.
            boolean en = d_once.isEnabled();
            d_mpvLab.setEnabled(en && d_once.isSelected());
            d_massPerVol.setEnabled(en && d_once.isSelected());
            d_dtLab.setEnabled(en && d_periodic.isSelected());
            d_dt.setEnabled(en && d_periodic.isSelected());
            d_mptLab.setEnabled(en && d_periodic.isSelected());
            d_massPerTime.setEnabled(en && d_periodic.isSelected());
        }

        /** Mass is meaningless for massless (tracer) particles. */
        public void updateEnabled(Property<Boolean> massless, Property<Boolean> geom3d) {
            // Disabled only when every cloud's particle is massless; a mixed selection stays
            // editable. The geom3d argument is not used.
            boolean en = !(massless.isUniform() && massless.get());
            d_once.setEnabled(en);
            d_periodic.setEnabled(en);
            updateFields();
        }

        public void loadData(PartCloud.IInsertion ins, ControlBridge ctrl) {
            // A null or unknown insertion leaves the radio choice and values as they were.
            if (ins instanceof PartCloud.InsertPeriodically p) {
                d_periodic.setSelected(true);
                d_dt.setValue(p.dt);
                d_massPerTime.setValue(p.massPerTime);
            } else if (ins instanceof PartCloud.InsertOnce o) {
                d_once.setSelected(true);
                d_massPerVol.setValue(o.massPerVolume);
            }
            if (d_control != null)
                d_control.load(Property.of(ctrl));
            updateFields();
        }

        /** @return the insertion and (for a panel with its own control input) the chosen control */
        public Pair<PartCloud.IInsertion, ControlBridge> saveData() {
            // Builds the insertion of the selected mode from its fields, even when those fields
            // are disabled.
            PartCloud.IInsertion ins = d_periodic.isSelected()
                    ? new PartCloud.InsertPeriodically(d_dt.getValue(), d_massPerTime.getValue())
                    : new PartCloud.InsertOnce(d_massPerVol.getValue());
            ControlBridge ctrl = null;
            if (d_control != null) {
                Property<ControlBridge> p = d_control.save();
                // A control that differs across objects comes back as null.
                ctrl = p.isUniform() ? p.get() : null;
            }
            return new Pair<>(ins, ctrl);
        }
    }
}
