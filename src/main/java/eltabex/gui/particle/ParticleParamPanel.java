/*
 * Edits one Particle. init fills the species and surface choices from the particle's model and
 * copies its values into the fields. updateEnabled switches fields on or off by type and size
 * distribution, and setEnabled, the constructor and init all route through it. save writes the
 * fields into a particle. preview saves straight into the given particle. commit saves into its
 * restore object and imprints that, inside an undo group on the model's task manager when a model
 * exists.
 */
package eltabex.gui.particle;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/** Edits one particle class: its kind, colour, species or surface, size distribution and drag. */
public class ParticleParamPanel extends guiPanel implements IEditor<Particle>
{
    private static final long serialVersionUID = 1L;

    private final guiTextField d_fyi = new guiTextField();
    private final guiComboBox<Particle.Type> d_type = NewParticleDlg.typeCombo();
    private final ColorButton d_color = new ColorButton();
    private final guiComboBox<ExSpec> d_species = new guiComboBox<>();
    private final guiComboBox<Surface> d_surface = new guiComboBox<>();
    private final guiCheckBox d_static = new guiCheckBox(Intl.intl("Static (does not move)"));
    private final guiCheckBox d_diamCB = new guiCheckBox(Intl.intl("Median Diameter:"));
    /**
     * The three diameter fields start in micrometres, and all take their display unit from the
     * same unit source.
     */
    private final ValueField<UnitDouble> d_diam = ValueFields.udFld(new UnitDouble(500, SI.MICRO(SI.METER)), UnitSystem.getSource(42));
    private final guiComboBox<Particle.Distribution> d_dist = new guiComboBox<>(Particle.Distribution.values());
    private final ValueField<UnitDouble> d_minDiam = ValueFields.udFld(new UnitDouble(20, SI.MICRO(SI.METER)), UnitSystem.getSource(42));
    private final ValueField<UnitDouble> d_maxDiam = ValueFields.udFld(new UnitDouble(1000, SI.MICRO(SI.METER)), UnitSystem.getSource(42));
    private final ValueField<Double> d_gamma = ValueFields.doubleFld(2.4, DoubleVR.above(0.0, false));
    private final ValueField<Double> d_sigma = ValueFields.doubleFld(1.0, DoubleVR.above(0.0, false));
    private final guiComboBox<Particle.Drag> d_drag = new guiComboBox<>();
    private final ValueField<Integer> d_sampling = ValueFields.intFld(1, IntVR.above(1, true));

    public ParticleParamPanel(guiDialog owner)
    {
        // COEF is not offered; init shows a COEF particle as CUSTOM, so saving it writes CUSTOM.
        for (Particle.Drag d : Particle.Drag.values())
            if (d != Particle.Drag.COEF)
                d_drag.add(d);
        // Shows names in the lists; a null entry renders as a single space so the "none" row keeps
        // its height.
        d_species.setRenderer(namedRenderer());
        d_surface.setRenderer(namedRenderer());
        d_color.addObserver(getComm());
        // An empty maximum means unbounded: save turns null into +infinity micrometres and init
        // turns an infinite maximum back into null.
        d_maxDiam.setNullAllowed(true);
        LinkStatus.link(d_diamCB, d_diam);
        // Changing type or distribution re-applies the enable rules at once.
        d_type.addActionListener(e -> updateEnabled());
        d_dist.addActionListener(e -> updateEnabled());

        setLayout(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Description:"), d_fyi, 1.0);
        gb.addRow(Intl.intl("Particle Type:"), d_type, 1.0);
        gb.addRow(Intl.intl("Color:"), d_color, 1.0);
        gb.addRow(Intl.intl("Species:"), d_species, 1.0);
        gb.addRow(Intl.intl("Surface:"), d_surface, 1.0);
        gb.addRow(d_static);
        gb.addTitle(Intl.intl("Size"));
        gb.addRow(d_diamCB, d_diam, 1.0);
        gb.addRow(Intl.intl("Distribution:"), d_dist, 1.0);
        gb.addRow(Intl.intl("Minimum Diameter:"), d_minDiam, 1.0);
        gb.addRow(Intl.intl("Maximum Diameter:"), d_maxDiam, 1.0);
        gb.addRow(Intl.intl("Rosin-Rammler Gamma:"), d_gamma, 1.0);
        gb.addRow(Intl.intl("Lognormal Sigma:"), d_sigma, 1.0);
        gb.addTitle(Intl.intl("Drag and Output"));
        gb.addRow(Intl.intl("Drag Law:"), d_drag, 1.0);
        gb.addRow(Intl.intl("Sampling Factor:"), d_sampling, 1.0);
        gb.finalizeRows();
        // Disabled until init receives a particle; this also runs updateEnabled once.
        setEnabled(false);
    }

    private static DefaultListCellRenderer namedRenderer()
    {
        return new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                String text = value instanceof INamed n ? n.getName() : value == null ? " " : value.toString();
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        };
    }

