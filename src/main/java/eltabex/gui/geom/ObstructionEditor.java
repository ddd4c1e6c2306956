/*
 * Edits the surfaces and bulk density of one or several obstructions. The surfaces tab uses two
 * radio buttons and a card layout to switch between one combo for every face and one combo per
 * named face of the geometry editor. The per-face mode is offered only when that editor reports
 * faces. Two Composite property adapters read and write surfaces and density over the whole
 * selection, and results are compared against Composite.NON_UNIFORM to detect differing objects.
 * load picks the mode from the stored surface list, and save writes back what the form holds,
 * keeping objects' own values where fields are blank.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Editor for obstructions: the surface of all faces or (for geometry with named faces, such as
 * boxes) of each face, and the bulk density. Color and control input come from the dialog.
 */
public class ObstructionEditor implements ModelObjectDialog.IEditor<IObstruction> {
    /**
     * Card names tying each radio button to its panel in d_surfPanel.
     */
    private static final String SINGLE = "single";
    private static final String MULTI = "multi";

    private final PyroMod d_mod;
    private final IGeomEditor<?> d_geomEditor;
    private final guiRadioButton d_singleRB = new guiRadioButton(Intl.intl("Single"));
    private final guiRadioButton d_multiRB = new guiRadioButton(Intl.intl("Multiple"));
    private final SurfaceComboBox d_surfCB;
    /**
     * One combo per face, in the geometry editor's display order; empty when no geometry editor
     * was given.
     */
    private final SurfaceComboBox[] d_faceCBs;
    private final CardLayout d_cards = new CardLayout();
    private final guiPanel d_surfPanel = new guiPanel(d_cards);
    private final ValueField<UnitDouble> d_bulkDensity;
    private final guiPanel d_surfTab = new guiPanel(new MigLayout("insets 0, gap 6, wrap 1", "[fill, grow]"));

    public ObstructionEditor(PyroMod mod, IGeomEditor<?> geomEditor, ControlSelPnl controlPnl) {
        d_mod = mod;
        d_geomEditor = geomEditor;
        d_surfCB = new SurfaceComboBox(mod.getSurfaceMgr(), mod.getDefaultSurface());
        // A null geometry editor gives zero faces, which hides the Multiple button and leaves the
        // multi card empty.
        int nFaces = geomEditor == null ? 0 : geomEditor.getNumFaces();
        d_faceCBs = new SurfaceComboBox[nFaces];
        new guiButtonGroup(d_singleRB, d_multiRB);
        d_singleRB.setSelected(true);
        d_singleRB.addActionListener(e -> d_cards.show(d_surfPanel, SINGLE));
        d_multiRB.addActionListener(e -> d_cards.show(d_surfPanel, MULTI));

        guiPanel single = new guiPanel(new MigLayout("insets 0, gap 6", "[][fill, grow]"));
        single.add(new guiLabel(Intl.intl("Surface:")));
        single.add(d_surfCB, "growx");
        guiPanel multi = new guiPanel(new MigLayout("insets 0, gap 6, wrap 2", "[][fill, grow]"));
        String[] names = nFaces == 0 ? new String[0] : geomEditor.getFaceNames();
        for (int i = 0; i < nFaces; i++) {
            d_faceCBs[i] = new SurfaceComboBox(mod.getSurfaceMgr(), mod.getDefaultSurface());
            multi.add(new guiLabel(names[i] + ":"));
            multi.add(d_faceCBs[i], "growx");
        }
        d_surfPanel.add(single, SINGLE);
        d_surfPanel.add(multi, MULTI);

        guiPanel modes = new guiPanel(new MigLayout("insets 0, gap 6"));
        modes.add(new guiLabel(Intl.intl("Surfaces:")));
        modes.add(d_singleRB);
        if (nFaces > 0)
            modes.add(d_multiRB);
        d_surfTab.add(modes);
        d_surfTab.add(d_surfPanel, "growx");

        d_bulkDensity = ValueFields.udFld(UnitSystem.getSource(4));
        d_bulkDensity.setNullAllowed(true);
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("Obstruction Properties");
    }

    @Override
    public Class<IObstruction> getType() {
        return IObstruction.class;
    }

    @Override
    public void add(ModelObjectDialog dialog, guiPanel basePanel) {
        dialog.addColor(basePanel);
        dialog.addControlInput(basePanel);
        basePanel.add(new guiLabel(Intl.intl("Bulk Density:")), "grow");
        basePanel.add(d_bulkDensity, "span, grow");
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        return List.of(new Pair<>(Intl.intl("Surfaces"), d_surfTab));
    }

