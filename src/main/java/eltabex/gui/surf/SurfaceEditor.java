/*
 * Edits one Surface. load copies the surface's note, colour, appearance and description into the
 * fields, the kind combo picks which card of parameters is shown, and save writes the fields back
 * through makeDesc. Each time a surface is loaded, all three parameter panels (burner, layered
 * solid, supply/exhaust flow) are filled, either from the loaded description or from that kind's
 * defaults, so switching kind before saving shows usable values. d_loaded is kept so that values
 * no panel displays carry over into the rebuilt description. The layered panel keeps its own list
 * of LayerRow objects behind two tables and uses a d_loading flag so that its own table rewrites
 * are not treated as user edits.
 */
package eltabex.gui.surf;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.FlowSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer;
import eltabex.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.gui.matl.MatlManagerDlg;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/**
 * Edits one surface: its colour and appearance, its kind (inert, burner, layered solid,
 * supply/exhaust vent...) and the parameters of that kind.
 */
public class SurfaceEditor extends AImprintEditor<Surface>
{
    private static final long serialVersionUID = 1L;

    private final guiTextField d_fyi = new guiTextField();
    private final ColorButton d_color = new ColorButton();
    private final guiComboBox<Material> d_appearance = new guiComboBox<>();
    /**
     * Lists every SurfKind; the selection decides both the card shown and which branch makeDesc
     * takes.
     */
    private final guiComboBox<SurfKind> d_kind = new guiComboBox<>(SurfKind.values());
    private final guiLabel d_kindLbl = new guiLabel(" ");
    private final CardLayout d_cards = new CardLayout();
    private final JPanel d_cardPnl = new JPanel(d_cards);
    private final BurnerPnl d_burner = new BurnerPnl();
    private final LayeredPnl d_layered = new LayeredPnl();
    private final FlowPnl d_flow = new FlowPnl();
    /** The description loaded, kept where the fields do not cover it. */
    private ISurfDesc d_loaded;

