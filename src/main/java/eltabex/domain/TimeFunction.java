package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.domain.ramp.Ramp;

import thunderheadeng.units.UnitDouble;

/**
 * How a value ramps up over time, as in FDS: a tanh curve or a t-squared curve reaching the full
 * value after time tau (FDS TAU_x, positive for tanh, negative for t-squared), or a custom ramp
 * of fractions against time (FDS RAMP_x). Immutable. P is the type of the function's parameter
 * (the time tau, or the ramp).
 */
public abstract class TimeFunction<P> implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** FDS's own default: a tanh ramp-up with tau = 1 s. */
    public static TimeFunction<UnitDouble> newDefault() { return new TanH(new UnitDouble(1.0, SI.SECOND)); }

    /** @return the function's parameter. */
    public abstract P getParam();

    /** @return the fraction (0..1 for the curves) of the full value at time t (s). */
    public abstract double fraction(double t);

    @SuppressWarnings("unchecked")
    @Override
    public TimeFunction<P> clone()
    {
        try
        {
            // A shallow copy is enough for the immutable tau functions; RampFunc overrides it to
            // copy its ramp.
            return (TimeFunction<P>) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Base of the functions given by a ramp-up time. */
    public static abstract class ATau extends TimeFunction<UnitDouble>
    {
        private static final long serialVersionUID = 1L;

        public final UnitDouble tau;

        protected ATau(UnitDouble tau)
        {
            this.tau = tau;
        }

        @Override
        public UnitDouble getParam() { return tau; }

        /**
         * The sign of tau only marks the FDS curve type, which the class already gives, so only
         * its size is used: tau = -4 s gives 4.
         */
        protected double tauSeconds() { return Math.abs(tau.getValue(SI.SECOND)); }

        @Override
        public boolean equals(Object obj)
        {
            // The same class is required, so a TanH and a TSquared with equal tau are not equal.
            return obj != null && obj.getClass() == getClass() && Objects.equals(((ATau) obj).tau, tau);
        }

        @Override
        public int hashCode() { return getClass().hashCode() * 31 + Objects.hashCode(tau); }
    }

    /** f(t) = tanh(t / tau); a zero tau means the full value at once. */
    public static class TanH extends ATau
    {
        private static final long serialVersionUID = 1L;

        public TanH(UnitDouble tau) { super(tau); }

        @Override
        public double fraction(double t)
        {
            double tau = tauSeconds();
            // At t = tau this gives tanh(1), about 0.76, so the curve only nears 1.
            return tau == 0 ? 1.0 : Math.tanh(t / tau);
        }

        @Override
        public String toString() { return "tanh(t/" + tau + ")"; }
    }

    /** f(t) = (t / tau)^2 up to tau, then 1. */
    public static class TSquared extends ATau
    {
        private static final long serialVersionUID = 1L;

        public TSquared(UnitDouble tau) { super(tau); }

        @Override
        public double fraction(double t)
        {
            double tau = tauSeconds();
            // With tau = 4 s, t = 2 s gives (2/4)^2 = 0.25; from t = 4 s on, it gives 1.
            return (tau == 0 || t >= tau) ? 1.0 : (t / tau) * (t / tau);
        }

        @Override
        public String toString() { return "(t/" + tau + ")^2"; }
    }

    /** A user ramp of fractions against time, interpolated linearly, held at its ends. */
    public static class RampFunc extends TimeFunction<Ramp>
    {
        private static final long serialVersionUID = 1L;

        public final Ramp ramp;

        public RampFunc(Ramp ramp) { this.ramp = ramp; }

        @Override
        public Ramp getParam() { return ramp; }

        @Override
        public double fraction(double t)
        {
            var recs = ramp.getRecords();
            // A ramp with no records leaves the full value.
            if (recs.isEmpty())
                return 1.0;
            double t0 = recs.get(0).t.getValue(SI.SECOND);
            if (t <= t0)
                return recs.get(0).f.getValueNoUnit();
            // The first record at or after t closes the segment. Records (0 s, 0) and (10 s, 1)
            // give 0.4 at t = 4 s.
            for (int i = 1; i < recs.size(); i++)
            {
                double t1 = recs.get(i).t.getValue(SI.SECOND);
                if (t <= t1)
                {
                    double f0 = recs.get(i - 1).f.getValueNoUnit();
                    double f1 = recs.get(i).f.getValueNoUnit();
                    // Two records at the same time make a step: the later fraction applies, and no
                    // division by zero occurs.
                    return t1 == t0 ? f1 : f0 + (f1 - f0) * (t - t0) / (t1 - t0);
                }
                t0 = t1;
            }
            // After the last record, its fraction holds.
            return recs.get(recs.size() - 1).f.getValueNoUnit();
        }

        @Override
        public RampFunc clone() { return new RampFunc((Ramp) ramp.clone()); }

        @Override
        public boolean equals(Object obj) { return obj instanceof RampFunc r && Objects.equals(r.ramp, ramp); }

        @Override
        public int hashCode() { return Objects.hashCode(ramp); }
    }
}