    @Override
    public boolean isControllable(IObstruction obj) {
        return obj.isControllable();
    }

    @Override
    public boolean validateData(Component owner, Collection<? extends IObstruction> objs, boolean showWarn,
            boolean allowModify) {
        return true;
    }

    /**
     * Exposes the surface array as a list and writes a list back as an array.
     */
    private static final Composite.IObjectProp<IObstruction, List<Surface>> SURFS =
            new Composite.AObjectProp<>(IObstruction.class) {
                @Override
                public Object get(IObstruction obj) {
                    return Arrays.asList(obj.getSurfaces());
                }

                @Override
                public void set(IObstruction obj, List<Surface> value) {
                    obj.setSurfaces(value.toArray(new Surface[0]));
                }
            };

    private static final Composite.IObjectProp<IObstruction, UnitDouble> DENSITY =
            new Composite.AObjectProp<>(IObstruction.class) {
                @Override
                public Object get(IObstruction obj) {
                    return obj.getBulkDensity();
                }

                @Override
                public void set(IObstruction obj, UnitDouble value) {
                    obj.setBulkDensity(value);
                }
            };

    @Override
    @SuppressWarnings("unchecked")
    public void load(PyroMod mediator, Collection<? extends IObstruction> objs) {
        Object surfs = Composite.getProperty(SURFS, objs);
        // One stored surface means every face shares it. The single combo and every face combo
        // show it, so switching to Multiple starts from that surface.
        if (surfs instanceof List<?> l && l.size() == 1) {
            d_singleRB.setSelected(true);
            d_surfCB.setSelectedItem(l.get(0));
            for (SurfaceComboBox cb : d_faceCBs)
                cb.setSelectedItem(l.get(0));
        } else if (surfs instanceof List<?> l && l.size() == d_faceCBs.length && d_faceCBs.length > 0) {
            d_multiRB.setSelected(true);
            int[] order = d_geomEditor.getFaceOrder(objs.iterator().next().getGeom());
            for (int i = 0; i < d_faceCBs.length; i++)
                d_faceCBs[i].setSelectedItem(((List<Surface>) l).get(order[i]));
        } else {
            d_singleRB.setSelected(true);
            d_surfCB.setSelectedItem(null);
        }
        // The radio listeners are action listeners, so the card is shown here to match the radio
        // state set above.
        d_cards.show(d_surfPanel, d_singleRB.isSelected() ? SINGLE : MULTI);
        Object dens = Composite.getProperty(DENSITY, objs);
        d_bulkDensity.setValue(dens instanceof UnitDouble u ? u : null);
        // True only when several objects disagree on density, so save can tell a blank field
        // meaning "keep each" from one meaning "clear".
        d_densityMixed = dens == Composite.NON_UNIFORM && objs.size() > 1;
    }

    private boolean d_densityMixed;

    @Override
    public Optional<IActionOp> save(Component owner, PyroMod mediator, int type,
            Collection<? extends IObstruction> objs) {
        // An empty single combo (differing surfaces, not edited) leaves each object's surfaces
        // unchanged.
        if (d_singleRB.isSelected()) {
            Surface s = d_surfCB.getSelectedItem();
            if (s != null)
                Composite.setProperty(SURFS, List.of(s), objs);
        } else {
            for (IObstruction o : objs) {
                int[] order = d_geomEditor.getFaceOrder(o.getGeom());
                Surface[] surfs = o.getSurfaces();
                Surface[] result = new Surface[d_faceCBs.length];
                for (int i = 0; i < d_faceCBs.length; i++) {
                    Surface s = d_faceCBs[i].getSelectedItem();
                    // A face left empty keeps the old surface: the sole one when the object stores
                    // one, else the one at order[i], clamped to the last index. Example: an object
                    // storing only S, with face 0 set to A, gets A at order[0] and S everywhere
                    // else.
                    Surface old = surfs.length == 1 ? surfs[0] : surfs[Math.min(order[i], surfs.length - 1)];
                    result[order[i]] = s != null ? s : old;
                }
                o.setSurfaces(result);
            }
        }
        UnitDouble dens = d_bulkDensity.isEmpty() ? null : d_bulkDensity.getValue();
        // A blank field is written as null only when the objects agreed on density; with mixed
        // values it leaves each object's own density.
        if (dens != null || !d_densityMixed)
            Composite.setProperty(DENSITY, dens, objs);
        return Optional.empty();
    }
}
