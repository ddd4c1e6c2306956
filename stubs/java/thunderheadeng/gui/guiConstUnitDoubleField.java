// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A value field for a UnitDouble in one fixed unit that does not follow the unit system; the text
 * is the bare number (the caller shows the unit in a label beside it).
 */
public class guiConstUnitDoubleField extends ValueField<UnitDouble> {
    private static final long serialVersionUID = 1L;

    private final Unit<?> unit;

    public guiConstUnitDoubleField(Unit<?> unit) {
        super(new ConstUnitFormat(unit), new UnitDouble(0.0, unit));
        this.unit = unit;
    }

    public Unit<?> getUnit() { return unit; }

    private static final class ConstUnitFormat extends ValueFields.Format<UnitDouble> {
        private final Unit<?> unit;
        ConstUnitFormat(Unit<?> unit) { this.unit = unit; }

        @Override protected UnitDouble fromNumber(double d) { return new UnitDouble(d, unit); }

        @Override protected String formatValue(UnitDouble v) { return ValueFields.formatNumber(v.getValue(unit)); }

        @Override protected UnitDouble parseValue(String text) {
            String t = text.trim();
            String sym = unit.toString();
            if (!sym.isEmpty() && t.endsWith(sym)) t = t.substring(0, t.length() - sym.length()).trim();
            double d = Double.parseDouble(t);
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException(text);
            return new UnitDouble(d, unit);
        }

        @Override protected String kind() { return "number"; }
    }
}