    private void updateEnabled()
    {
        // Every rule is ANDed with this, so a disabled panel leaves all dependent fields off.
        boolean on = isEnabled();
        Particle.Type type = d_type.getSelectedItem();
        d_species.setEnabled(on && type == Particle.Type.LIQUID);
        d_surface.setEnabled(on && type == Particle.Type.SOLID);
        d_static.setEnabled(on && type == Particle.Type.SOLID);
        boolean tracer = type == Particle.Type.TRACER;
        Particle.Distribution dist = d_dist.getSelectedItem();
        // Any distribution other than CONST enables the minimum and maximum diameters.
        boolean ranged = dist != Particle.Distribution.CONST;
        d_diamCB.setEnabled(on && !tracer);
        d_diam.setEnabled(on && !tracer && d_diamCB.isSelected());
        d_dist.setEnabled(on && !tracer);
        d_minDiam.setEnabled(on && !tracer && ranged);
        d_maxDiam.setEnabled(on && !tracer && ranged);
        // Gamma is used by ROSIN and ROSINLOGNORMAL, sigma only by LOGNORMAL. For example,
        // ROSINLOGNORMAL enables minimum, maximum and gamma but leaves sigma off.
        d_gamma.setEnabled(on && !tracer && (dist == Particle.Distribution.ROSIN || dist == Particle.Distribution.ROSINLOGNORMAL));
        d_sigma.setEnabled(on && !tracer && dist == Particle.Distribution.LOGNORMAL);
        d_drag.setEnabled(on && !tracer);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // super goes first so that isEnabled, read by updateEnabled, already has the new state.
        super.setEnabled(enabled);
        d_fyi.setEnabled(enabled);
        d_type.setEnabled(enabled);
        d_color.setEnabled(enabled);
        d_sampling.setEnabled(enabled);
        updateEnabled();
    }

