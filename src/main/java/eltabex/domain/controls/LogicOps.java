/*
 * Logic controls, each owning one input pin and one logic output pin that are created in its
 * constructor. One family, ALogicOp, combines logic inputs; each subclass supplies the
 * FUNCTION_TYPE and the input limit. The other family, AThresholdOp, switches a logic output from
 * one numeric input. TimeOp connects that input to the clock while it is being built. Setters
 * store the value and then call changedEvt. clone gives the copy its own pins. equals needs the
 * exact class, the same settings and an equal input pin; hashCode uses only the super hash and the
 * class.
 */
package eltabex.domain.controls;

import java.util.List;

import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.AMultiInPin;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;

/** Logic controls: combine logic inputs into one logic output (FDS CTRL FUNCTION_TYPE ALL, ANY, ...). */
public final class LogicOps
{
    /**
     * Only holds nested types and is never instantiated.
     */
    private LogicOps() { }

    /** A logic input accepting up to the given number of connections. */
    public static class MultiLogicInPin extends AMultiInPin
    {
        private static final long serialVersionUID = 1L;

        public MultiLogicInPin(ISignalSink sink, int maxConnections) { super(sink, maxConnections); }

        /**
         * Accepts only logic output pins, so numeric outputs cannot be connected to a logic input.
         */
        @Override
        public boolean isCompatible(IOutPin pin) { return pin instanceof ILogicOutPin; }
    }

    /** Base of the logic operations. */
    public abstract static class ALogicOp extends AControl
    {
        private static final long serialVersionUID = 1L;

        /**
         * Not final, because clone must replace the pins with ones owned by the copy.
         */
        private IInPin d_inPin;
        private LogicOutPin d_outPin;
        /**
         * A new logic control starts latched.
         */
        private boolean d_latch = true;
        private boolean d_initialState;

        /**
         * maxInputs is the input pin's connection limit. AND, OR, XOR and count pass
         * Integer.MAX_VALUE; NOT and delay pass 1.
         */
        protected ALogicOp(int maxInputs)
        {
            d_inPin = new MultiLogicInPin(this, maxInputs);
            d_outPin = new LogicOutPin(this);
        }

        /** @return the FDS FUNCTION_TYPE */
        public abstract String getFunctionType();

        @Override
        public IInPin getInputPin() { return d_inPin; }

        @Override
        public List<? extends IOutPin> getOutputPins() { return List.of(d_outPin); }

        public boolean getLatch() { return d_latch; }

        public void setLatch(boolean latch)
        {
            d_latch = latch;
            // The event fires after the field is set, so listeners read the new value.
            changedEvt();
        }

        public boolean getInitialState() { return d_initialState; }

        public void setInitialState(boolean state)
        {
            d_initialState = state;
            changedEvt();
        }

        @Override
        public Object clone()
        {
            // super.clone copies field references; without the two lines below, the copy would
            // share pins whose sink is the original control.
            ALogicOp clone = (ALogicOp) super.clone();
            clone.d_inPin = d_inPin.clone(clone);
            clone.d_outPin = d_outPin.clone(clone);
            return clone;
        }

        @Override
        public boolean equals(Object obj)
        {
            // The exact class must match, so an AndOp never equals an OrOp with the same settings.
            // The output pin is not compared.
            return super.equals(obj) && obj.getClass() == getClass()
                && ((ALogicOp) obj).d_latch == d_latch && ((ALogicOp) obj).d_initialState == d_initialState
                && d_inPin.equals(((ALogicOp) obj).d_inPin);
        }

        /**
         * Equal objects have the same class and equal super state, so this hash stays consistent
         * with equals even though it skips the fields.
         */
        @Override
        public int hashCode() { return super.hashCode() ^ getClass().hashCode(); }

        /**
         * Equivalence is the same test as equality.
         */
        @Override
        public boolean isEquiv(Object obj) { return equals(obj); }
    }

