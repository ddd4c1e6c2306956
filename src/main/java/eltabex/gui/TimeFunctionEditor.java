package eltabex.gui;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Edits how a value ramps up in time ({@link TimeFunction}): a label, a combo of the function
 * kinds and an editor of the chosen kind's parameter (the time tau, or a ramp of fractions against
 * time). The kinds offered are given as a mask of the bits of {@link Kind}: 1 immediate, 4 tanh,
 * 8 t-squared, 16 custom ramp (so 13 offers the three curves and 29 adds the ramp).
 */
public class TimeFunctionEditor
{
    /** The function kinds, with their bit in the constructor's mask. */
    private enum Kind
    {
        /**
         * Each bit must be a distinct power of two for the mask test; bit 2 belongs to no kind.
         */
        NONE(1, "Immediate"),
        TANH(4, "tanh(t/τ)"),
        TSQUARED(8, "(t/τ)²"),
        RAMP(16, "Custom Ramp");

        final int bit;
        private final String d_name;

        Kind(int bit, String name)
        {
            this.bit = bit;
            d_name = name;
        }

        @Override
        public String toString() { return Intl.intl(d_name); }
    }

    private final List<Kind> d_offered = new ArrayList<>();
    private final guiLabel d_label;
    private final guiComboBox<Kind> d_combo = new guiComboBox<>();
    private final VariantEditor.SwapPanel d_editor = new VariantEditor.SwapPanel();
    private final guiPanel d_none = new guiPanel();
    private final ValueField<UnitDouble> d_tau = ValueFields.udFld(new UnitDouble(1.0, SI.SECOND),
        UnitDoubleVR.above(0.0, SI.SECOND, true), UnitSystem.getSource(2));
    private final VariantEditor.RampTable d_ramp = new VariantEditor.RampTable(RampInputs.TIME, Intl.intl("Fraction"), 28);

    /**
     * @param label text of the label
     * @param kinds mask of the kinds offered (bits of {@link Kind}); without any known bit all are offered
     */
    public TimeFunctionEditor(String label, int kinds)
    {
        d_label = new guiLabel(VariantEditor.labelText(label));
        // Kinds are offered in enum order, whatever the mask.
        for (Kind k : Kind.values())
            if ((kinds & k.bit) != 0)
                d_offered.add(k);
        // A mask of 0, or of unknown bits only such as 2, offers all four kinds.
        if (d_offered.isEmpty())
            d_offered.addAll(List.of(Kind.values()));
        d_combo.setItems(d_offered);
        d_combo.addActionListener(e -> kindChanged());
        // The ramp editor starts from the default ramp, so choosing the custom ramp first shows 0
        // to 1 over 1 s.
        d_ramp.load(defaultRamp());
        loadFunction(TimeFunction.newDefault());
    }

    public guiLabel getLabel() { return d_label; }

    public guiComboBox<?> getCombo() { return d_combo; }

    public guiPanel getEditor() { return d_editor; }

    /**
     * Shows a function; null (for example differing functions of several objects) leaves no kind
     * chosen. A kind not offered is added to the combo while its function is shown.
     */
    public void loadFunction(TimeFunction<?> f)
    {
        Kind kind = null;
        if (f instanceof TimeFunction.RampFunc r)
        {
            kind = Kind.RAMP;
            d_ramp.load(r.ramp);
        }
        else if (f instanceof TimeFunction.ATau t)
        {
            // A tau of 0 shows as Immediate only when that kind is offered; otherwise it shows as
            // its curve with tau 0. This holds for t-squared too.
            boolean immediate = t.tau.getValueNoUnit() == 0 && d_offered.contains(Kind.NONE);
            // Any ATau other than TSquared is shown as tanh.
            kind = immediate ? Kind.NONE : f instanceof TimeFunction.TSquared ? Kind.TSQUARED : Kind.TANH;
            if (!immediate)
                d_tau.setValue(t.tau);
        }
        // Rebuilt from the offered kinds each time, so a kind added for an earlier function goes
        // away again.
        List<Kind> items = new ArrayList<>(d_offered);
        if (kind != null && !items.contains(kind))
            items.add(kind);
        d_combo.setItems(items);
        d_combo.setSelectedItem(kind);
        kindChanged();
        // Cleared after loading so the loaded values don't count as the user's edits.
        d_combo.setModified(false);
        d_editor.setModified(false);
        d_tau.setModified(false);
    }

    /** @return the edited function, or null when no kind is chosen. */
    public TimeFunction<?> saveFunction()
    {
        Kind kind = d_combo.getSelectedItem();
        if (kind == null)
            return null;
        return switch (kind)
        {
            // Immediate is saved as tanh with tau 0, which loadFunction reads back as Immediate
            // when that kind is offered.
            case NONE -> new TimeFunction.TanH(new UnitDouble(0.0, SI.SECOND));
            case TANH -> new TimeFunction.TanH(d_tau.getValue());
            case TSQUARED -> new TimeFunction.TSquared(d_tau.getValue());
            case RAMP -> new TimeFunction.RampFunc(d_ramp.toRamp());
        };
    }

    /** Checks the chosen kind's parameter; with no kind chosen there is nothing to check. */
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        Kind kind = d_combo.getSelectedItem();
        if (kind == Kind.TANH || kind == Kind.TSQUARED)
            return d_tau.validateData(showWarn, allowModify);
        if (kind == Kind.RAMP)
            return d_ramp.validateData(showWarn, allowModify);
        return true;
    }

    private void kindChanged()
    {
        Kind kind = d_combo.getSelectedItem();
        if (kind == null)
            d_editor.show(null);
        else
            d_editor.show(switch (kind)
            {
                case NONE -> d_none;
                case TANH, TSQUARED -> d_tau;
                case RAMP -> d_ramp.getPanel();
            });
    }

    /** A ramp from nothing at time 0 to the full value at 1 s. */
    private static Ramp defaultRamp()
    {
        return new Ramp(List.of(
            new Ramp.Entry(SIUS.newud(0.0, 2), SIUS.newud(0.0, 28)),
            new Ramp.Entry(SIUS.newud(1.0, 2), SIUS.newud(1.0, 28))), RampInputs.TIME, 28);
    }
}