    @Override
    public void init(Particle p)
    {
        // A null particle disables the panel and leaves the fields as they were.
        setEnabled(p != null);
        if (p == null)
            return;
        PyroMod domain = p.getDomain();
        // The lists are rebuilt on each init; the leading null is the "none" choice.
        d_species.removeAllItems();
        d_species.addItem(null);
        if (domain != null)
            for (ExSpec s : domain.getExSpecList().getAllNamedSpecs())
                d_species.add(s);
        // A species no longer in the model's list is still added, so setSelectedItem below can
        // show it.
        if (p.getSpecies() != null && !d_species.contains(p.getSpecies()))
            d_species.add(p.getSpecies());
        d_surface.removeAllItems();
        d_surface.addItem(null);
        if (domain != null)
            for (Surface s : domain.getSurfaceMgr().flatten())
                d_surface.add(s);
        // The same applies to a surface missing from the flattened surface list.
        if (p.getSurface() != null && !d_surface.contains(p.getSurface()))
            d_surface.add(p.getSurface());

        d_fyi.setText(p.getFYI() == null ? "" : p.getFYI());
        d_type.setSelectedItem(p.getType());
        d_color.setColor(p.getColoring() instanceof ConstColoring c ? c.color : p.getDefaultColor());
        d_species.setSelectedItem(p.getSpecies());
        d_surface.setSelectedItem(p.getSurface());
        d_static.setSelected(p.isStatic());
        // The box is ticked only for a constant diameter. Otherwise the field keeps an earlier
        // value.
        boolean constDiam = p.getDiameter() != null && p.getDiameter().isConstant();
        d_diamCB.setSelected(constDiam);
        if (constDiam)
            d_diam.setValue((UnitDouble) p.getDiameter().val);
        d_dist.setSelectedItem(p.getDistribution());
        d_minDiam.setValue(p.getMinDiameter());
        // An infinite maximum is shown as an empty field.
        d_maxDiam.setValue(Double.isInfinite(p.getMaxDiameter().getValueNoUnit()) ? null : p.getMaxDiameter());
        d_gamma.setValue(p.getGammaD());
        d_sigma.setValue(p.getSigmaD() == null ? 1.0 : p.getSigmaD());
        // COEF is not in the combo, so it is mapped to CUSTOM.
        d_drag.setSelectedItem(p.getDragType() == Particle.Drag.COEF ? Particle.Drag.CUSTOM : p.getDragType());
        d_sampling.setValue(p.getOutput() == null ? 1 : p.getOutput().getSamplingFactor());
        // Ticking d_diamCB has no listener, so the rules are re-run here to pick up that and the
        // other loaded states.
        updateEnabled();
        // Cleared last, so the programmatic changes above do not count as edits.
        setModified(false);
    }

    /** Writes the entries into p. */
    void save(Particle p)
    {
        p.setFYI(d_fyi.getText());
        // The type is set first; isLiquidPart and isSolidPart below read it to decide which of
        // species, surface and static are kept.
        p.setType(d_type.getSelectedItem());
        Color c = d_color.getColor();
        // No colour chosen falls back to the type's default.
        p.setColoring(new ConstColoring(c != null ? c : p.getDefaultColor()));
        p.setSpecies(p.isLiquidPart() ? d_species.getSelectedItem() : null);
        p.setSurface(p.isSolidPart() ? d_surface.getSelectedItem() : null);
        p.setStatic(p.isSolidPart() && d_static.isSelected());
        // Unticked clears the median diameter to null.
        p.setDiameter(d_diamCB.isSelected() ? d_diam.getValue() : null);
        p.setDistribution(d_dist.getSelectedItem());
        p.setMinDiameter(d_minDiam.getValue());
        UnitDouble max = d_maxDiam.getValue();
        p.setMaxDiameter(max != null ? max : new UnitDouble(Double.POSITIVE_INFINITY, SI.MICRO(SI.METER)));
        p.setGammaD(d_gamma.getValue());
        // Sigma is written only for LOGNORMAL; the distribution was set above, and other
        // distributions keep the particle's previous sigma.
        if (p.isDistributionType(Particle.Distribution.LOGNORMAL))
            p.setSigmaD(d_sigma.getValue());
        p.setDrag(d_drag.getSelectedItem());
        p.setOutput(new Output(d_sampling.getValue()));
    }

    @Override
    public Particle preview(Particle p)
    {
        // Writes straight into the caller's particle with no undo step.
        save(p);
        return p;
    }

    @Override
    public Particle commit(Particle p)
    {
        // Edits go into the restore object so the particle itself is unchanged until the imprint.
        Particle tmp = p.getRestoreObject();
        save(tmp);
        PyroMod domain = p.getDomain();
        // Without a model the copy is imprinted directly, with no undo entry.
        if (domain == null)
            p.imprint(tmp);
        else
            domain.getTaskManager().exec(() -> {
                // try-with-resources closes the undo group even if taskImprint throws.
                try (var undo = domain.undoStack().begin(Intl.intl("Edit Particle"))) {
                    p.taskImprint(undo, tmp);
                }
            });
        // Reset after writing so the panel reports no pending edits.
        setModified(false);
        return p;
    }

    @Override
    public guiPanel getEditorPanel() { return this; }
}