    /** On when all inputs are on. */
    public static class AndOp extends ALogicOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * No limit on the number of inputs.
         */
        public AndOp() { super(Integer.MAX_VALUE); }
        @Override public String getFunctionType() { return "ALL"; }
        @Override protected String getDefaultName() { return Intl.intl("and"); }
    }

    /** On when any input is on. */
    public static class OrOp extends ALogicOp
    {
        private static final long serialVersionUID = 1L;
        public OrOp() { super(Integer.MAX_VALUE); }
        @Override public String getFunctionType() { return "ANY"; }
        @Override protected String getDefaultName() { return Intl.intl("or"); }
    }

    /** On when exactly one input is on. */
    public static class XorOp extends ALogicOp
    {
        private static final long serialVersionUID = 1L;
        public XorOp() { super(Integer.MAX_VALUE); }
        /**
         * XOR is written with the FDS keyword ONLY.
         */
        @Override public String getFunctionType() { return "ONLY"; }
        @Override protected String getDefaultName() { return Intl.intl("xor"); }
    }

    /** On when its single input is off. */
    public static class NotOp extends ALogicOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * One input. The initial state is set through the setter, so changedEvt fires while the
         * object is still being built. It is written with FUNCTION_TYPE ALL.
         */
        public NotOp() { super(1); setInitialState(true); }
        @Override public String getFunctionType() { return "ALL"; }
        @Override protected String getDefaultName() { return Intl.intl("not"); }
    }

    /** How a counting operation compares the number of inputs that are on with n. */
    public enum Count
    {
        /**
         * Each fdsName is the same as its constant's name and is written as the FUNCTION_TYPE of a
         * count control.
         */
        AT_LEAST("AT_LEAST"), AT_MOST("AT_MOST"), EXACTLY("EXACTLY");
        public final String fdsName;
        Count(String fdsName) { this.fdsName = fdsName; }
    }

    /** On when the number of inputs that are on is at least, at most or exactly n. */
    public static class NOp extends ALogicOp
    {
        private static final long serialVersionUID = 1L;
        /**
         * The comparison is fixed at construction and has no setter; n can be changed with setN.
         */
        private Count d_count;
        private int d_n;

        public NOp(Count count, int n)
        {
            super(Integer.MAX_VALUE);
            d_count = count;
            d_n = n;
        }

        public Count getCount() { return d_count; }
        public int getN() { return d_n; }

        public void setN(int n)
        {
            d_n = n;
            changedEvt();
        }

        /**
         * For example, NOp(Count.AT_MOST, 2) writes AT_MOST with n 2.
         */
        @Override public String getFunctionType() { return d_count.fdsName; }
        @Override protected String getDefaultName() { return Intl.intl("count"); }

        @Override
        public boolean equals(Object obj)
        {
            // The casts are only reached after super.equals has confirmed the same class.
            return super.equals(obj) && ((NOp) obj).d_count == d_count && ((NOp) obj).d_n == d_n;
        }
    }

    /** Passes its single input on after a delay (FDS FUNCTION_TYPE TIME_DELAY). */
    public static class DelayOp extends ALogicOp
    {
        private static final long serialVersionUID = 1L;
        private UnitDouble d_delay;

        public DelayOp(UnitDouble delay)
        {
            // A delay passes a single input.
            super(1);
            d_delay = delay;
        }

        public UnitDouble getDelay() { return d_delay; }

        public void setDelay(UnitDouble delay)
        {
            d_delay = delay;
            changedEvt();
        }

        @Override public String getFunctionType() { return "TIME_DELAY"; }
        @Override protected String getDefaultName() { return Intl.intl("delay"); }

        @Override
        public boolean equals(Object obj)
        {
            // Objects.equals also treats two null delays as equal.
            return super.equals(obj) && Objects.equals(((DelayOp) obj).d_delay, d_delay);
        }
    }

    /** A numeric input taking one signal; values keep their numbers when the input changes. */
    private static class OneDoubleInPin extends AOneDoubleInPin
    {
        /**
         * Private; only AThresholdOp creates it, to give each threshold control its single numeric
         * input.
         */
        private static final long serialVersionUID = 1L;
        OneDoubleInPin(ISignalSink sink) { super(sink); }
    }

    /** Base of the controls switching a logic output from one numeric input. */
    public abstract static class AThresholdOp extends AControl
    {
        private static final long serialVersionUID = 1L;
        private IInPin d_inPin;
        private LogicOutPin d_outPin;

        protected AThresholdOp()
        {
            // The numeric input takes one signal, unlike the multi-connection logic input.
            d_inPin = new OneDoubleInPin(this);
            d_outPin = new LogicOutPin(this);
        }

        @Override
        public IInPin getInputPin() { return d_inPin; }

        @Override
        public List<? extends IOutPin> getOutputPins() { return List.of(d_outPin); }

        @Override
        public Object clone()
        {
            AThresholdOp clone = (AThresholdOp) super.clone();
            clone.d_inPin = d_inPin.clone(clone);
            clone.d_outPin = d_outPin.clone(clone);
            return clone;
        }

        @Override
        public boolean equals(Object obj)
        {
            // As with the logic ops, the exact class and the input pin must match; subclasses add
            // their own settings.
            return super.equals(obj) && obj.getClass() == getClass() && d_inPin.equals(((AThresholdOp) obj).d_inPin);
        }

        @Override
        public int hashCode() { return super.hashCode() ^ getClass().hashCode(); }

        @Override
        public boolean isEquiv(Object obj) { return equals(obj); }
    }

    /**
     * Changes state once when the simulation time reaches the set time (an FDS DEVC with
     * QUANTITY TIME). Its input is the clock.
     */
    public static class TimeOp extends AThresholdOp
    {
        private static final long serialVersionUID = 1L;
        private UnitDouble d_time;
        /**
         * A field of its own; AThresholdOp has no initial state.
         */
        private boolean d_initialState;

        public TimeOp(UnitDouble time, boolean initialState)
        {
            // A null time becomes 0 seconds, so after construction getTime is not null unless
            // setTime is given null.
            d_time = time == null ? new UnitDouble(0.0, SI.SECOND) : time;
            d_initialState = initialState;
            // Connecting to Clock.INSTANCE_PIN here means every new TimeOp is already wired to the
            // clock; clone carries the connection over through the copied pin.
            getInputPin().connect(Clock.INSTANCE_PIN);
        }

        public UnitDouble getTime() { return d_time; }

        public void setTime(UnitDouble time)
        {
            d_time = time;
            changedEvt();
        }

        public boolean getInitialState() { return d_initialState; }

        public void setInitialState(boolean state)
        {
            d_initialState = state;
            changedEvt();
        }

        @Override protected String getDefaultName() { return Intl.intl("time"); }

        @Override
        public boolean equals(Object obj)
        {
            // Time and initial state are compared on top of the class and input-pin checks.
            return super.equals(obj) && Objects.equals(((TimeOp) obj).d_time, d_time)
                && ((TimeOp) obj).d_initialState == d_initialState;
        }
    }

    /**
     * On when the input rises above the upper bound and off when it falls below the lower bound
     * (or the reverse): FDS FUNCTION_TYPE DEADBAND.
     */
    public static class DeadbandOp extends AThresholdOp
    {
        private static final long serialVersionUID = 1L;
        private UnitDouble d_lower;
        private UnitDouble d_upper;
        /**
         * true: the output turns on above the upper bound; false: the reverse.
         */
        private boolean d_onUpper;

        public DeadbandOp(UnitDouble lower, UnitDouble upper, boolean onUpper)
        {
            d_lower = lower;
            d_upper = upper;
            d_onUpper = onUpper;
        }

        public UnitDouble getLower() { return d_lower; }
        public UnitDouble getUpper() { return d_upper; }

        /** @return true when the output turns on above the upper bound (FDS ON_BOUND UPPER) */
        public boolean isOnUpper() { return d_onUpper; }

        /**
         * All three values are set together so that only one change event fires.
         */
        public void setBounds(UnitDouble lower, UnitDouble upper, boolean onUpper)
        {
            d_lower = lower;
            d_upper = upper;
            d_onUpper = onUpper;
            changedEvt();
        }

        /**
         * Always written as DEADBAND.
         */
        public String getFunctionType() { return "DEADBAND"; }

        @Override protected String getDefaultName() { return Intl.intl("deadband"); }

        @Override
        public boolean equals(Object obj)
        {
            // op is null for other types. super.equals runs first and requires the same class, so
            // op is dereferenced only when it is a DeadbandOp.
            DeadbandOp op = obj instanceof DeadbandOp d ? d : null;
            return super.equals(obj) && Objects.equals(op.d_lower, d_lower) && Objects.equals(op.d_upper, d_upper)
                && op.d_onUpper == d_onUpper;
        }
    }
}