    /**
     * The card names registered here must match the strings showCard picks: the kind name for
     * burner and layered, "FLOW" shared by supply and exhaust, and "none" for every other kind.
     */
    public SurfaceEditor()
    {
        super("Edit Surface");
        d_color.addObserver(getComm());
        d_appearance.setRenderer(namedRenderer(Intl.intl("<color only>")));
        d_kind.addActionListener(e -> showCard());
        d_cardPnl.add(new guiPanel(), "none");
        d_cardPnl.add(d_burner, SurfKind.BURNER.name());
        d_cardPnl.add(d_layered, SurfKind.LAYERED.name());
        d_cardPnl.add(d_flow, "FLOW");

        setLayout(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Description:"), d_fyi, 1.0);
        gb.addRow(Intl.intl("Color:"), d_color, d_appearance, 1.0);
        gb.addRow(Intl.intl("Surface Type:"), d_kind, d_kindLbl, 1.0);
        gb.addFilledRow(d_cardPnl);
        gb.finalizeRows();
        init(null);
    }

    /**
     * Shows an INamed value by its name, null as nullText, and anything else as the default
     * renderer would. For example, the null entry of the appearance combo reads as "<color only>"
     * and an empty material cell reads as blank.
     */
    static DefaultListCellRenderer namedRenderer(String nullText)
    {
        return new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus)
            {
                Object text = value == null ? nullText : value instanceof INamed n ? n.getName() : value;
                return super.getListCellRendererComponent(list, text, index, sel, focus);
            }
        };
    }

    private void showCard()
    {
        SurfKind k = d_kind.getSelectedItem();
        // A cleared kind, or any kind without its own panel, shows the empty "none" card.
        String card = k == null ? "none" : switch (k) {
            case BURNER -> SurfKind.BURNER.name();
            case LAYERED -> SurfKind.LAYERED.name();
            case SUPPLY, EXHAUST -> "FLOW";
            default -> "none";
        };
        d_cards.show(d_cardPnl, card);
    }

    /**
     * Predefined surfaces load as read-only.
     */
    @Override
    protected boolean isEditable(Surface s) { return !s.isPredefined(); }

    /**
     * Each panel sets the enabled state of its dependent fields from the enabled state and
     * selection of the widget that controls them.
     */
    @Override
    protected void afterEnable()
    {
        d_burner.afterEnable();
        d_layered.afterEnable();
        d_flow.afterEnable();
    }

    @Override
    protected void load(Surface s)
    {
        d_loaded = s.getSurfDesc();
        d_fyi.setText(s.getFYI() == null ? "" : s.getFYI());
        d_color.setColor(s.getColor());
        // The appearance list is rebuilt on every load from the surface's domain, and it starts
        // with null so "color only" can always be chosen.
        d_appearance.removeAllItems();
        d_appearance.addItem(null);
        PyroMod domain = s.getDomain();
        if (domain != null && domain.getAppearances() != null)
            for (Material m : domain.getAppearances().flatten())
                d_appearance.addItem(m);
        // An appearance that is not among the domain's appearances is appended so it can still be
        // selected and saved unchanged.
        if (s.getAppearance() != null && !d_appearance.contains(s.getAppearance()))
            d_appearance.addItem(s.getAppearance());
        d_appearance.setSelectedItem(s.getAppearance());

        // SurfKind.of gives null for a description no listed kind covers. The combo is then
        // cleared to index -1, the label shows that description's own type name, and makeDesc
        // returns the description untouched.
        SurfKind kind = SurfKind.of(d_loaded);
        d_kind.setSelectedItem(kind);
        if (kind == null)
            d_kind.setSelectedIndex(-1);
        d_kindLbl.setText(kind == null && d_loaded != null ? d_loaded.getTypeName() : " ");
        // Only the panel matching the loaded description gets its values; the other panels get
        // fresh defaults, so a burner surface switched to supply starts from the default supply
        // values.
        d_burner.load(d_loaded instanceof BurnerSurfDesc b ? b : (BurnerSurfDesc) SurfKind.BURNER.newDesc());
        d_layered.load(domain, d_loaded instanceof LayeredSurfDesc l ? l : LayeredSurfDesc.newDefault());
        d_flow.load(d_loaded instanceof FlowSurfDesc f ? f : (FlowSurfDesc) SurfKind.SUPPLY.newDesc());
        // Called after the combo is set so the card matches the loaded kind even if no action
        // event fired.
        showCard();
    }

    @Override
    protected void save(Surface s)
    {
        s.setFYI(d_fyi.getText());
        Color c = d_color.getColor();
        // With no colour chosen, the surface keeps its current colour.
        if (c != null)
            s.setColor(c);
        s.setAppearance(d_appearance.getSelectedItem());
        s.setSurfDesc(makeDesc());
    }

    /** @return the description the fields say, keeping what they do not show from the loaded one */
    ISurfDesc makeDesc()
    {
        // A cleared kind means the description could not be shown, so it is returned as loaded.
        SurfKind kind = d_kind.getSelectedItem();
        if (kind == null)
            return d_loaded;
        return switch (kind) {
            // The old description is passed only when it has the same class, so fields the panel
            // does not show (temperature regulation, injections and the like) are kept. Otherwise
            // the panel fills them with defaults or null.
            case BURNER -> d_burner.make(d_loaded instanceof BurnerSurfDesc b ? b : null);
            case LAYERED -> d_layered.make(d_loaded instanceof LayeredSurfDesc l ? l : null);
            case SUPPLY, EXHAUST -> d_flow.make(kind == SurfKind.SUPPLY, d_loaded instanceof FlowSurfDesc f ? f : null);
            // Kinds without a panel keep the loaded object when the kind is unchanged, for example
            // inert saved as inert. After a switch, for example burner to inert, they get
            // kind.newDesc().
            default -> SurfKind.of(d_loaded) == kind ? d_loaded : kind.newDesc();
        };
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // Only a layered solid gets the extra check. The composition is built without an old one,
        // because only the layers, materials and fractions are checked; a non-null message is the
        // reason it is rejected.
        if (d_kind.getSelectedItem() == SurfKind.LAYERED)
        {
            String msg = LayeredSurfDesc.checkComposition(d_layered.makeComposition(null));
            if (msg != null)
            {
                // The warning is shown only on request, but the result is false either way.
                if (showWarn)
                    JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------

    /** Chooses how a rate grows in time: at once, tanh(t/τ), (t/τ)², or a ramp kept from the model. */
    static class RampChooser
    {
        /**
         * These exact String instances are the combo items and are compared with ==, so the
         * selection is recognised even when the translations coincide.
         */
        private static final String NONE = Intl.intl("Immediate"), TANH = Intl.intl("tanh(t/τ)"),
            TSQ = Intl.intl("(t/τ)²"), CUSTOM = Intl.intl("Custom ramp");
        /**
         * CUSTOM is not offered at first; load adds it only when the model holds a RampFunc.
         */
        final guiComboBox<String> d_type = new guiComboBox<>(NONE, TANH, TSQ);
        /**
         * τ starts at one second until a tanh or t² ramp is loaded.
         */
        final ValueField<UnitDouble> d_tau = ValueFields.udFld(new UnitDouble(1, SI.SECOND), UnitSystem.getSource(2));
        private TimeFunction<?> d_custom;

        RampChooser() { d_type.addActionListener(e -> afterEnable()); }

        void afterEnable()
        {
            Object t = d_type.getSelectedItem();
            // τ applies only to the tanh and t² forms, and only while the combo itself is enabled.
            d_tau.setEnabled(d_type.isEnabled() && (t == TANH || t == TSQ));
        }

        void load(TimeFunction<?> f)
        {
            // The custom entry stays in the list only while the loaded function is a RampFunc, so
            // a surface without one cannot select it.
            d_custom = f instanceof TimeFunction.RampFunc ? f : null;
            if (d_custom != null && !d_type.contains(CUSTOM))
                d_type.addItem(CUSTOM);
            else if (d_custom == null)
                d_type.removeItem(CUSTOM);
            // For tanh and t² both the form and τ are restored; a null function shows as
            // Immediate.
            if (f instanceof TimeFunction.TanH t)
            {
                d_type.setSelectedItem(TANH);
                d_tau.setValue(t.tau);
            }
            else if (f instanceof TimeFunction.TSquared t)
            {
                d_type.setSelectedItem(TSQ);
                d_tau.setValue(t.tau);
            }
            else
                d_type.setSelectedItem(d_custom != null ? CUSTOM : NONE);
            afterEnable();
        }

        /**
         * Immediate gives null, and Custom returns the kept function object itself; τ is read on
         * every call.
         */
        TimeFunction<?> get()
        {
            Object t = d_type.getSelectedItem();
            if (t == TANH)
                return new TimeFunction.TanH(d_tau.getValue());
            if (t == TSQ)
                return new TimeFunction.TSquared(d_tau.getValue());
            return t == CUSTOM ? d_custom : null;
        }
    }

    /** Burner: heat release rate per area and how it grows. */
    private static class BurnerPnl extends guiPanel
    {
        private static final long serialVersionUID = 1L;
        /**
         * Starts at 1000 in the field's unit until a burner description is loaded.
         */
        private final ValueField<UnitDouble> d_hrrpua = ValueFields.udFld(SIUS.newud(1000, 22), UnitSystem.getSource(22));
        private final RampChooser d_ramp = new RampChooser();

        BurnerPnl()
        {
            setLayout(new GridBagLayout());
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Heat Release Rate Per Area (HRRPUA):"), d_hrrpua, 1.0);
            gb.addRow(Intl.intl("Ramp-Up Time:"), d_ramp.d_type, d_ramp.d_tau, 1.0);
            gb.finalizeRows();
        }

        void afterEnable() { d_ramp.afterEnable(); }

        void load(BurnerSurfDesc b)
        {
            d_hrrpua.setValue(b.d_hrrpua);
            d_ramp.load(b.d_ramp);
        }

        /**
         * HRRPUA and ramp come from the fields. Temperature regulation and injections are taken
         * from the old burner, or set to the default regulation and null for a surface that was
         * not a burner.
         */
        BurnerSurfDesc make(BurnerSurfDesc old)
        {
            return new BurnerSurfDesc(d_hrrpua.getValue(), d_ramp.get(),
                old != null ? old.d_temperature : TempRegulation.newDefault(),
                old != null ? old.d_specInj : null, old != null ? old.d_partInj : null);
        }
    }

    /** Supply or exhaust vent: the flow, its ramp and the temperature of supplied air. */
    private static class FlowPnl extends guiPanel
    {
        private static final long serialVersionUID = 1L;
        /**
         * Chooses which quantity the value field means; each kind brings its own unitType.
         */
        private final guiComboBox<FlowSurfDesc.Kind> d_kind = new guiComboBox<>(FlowSurfDesc.Kind.values());
        private final ValueField<UnitDouble> d_value = ValueFields.udFld(SIUS.newud(1, 8), UnitSystem.getSource(8));
        private final RampChooser d_ramp = new RampChooser();
        private final guiCheckBox d_tempCB = new guiCheckBox(Intl.intl("Specify Air Temperature:"));
        private final ValueField<UnitDouble> d_temp = ValueFields.udFld(SIUS.newud(20, 1), UnitSystem.getSource(1));

        FlowPnl()
        {
            // On a kind change the number is kept and only its unit changes. For example, 2.5
            // shown in the previous kind's unit becomes 2.5 in the new kind's unit, and an empty
            // field becomes 1.
            d_kind.addActionListener(e -> {
                FlowSurfDesc.Kind k = d_kind.getSelectedItem();
                if (k != null)
                {
                    UnitDouble v = d_value.getValue();
                    ValueFields.setUnitSource(d_value, UnitSystem.getSource(k.unitType));
                    d_value.setValue(SIUS.newud(v != null ? v.getValueNoUnit() : 1, k.unitType));
                }
            });
            LinkStatus.link(d_tempCB, d_temp);
            setLayout(new GridBagLayout());
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Specify:"), d_kind, 1.0);
            gb.addRow(Intl.intl("Value:"), d_value, 1.0);
            gb.addRow(Intl.intl("Ramp-Up Time:"), d_ramp.d_type, d_ramp.d_tau, 1.0);
            gb.addRow(d_tempCB, d_temp, 1.0);
            gb.finalizeRows();
        }

        void afterEnable()
        {
            d_ramp.afterEnable();
            // The air temperature is editable only while its checkbox is both enabled and ticked.
            d_temp.setEnabled(d_tempCB.isEnabled() && d_tempCB.isSelected());
        }

        void load(FlowSurfDesc f)
        {
            d_kind.setSelectedItem(f.d_kind);
            // Selecting the kind above may already have fired the listener and rescaled the old
            // value. Setting the unit source and then the loaded value leaves the field holding
            // exactly f.d_value.
            ValueFields.setUnitSource(d_value, UnitSystem.getSource(f.d_kind.unitType));
            d_value.setValue(f.d_value);
            d_ramp.load(f.d_ramp);
            // A null temperature means unticked; the temperature field then keeps whatever value
            // it had.
            d_tempCB.setSelected(f.d_temperature != null);
            if (f.d_temperature != null)
                d_temp.setValue(f.d_temperature);
            afterEnable();
        }

        /**
         * The supply flag alone decides supply or exhaust, because the value is stored as its
         * absolute value: entering -0.5 saves 0.5. The temperature is null unless its box is
         * ticked, and injections come only from the old flow description.
         */
        FlowSurfDesc make(boolean supply, FlowSurfDesc old)
        {
            UnitDouble v = d_value.getValue();
            return new FlowSurfDesc(supply, d_kind.getSelectedItem(), v == null ? null : v.abs(), d_ramp.get(),
                d_tempCB.isSelected() ? d_temp.getValue() : null,
                old != null ? old.d_specInj : null, old != null ? old.d_partInj : null);
        }
    }

    /** One layer as edited: thickness in metres and (material, mass fraction) rows. */
    private static final class LayerRow
    {
        /**
         * Always in metres, whatever unit the table shows.
         */
        double thickness;
        /** The thickness as loaded, kept (with its unit) while the value is unchanged. */
        UnitDouble loaded;
        /**
         * Each entry is {material, mass fraction}, exactly as the component table holds them, so
         * either entry can be null or of another type until makeComposition filters them.
         */
        final List<Object[]> comps = new ArrayList<>();
    }

    /** Layered solid: the layers and their materials, backing, geometry and how it burns. */
    private class LayeredPnl extends guiPanel
    {
        private static final long serialVersionUID = 1L;
        /**
         * The layer list behind both tables: the layer table is rebuilt from it, and the component
         * table shows one entry of it.
         */
        private final List<LayerRow> d_rows = new ArrayList<>();
        /**
         * Thickness is shown in the current unit system's unit for type 0, or in metres when there
         * is none; the column header names that unit.
         */
        private final Unit<?> d_lenUnit = unitOf(0, SI.METER);
        /**
         * Only the thickness column can be edited, and its Double class makes JTable use a numeric
         * editor; the layer numbers and material summaries are produced by code.
         */
        private final DefaultTableModel d_layerModel = new DefaultTableModel(new Object[] {
            Intl.intl("Layer"), Intl.intl("Thickness") + " (" + d_lenUnit + ")", Intl.intl("Materials") }, 0) {
            private static final long serialVersionUID = 1L;
            @Override public Class<?> getColumnClass(int c) { return c == 1 ? Double.class : Object.class; }
            @Override public boolean isCellEditable(int r, int c) { return c == 1; }
        };
        private final JTable d_layerTable = new JTable(d_layerModel);
        private final DefaultTableModel d_compModel = new DefaultTableModel(new Object[] {
            Intl.intl("Material"), Intl.intl("Mass Fraction") }, 0) {
            private static final long serialVersionUID = 1L;
            @Override public Class<?> getColumnClass(int c) { return c == 1 ? Double.class : Object.class; }
        };
        private final JTable d_compTable = new JTable(d_compModel);
        /**
         * Material here is the solid-material class, which differs from the appearance Material
         * imported above. This combo serves as the cell editor of the material column.
         */
        private final JComboBox<eltabex.domain.boundcond.mat.Material> d_matChoice = new JComboBox<>();
        private final guiComboBox<Backing> d_backing = new guiComboBox<>(Backing.values());
        private final guiComboBox<IGeometry> d_geometry = new guiComboBox<>(IGeometry.values());
        private final guiCheckBox d_burnAway = new guiCheckBox(Intl.intl("Burn Away"));
        /**
         * Assigned in the constructor because its items, NO_REAC, MANUAL and PYRO, are declared
         * further down and field initialisers run in declaration order.
         */
        private final guiComboBox<String> d_reac;
        private final ValueField<UnitDouble> d_hrrpua = ValueFields.udFld(SIUS.newud(500, 22), UnitSystem.getSource(22));
        private final guiCheckBox d_ignCB = new guiCheckBox(Intl.intl("Ignition Temperature:"));
        private final ValueField<UnitDouble> d_ignTemp = ValueFields.udFld(SIUS.newud(300, 1), UnitSystem.getSource(1));
        /**
         * Each reaction class's description is used as the combo item and compared with == in
         * afterEnable and make.
         */
        private final String NO_REAC = new Fuel.NoReac().getDescription(), PYRO = new Fuel.PyrolysisReac().getDescription(),
            MANUAL = new Fuel.ManualReac(null, null).getDescription();
        /**
         * Set while the code itself rewrites a table model, so the model listeners neither copy
         * values back nor mark the surface modified.
         */
        private boolean d_loading;
        /**
         * Index into d_rows of the layer shown in the component table, or -1 when none is shown.
         */
        private int d_shownLayer = -1;
        private PyroMod d_domain;

        LayeredPnl()
        {
            d_reac = new guiComboBox<>(NO_REAC, MANUAL, PYRO);
            d_reac.addActionListener(e -> afterEnable());
            LinkStatus.link(d_ignCB, d_ignTemp);
            d_matChoice.setRenderer(namedRenderer(""));
            d_compTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(d_matChoice));
            d_compTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
                private static final long serialVersionUID = 1L;
                @Override protected void setValue(Object v) { setText(v instanceof INamed n ? n.getName() : ""); }
            });
            d_layerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Fires once the selection settles, so the component table switches to the newly
            // selected layer.
            d_layerTable.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting())
                    showLayer(d_layerTable.getSelectedRow());
            });
            // Any layer-table edit copies every row's thickness back into d_rows, converted from
            // the display unit to metres. For example, 10.0 shown in millimetres is stored as
            // 0.01. A cell that is not a Double leaves the stored thickness as it was.
            d_layerModel.addTableModelListener(e -> {
                if (d_loading)
                    return;
                for (int r = 0; r < d_rows.size() && r < d_layerModel.getRowCount(); r++)
                    if (d_layerModel.getValueAt(r, 1) instanceof Double t)
                        d_rows.get(r).thickness = UnitDouble.convert(t, d_lenUnit, SI.METER);
                edited();
            });
            // Every edit of the component table rewrites the whole shown layer, so adding,
            // removing and editing rows are all kept the same way.
            d_compModel.addTableModelListener(e -> {
                if (d_loading)
                    return;
                storeComps();
                edited();
            });

            JButton addLayer = new JButton(Intl.intl("Add Layer"));
            // A new layer is 0.01 m thick and holds the first listed material at fraction 1.0 if
            // any exists. Selecting it shows its materials.
            addLayer.addActionListener(e -> {
                stopEditing();
                LayerRow r = new LayerRow();
                r.thickness = 0.01;
                if (d_matChoice.getItemCount() > 0)
                    r.comps.add(new Object[] { d_matChoice.getItemAt(0), 1.0 });
                d_rows.add(r);
                refreshLayers(d_rows.size() - 1);
                edited();
            });
            JButton removeLayer = new JButton(Intl.intl("Remove Layer"));
            removeLayer.addActionListener(e -> {
                stopEditing();
                int ix = d_layerTable.getSelectedRow();
                if (ix >= 0)
                {
                    d_rows.remove(ix);
                    // The selection stays on the same index, or moves to the new last row.
                    // Removing the only layer gives -1, which clears the component table.
                    refreshLayers(Math.min(ix, d_rows.size() - 1));
                    edited();
                }
            });
            JButton addMat = new JButton(Intl.intl("Add Material"));
            addMat.addActionListener(e -> {
                stopEditing();
                // Only when a layer is shown. The added row (first material, fraction 0.0) fires
                // the component listener, which stores it into that layer.
                if (d_shownLayer >= 0)
                {
                    d_compModel.addRow(new Object[] { d_matChoice.getItemCount() > 0 ? d_matChoice.getItemAt(0) : null, 0.0 });
                }
            });
            JButton removeMat = new JButton(Intl.intl("Remove Material"));
            removeMat.addActionListener(e -> {
                stopEditing();
                int ix = d_compTable.getSelectedRow();
                if (ix >= 0)
                    d_compModel.removeRow(ix);
            });

            JButton editMats = new JButton(Intl.intl("Edit Materials..."));
            // After the material dialog closes, the choices are reloaded; rows already chosen keep
            // the material objects they hold.
            editMats.addActionListener(e -> {
                if (d_domain == null)
                    return;
                stopEditing();
                MatlManagerDlg dlg = new MatlManagerDlg(SwingUtilities.getWindowAncestor(this));
                dlg.init(d_domain.getMaterialMgr(), null);
                dlg.doModal();
                loadMaterialChoices();
            });

            JScrollPane lsp = new JScrollPane(d_layerTable);
            lsp.setPreferredSize(new Dimension(320, 90));
            JScrollPane csp = new JScrollPane(d_compTable);
            csp.setPreferredSize(new Dimension(320, 70));
            JPanel lbtn = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            lbtn.add(addLayer);
            lbtn.add(removeLayer);
            JPanel cbtn = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            cbtn.add(addMat);
            cbtn.add(removeMat);
            cbtn.add(editMats);
            JPanel layers = new JPanel(new BorderLayout(0, 4));
            layers.add(lsp, BorderLayout.NORTH);
            layers.add(lbtn, BorderLayout.CENTER);
            JPanel comps = new JPanel(new BorderLayout(0, 4));
            comps.add(csp, BorderLayout.NORTH);
            comps.add(cbtn, BorderLayout.CENTER);

            setLayout(new GridBagLayout());
            GridBagHelper gb = new GridBagHelper(this);
            gb.addTitle(Intl.intl("Layers (front to back)"));
            gb.addFilledRow(layers);
            gb.addTitle(Intl.intl("Materials of the Selected Layer"));
            gb.addFilledRow(comps);
            gb.addRow(Intl.intl("Backing:"), d_backing, 1.0);
            gb.addRow(Intl.intl("Geometry:"), d_geometry, 1.0);
            gb.addRow(Intl.intl("Reaction:"), d_reac, 1.0);
            gb.addRow(Intl.intl("HRRPUA:"), d_hrrpua, 1.0);
            gb.addRow(d_ignCB, d_ignTemp, 1.0);
            gb.addRow(d_burnAway);
            gb.finalizeRows();
        }

        private void edited()
        {
            // Marks the whole surface editor modified and then reports the change from this panel.
            SurfaceEditor.this.setModified(true);
            guiPanel.changed(this, this);
        }

        /**
         * Commits a cell being edited so its value reaches the model, and through the listeners
         * d_rows, before rows are added, removed, switched or read. Otherwise a half-typed value
         * would be lost or written into the wrong layer.
         */
        private void stopEditing()
        {
            if (d_layerTable.isEditing())
                d_layerTable.getCellEditor().stopCellEditing();
            if (d_compTable.isEditing())
                d_compTable.getCellEditor().stopCellEditing();
        }

        void afterEnable()
        {
            // HRRPUA and ignition temperature apply only to the manual reaction; the ignition
            // field also needs its box ticked.
            boolean on = d_reac.isEnabled();
            boolean manual = d_reac.getSelectedItem() == MANUAL;
            d_hrrpua.setEnabled(on && manual);
            d_ignCB.setEnabled(on && manual);
            d_ignTemp.setEnabled(on && manual && d_ignCB.isSelected());
        }

        /** Copies the component table into the shown layer's rows. */
        private void storeComps()
        {
            // Nothing to store while no valid layer is shown.
            if (d_shownLayer < 0 || d_shownLayer >= d_rows.size())
                return;
            LayerRow row = d_rows.get(d_shownLayer);
            row.comps.clear();
            for (int r = 0; r < d_compModel.getRowCount(); r++)
                row.comps.add(new Object[] { d_compModel.getValueAt(r, 0), d_compModel.getValueAt(r, 1) });
            // The summary cell is updated with d_loading set, so the layer-table listener does not
            // run again for this change.
            d_loading = true;
            d_layerModel.setValueAt(summary(row), d_shownLayer, 2);
            d_loading = false;
        }

        /**
         * Joins the material names with commas and adds each mass fraction only when the layer has
         * more than one component. For example, {A, 1.0} gives "A", and {A, 0.7} with {B, 0.3}
         * gives "A 0.7, B 0.3". A cell that is not a named material shows "?".
         */
        private String summary(LayerRow row)
        {
            StringBuilder sb = new StringBuilder();
            for (Object[] c : row.comps)
            {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(c[0] instanceof INamed n ? n.getName() : "?");
                if (row.comps.size() > 1)
                    sb.append(" ").append(c[1]);
            }
            return sb.toString();
        }

        private void showLayer(int ix)
        {
            // A pending component edit is committed while d_shownLayer still names the previous
            // layer, so it is stored there and not in the new one.
            stopEditing();
            d_shownLayer = ix;
            d_loading = true;
            d_compModel.setRowCount(0);
            if (ix >= 0 && ix < d_rows.size())
                for (Object[] c : d_rows.get(ix).comps)
                    d_compModel.addRow(c.clone());
            d_loading = false;
        }

        /**
         * Rows are numbered from 1, and each thickness is converted from metres to the display
         * unit. Selecting a row calls showLayer through the selection listener. An out-of-range
         * index clears the component table instead.
         */
        private void refreshLayers(int select)
        {
            d_loading = true;
            d_layerModel.setRowCount(0);
            int n = 1;
            for (LayerRow r : d_rows)
                d_layerModel.addRow(new Object[] { n++, UnitDouble.convert(r.thickness, SI.METER, d_lenUnit), summary(r) });
            d_loading = false;
            if (select >= 0 && select < d_rows.size())
                d_layerTable.setRowSelectionInterval(select, select);
            else
                showLayer(-1);
        }

        void load(PyroMod domain, LayeredSurfDesc l)
        {
            stopEditing();
            d_domain = domain;
            // Material choices are loaded before the rows so the cell editor lists the domain's
            // materials.
            loadMaterialChoices();
            d_rows.clear();
            for (SurfLayer layer : l.d_composition.d_layers)
            {
                LayerRow r = new LayerRow();
                // A layer without a thickness loads as 0 m; the original UnitDouble is kept in
                // loaded so makeComposition can return it unchanged.
                r.thickness = layer.d_thickness != null ? layer.d_thickness.getValue(SI.METER) : 0;
                r.loaded = layer.d_thickness;
                for (SurfComponent c : layer.getComponents())
                    r.comps.add(new Object[] { c.d_material, c.d_massFraction });
                d_rows.add(r);
            }
            // Cleared before the tables are rebuilt so that no earlier layer index receives stored
            // components.
            d_shownLayer = -1;
            refreshLayers(d_rows.isEmpty() ? -1 : 0);
            d_backing.setSelectedItem(l.d_composition.d_backing);
            d_geometry.setSelectedItem(l.d_geometry);
            d_burnAway.setSelected(l.d_burnAway);
            if (l.d_iReac instanceof Fuel.ManualReac m)
            {
                d_reac.setSelectedItem(MANUAL);
                // A manual reaction without an HRRPUA leaves the field at its previous value.
                if (m.hrrpua != null)
                    d_hrrpua.setValue(m.hrrpua);
                d_ignCB.setSelected(m.ignitionTemp != null);
                if (m.ignitionTemp != null)
                    d_ignTemp.setValue(m.ignitionTemp);
            }
            else
            {
                // A pyrolysis reaction shows as PYRO, and any other reaction as no reaction; the
                // ignition box is unticked.
                d_reac.setSelectedItem(l.d_iReac instanceof Fuel.PyrolysisReac ? PYRO : NO_REAC);
                d_ignCB.setSelected(false);
            }
            afterEnable();
        }

        private void loadMaterialChoices()
        {
            d_matChoice.removeAllItems();
            if (d_domain != null)
                for (eltabex.domain.boundcond.mat.Material m : d_domain.getMaterialMgr().flatten())
                    d_matChoice.addItem(m);
        }

        SurfComposition makeComposition(SurfComposition old)
        {
            stopEditing();
            List<SurfLayer> layers = new ArrayList<>();
            for (LayerRow r : d_rows)
            {
                List<SurfComponent> comps = new ArrayList<>();
                // A fraction that is not a Double becomes 0, and a cell that is not a solid
                // material becomes null, so checkComposition can report it.
                for (Object[] c : r.comps)
                    comps.add(new SurfComponent(c[1] instanceof Double d ? d : 0,
                        c[0] instanceof eltabex.domain.boundcond.mat.Material m ? m : null));
                // Keeps the loaded thickness, with its unit, when the stored metres differ by at
                // most 1e-12 relative, and by at least that much absolutely. For example, 5 mm
                // loaded and left untouched stays 5 mm, while editing it to 0.006 saves a new
                // 0.006 m.
                boolean same = r.loaded != null && Math.abs(r.loaded.getValue(SI.METER) - r.thickness) <= 1e-12 * Math.max(1, r.thickness);
                layers.add(new SurfLayer(same ? r.loaded : new UnitDouble(r.thickness, SI.METER), comps));
            }
            Backing backing = d_backing.getSelectedItem();
            // The inner temperature variant comes from the old composition or its default. The
            // backing defaults when none is chosen. The old layer division is kept only while it
            // does not exceed the layer count: an old divide of 3 with 2 layers now becomes null.
            return new SurfComposition(old != null ? old.d_innerTempVariant : SurfComposition.TEMP_RAMP_INTERNAL.getDefault(),
                backing != null ? backing : Backing.newDefault(),
                old != null && old.d_layerDivide != null && old.d_layerDivide <= layers.size() ? old.d_layerDivide : null,
                layers);
        }

        /**
         * The reaction is built from the combo, and a manual reaction takes HRRPUA plus an
         * ignition temperature only when its box is ticked. Inner radius, injections, leak path,
         * temperature regulation and 3-D heat transfer are taken from the old description, or set
         * to null and the default regulation for a new one.
         */
        LayeredSurfDesc make(LayeredSurfDesc old)
        {
            Fuel.IReaction reac;
            Object r = d_reac.getSelectedItem();
            if (r == MANUAL)
                reac = new Fuel.ManualReac(d_hrrpua.getValue(), d_ignCB.isSelected() ? d_ignTemp.getValue() : null);
            else if (r == PYRO)
                reac = new Fuel.PyrolysisReac();
            else
                reac = new Fuel.NoReac();
            return new LayeredSurfDesc(d_geometry.getSelectedItem(), old != null ? old.d_innerRadius : null, reac,
                makeComposition(old != null ? old.d_composition : null),
                old != null ? old.d_specInj : null, old != null ? old.d_partInj : null, d_burnAway.isSelected(),
                old != null ? old.d_leakPath : null,
                old != null && old.d_temperature != null ? old.d_temperature : TempRegulation.newDefault(),
                old != null ? old.d_ht3d : null);
        }
    }

    /**
     * Returns the current unit system's unit for the type, or the fallback when there is no
     * current system or it has no unit of that type.
     */
    private static Unit<?> unitOf(int type, Unit<?> fallback)
    {
        UnitSystem us = UnitSystem.getCurrent();
        Unit<?> u = us != null ? us.getUnit(type) : null;
        return u != null ? u : fallback;
    }
}
