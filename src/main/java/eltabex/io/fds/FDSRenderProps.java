/*
 * Holds the FDS writing settings in one mutable State object that every getter and setter reads or
 * changes. pushProps saves a copy of that state on a stack and popProps puts the latest copy back,
 * so a caller can change settings for part of the output and undo the change. clone gives the copy
 * its own state, holding the same values, and an empty stack. format passes each real number to
 * whichever IDecimalFormatter is set, and the scientific one is the default.
 */
package eltabex.io.fds;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import eltabex.domain.GridProcessUtil;

/** Settings for writing FDS records: number format, line layout, pyrogeom link, MPI processes. */
public class FDSRenderProps implements Cloneable {

    /** Formats real numbers for the FDS file. */
    public interface IDecimalFormatter {
        String format(double value);
    }

    /** Fixed-point numbers right-aligned to a width, e.g. width 8 and 3 decimals: "  -1.250". */
    public static class AlignedFormatter implements IDecimalFormatter {
        public final int width;
        public final int numDecimals;

        public AlignedFormatter(int width, int numDecimals) {
            this.width = width;
            this.numDecimals = numDecimals;
        }

        @Override
        public String format(double value) {
            // Locale.US keeps '.' as the decimal separator under any default locale. The width is
            // only a minimum: 12345.678 with width 8 and 3 decimals gives the 9 characters
            // "12345.678".
            return String.format(Locale.US, "%" + width + "." + numDecimals + "f", value);
        }
    }

    /** Easy-to-read numbers: the given significant digits, without trailing zeros ("0.25", "1.0E-6"). */
    public static class GeneralFormatter implements IDecimalFormatter {
        public final int precision;

        public GeneralFormatter(int precision) {
            this.precision = precision;
        }

        @Override
        public String format(double value) {
            if (!Double.isFinite(value))
                return Double.toString(value);
            if (value == 0)
                return "0.0";
            double abs = Math.abs(value);
            String s;
            // Plain notation is used from 1e-4 up to below 10^precision; with precision 3, 0.25
            // gives "0.25" and 100 gives "100.0". new BigDecimal(value) holds the exact binary
            // value, and rounding to the precision drops its tail.
            if (abs >= 1e-4 && abs < Math.pow(10, precision)) {
                s = new BigDecimal(value).round(new java.math.MathContext(precision)).stripTrailingZeros().toPlainString();
                // stripTrailingZeros turns 100 into 1E+2, but toPlainString still gives "100", so
                // ".0" is added to mark the result as a real number.
                if (!s.contains("."))
                    s += ".0";
            } else {
                // precision - 1 decimals give precision significant digits. With precision 3, 2000
                // gives "2.00E+03", then "2." after the zeros are stripped, then "2.0", and the
                // exponent parses to 3, giving "2.0E3".
                s = String.format(Locale.US, "%." + Math.max(0, precision - 1) + "E", value);
                String mant = s.substring(0, s.indexOf('E'));
                if (mant.contains(".")) {
                    mant = mant.replaceAll("0+$", "");
                    if (mant.endsWith("."))
                        mant += "0";
                }
                s = mant + "E" + Integer.parseInt(s.substring(s.indexOf('E') + 1));
            }
            return s;
        }
    }

    /** Scientific notation with 6 decimals, e.g. "1.250000E-01". */
    public static class ScientificFormatter implements IDecimalFormatter {
        @Override
        public String format(double value) {
            return String.format(Locale.US, "%.6E", value);
        }
    }

    private static class State implements Cloneable {
        boolean renderMultiLine = true;
        boolean linkPyroGeom = false;
        IDecimalFormatter formatter = new ScientificFormatter();
        GridProcessUtil.PREF gridProcessSetting = GridProcessUtil.PREF.NONE;
        GridProcessUtil.PROC_COUNT mpiProcessRule = GridProcessUtil.PROC_COUNT.PER_MESH;

        @Override
        protected State clone() {
            try {
                // The copy is shallow: the formatter object is shared, and the other fields are
                // booleans and enums.
                return (State) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private State d_state = new State();
    private Deque<State> d_pushed = new ArrayDeque<>();

    public FDSRenderProps() {}

    @Override
    public FDSRenderProps clone() {
        try {
            FDSRenderProps p = (FDSRenderProps) super.clone();
            p.d_state = d_state.clone();
            // The copy starts with no saved states, so popProps on the copy cannot bring back the
            // settings saved on the original.
            p.d_pushed = new ArrayDeque<>();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Saves the current settings; {@link #popProps()} restores them. */
    public void pushProps() { d_pushed.push(d_state.clone()); }

    public void popProps() {
        // Popping with nothing saved leaves the current settings unchanged.
        if (!d_pushed.isEmpty())
            d_state = d_pushed.pop();
    }

    /** Whether each field of a record goes on its own line. */
    public boolean getRenderMultiLine() { return d_state.renderMultiLine; }
    public void setRenderMultiLine(boolean multiLine) { d_state.renderMultiLine = multiLine; }

    /** Whether the FDS file links the pyrogeom file (so the results viewer shows the real geometry). */
    public boolean getLinkPyroGeom() { return d_state.linkPyroGeom; }
    public void setLinkPyroGeom(boolean link) { d_state.linkPyroGeom = link; }

    public IDecimalFormatter getDecimalFormatter() { return d_state.formatter; }
    public void setDecimalFormatter(IDecimalFormatter formatter) { d_state.formatter = formatter; }

    public String format(double value) { return d_state.formatter.format(value); }

    public GridProcessUtil.PREF getGridProcessSetting() { return d_state.gridProcessSetting; }
    public void setGridProcessSetting(GridProcessUtil.PREF pref) { d_state.gridProcessSetting = pref; }

    public GridProcessUtil.PROC_COUNT getMPIProcessRule() { return d_state.mpiProcessRule; }
    public void setMPIProcessRule(GridProcessUtil.PROC_COUNT rule) { d_state.mpiProcessRule = rule; }
}
