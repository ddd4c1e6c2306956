/*
 * Math controls, each owning a numeric input pin with a connection limit and a MeasureOutInfo. The
 * MeasureOutInfo holds the value pin and an alarm pin. getOutputPins returns the value pin first
 * and the alarm pin second. Subclasses set only the input limit and the FUNCTION_TYPE. clone gives
 * the copy its own input pin and output info. equals needs the exact class, equal output info and
 * an equal input pin.
 */
package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.devices.measurers.IMeasureOutInfo;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.signals.AMultiInPin;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.unitsystem.UnitSystem;

/**
 * Math controls: compute a value from numeric inputs (FDS CTRL FUNCTION_TYPE SUM, SUBTRACT, ...).
 * The value is output on a double pin, and an optional alarm on it on a logic pin.
 */
public final class MathOps
{
    /**
     * Only holds nested types and is never instantiated.
     */
    private MathOps() { }

    /** A math control: its output value and alarm. */
    public interface IMathOp extends IControl
    {
        IMeasureOutInfo getMeasureInfo();
    }

    /** A numeric input accepting up to the given number of connections. */
    public static class MultiDoubleInPin extends AMultiInPin implements IDoubleInPin
    {
        private static final long serialVersionUID = 1L;

        public MultiDoubleInPin(ISignalSink sink, int maxConnections) { super(sink, maxConnections); }

        /**
         * Accepts only numeric output pins.
         */
        @Override
        public boolean isCompatible(IOutPin pin) { return pin instanceof IDoubleOutPin; }

        /**
         * Deliberately empty: this input keeps no unit of its own, so unit-system changes leave it
         * untouched.
         */
        @Override
        public void changeInputUnits(UnitSystem us) { }

        @Override
        public void updateInputUnit(Unit newUnit) { }
    }

    /** Base of the math operations. */
    public abstract static class AMathOp extends AControl implements IMathOp
    {
        private static final long serialVersionUID = 1L;

        private IInPin d_inPin;
        private MeasureOutInfo d_out;

        protected AMathOp(int maxInputs)
        {
            d_inPin = new MultiDoubleInPin(this, maxInputs);
            // The value pin and the alarm, labelled with the localized ALARM, are both owned by
            // this control.
            d_out = new MeasureOutInfo(this, true, new DoubleOutPin(this, 28), Intl.intl("ALARM"));
        }

        /** @return the FDS FUNCTION_TYPE */
        public abstract String getFunctionType();

        @Override
        public IInPin getInputPin() { return d_inPin; }

        @Override
        public MeasureOutInfo getMeasureInfo() { return d_out; }

        /** The value pin and the alarm pin. */
        @Override
        public List<? extends IOutPin> getOutputPins()
        {
            // A new list on each call, with the value pin at index 0 and the alarm pin at index 1.
            List<IOutPin> pins = new ArrayList<>(2);
            pins.add(d_out.getPin());
            pins.add(d_out.getAlarmPin());
            return pins;
        }

        @Override
        public Object clone()
        {
            // Without replacing these, the copy would share the original's input pin and output
            // info, which still point to the original control.
            AMathOp clone = (AMathOp) super.clone();
            clone.d_inPin = d_inPin.clone(clone);
            clone.d_out = d_out.clone(clone);
            return clone;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Two controls of different classes with the same inputs are never equal.
            return super.equals(obj) && obj.getClass() == getClass()
                && d_out.equals(((AMathOp) obj).d_out) && d_inPin.equals(((AMathOp) obj).d_inPin);
        }

        @Override
        public int hashCode() { return super.hashCode() ^ getClass().hashCode(); }

        @Override
        public boolean isEquiv(Object obj) { return equals(obj); }
    }

    public static class SumOp extends AMathOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * Sum takes any number of inputs.
         */
        public SumOp() { super(Integer.MAX_VALUE); }
        @Override public String getFunctionType() { return "SUM"; }
        @Override protected String getDefaultName() { return Intl.intl("sum"); }
    }

    public static class SubtractOp extends AMathOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * Subtract takes exactly two input connections at most.
         */
        public SubtractOp() { super(2); }
        @Override public String getFunctionType() { return "SUBTRACT"; }
        @Override protected String getDefaultName() { return Intl.intl("subtract"); }
    }

    public static class MultiplyOp extends AMathOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * Multiply takes any number of inputs.
         */
        public MultiplyOp() { super(Integer.MAX_VALUE); }
        @Override public String getFunctionType() { return "MULTIPLY"; }
        @Override protected String getDefaultName() { return Intl.intl("multiply"); }
    }

    public static class DivideOp extends AMathOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * Divide, like subtract, is limited to two inputs.
         */
        public DivideOp() { super(2); }
        @Override public String getFunctionType() { return "DIVIDE"; }
        @Override protected String getDefaultName() { return Intl.intl("divide"); }
    }
}
