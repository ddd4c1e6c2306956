/*
 * Holds one sprinkler or nozzle definition: the particle it sprays, a spray offset, one of three
 * FlowRate forms, one or more Jet entries, a drop rate, free text and custom FDS properties. The
 * nested FlowRate and Jet classes keep their settings in final fields and compare by value, so the
 * model's own equality and hash are built from theirs. Every setter ends with changedEvt, and
 * imprint copies another model's settings through those setters while updates are paused. The
 * particle is its only recorded dependency, and any replacement for it must be a non-tracer
 * particle.
 */
package eltabex.domain.devices.sprayers;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class SprayModel extends NamedPyroObject implements IDirectDependent, IDeviceModel, IImprintable<SprayModel> {

    /**
     * Base of the flow rate forms, holding the time function that every form shares; each subclass
     * adds its own fields to equals and hashCode.
     */
    public abstract static class FlowRate implements Serializable {

		static final long serialVersionUID = 1L;

		
        public final TimeFunction d_ramp;

        public FlowRate(TimeFunction ramp) {
            d_ramp = ramp;
        }

        
        @Override
		public boolean equals(Object obj) {
            return obj instanceof FlowRate && d_ramp.equals(((FlowRate)obj).d_ramp);
        }

        @Override
		public int hashCode() {
            return d_ramp.hashCode();
        }
    }

    public static class ExplicitFlowRate extends FlowRate {
        

		static final long serialVersionUID = 1L;

		public final UnitDouble d_rate;

        public ExplicitFlowRate() {
            // Default explicit rate: the value SIUS.newud(60, 30) builds, switched on by a TanH
            // function with a zero-second time.
            this(new TimeBasedValue<UnitDouble>(SIUS.newud(60, 30), new TimeFunction.TanH(new UnitDouble(0,SI.SECOND))));
        }

        public ExplicitFlowRate(TimeBasedValue<UnitDouble> rate) {
            // Splits the time-based value into its number and its time function.
            this(rate.val, rate.func);
        }

        public ExplicitFlowRate(UnitDouble rate, TimeFunction func) {
            super(func);
            d_rate = rate;
        }

        
        @Override
		public boolean equals(Object obj) {
            if (!(obj instanceof ExplicitFlowRate)) {
                return false;
            }
            ExplicitFlowRate rate = (ExplicitFlowRate)obj;
            // super.equals compares the time functions and the type check above rules out other
            // forms; the rate is compared last.
            return super.equals(obj) && d_rate.equals(rate.d_rate);
        }

        @Override
		public int hashCode() {
            // Adds the part hashes, so two rates that are equal by equals, with equal ramp and
            // rate, get the same hash.
            return super.hashCode() + d_rate.hashCode();
        }
    }

    public static class PressurizedFlowRate extends FlowRate {
        

		static final long serialVersionUID = 1L;

		public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;

        public PressurizedFlowRate() {
            // Default pressurized rate from two SIUS values and the same zero-second TanH function
            // as the explicit default.
            this(SIUS.newud(0.5, 12), SIUS.newud(85, 58), new TimeFunction.TanH(new UnitDouble(0,SI.SECOND)));
        }

        public PressurizedFlowRate(UnitDouble opPressure, UnitDouble kFactor, TimeFunction ramp) {
            super(ramp);
            d_opPressure = opPressure;
            d_kFactor = kFactor;
        }

        
        @Override
		public boolean equals(Object obj) {
            if (!(obj instanceof PressurizedFlowRate)) {
                return false;
            }
            PressurizedFlowRate rate = (PressurizedFlowRate)obj;
            return super.equals(obj) && d_opPressure.equals(rate.d_opPressure) && d_kFactor.equals(rate.d_kFactor);
        }

        @Override
		public int hashCode() {
            return super.hashCode() + d_opPressure.hashCode() + d_kFactor.hashCode();
        }
    }

    public static class VaryingFlowRate extends FlowRate {
        

		static final long serialVersionUID = 1L;

		/**
		 * Ramp input for the count of active sprinklers or nozzles; the private constructor leaves
		 * DEF_RAMP_INPUT as the only instance made in code.
		 */
		public static class ActiveSprkRamp	implements IRampInput {
            

			static final long serialVersionUID = 1L;

			private ActiveSprkRamp() {}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getName() {
				return Intl.intl("Num Active Sprinklers/Nozzles");
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public int getUnitType() {
				return 28;
			}

			// singleton
			private Object readResolve() throws ObjectStreamException {
				// Deserialization would build a new object, so it is swapped for the shared
				// instance and identity comparisons against DEF_RAMP_INPUT still hold.
				return DEF_RAMP_INPUT;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public String getTVar() {
				return "T";
			}

		}

        public static final ActiveSprkRamp DEF_RAMP_INPUT = new ActiveSprkRamp();

        /**
         * Any of the three values below may be null, so equals compares them through
         * theUtil.equal.
         */
        public final Ramp d_pressureRamp;
        public final UnitDouble d_opPressure;
        public final UnitDouble d_kFactor;
        public final UnitDouble d_rate;

        public VaryingFlowRate(Ramp pressureRamp, UnitDouble opPressure, UnitDouble kFactor, UnitDouble rate,
                TimeFunction ramp) {
            super(ramp);
            d_opPressure = opPressure;
            d_kFactor = kFactor;
            d_rate = rate;
            d_pressureRamp = pressureRamp;
            // Checked only when assertions are enabled, so an invalid combination is stored
            // silently otherwise.
            assert isValid();
        }

        /**
         * Counts how many of pressure, k factor and rate are given. Example: pressure and k factor
         * set, rate null gives 2, which is valid; only a rate gives 1, which is not.
         */
        public boolean isValid() {
            int numSpec = 0;
            if (d_opPressure != null) {
                numSpec++;
            }
            if (d_kFactor != null) {
                numSpec++;
            }
            if (d_rate != null) {
                numSpec++;
            }
            return numSpec >= 2;
        }

        
        @Override
		public boolean equals(Object obj) {

            if (!(obj instanceof VaryingFlowRate)) {
                return false;
            }
            VaryingFlowRate rate = (VaryingFlowRate)obj;
            return super.equals(obj) && theUtil.equal(d_opPressure, rate.d_opPressure)
                    && theUtil.equal(d_kFactor, rate.d_kFactor) && theUtil.equal(d_rate, rate.d_rate)
                    && d_ramp.equals(rate.d_ramp) && theUtil.equal(d_pressureRamp, rate.d_pressureRamp);
        }

        @Override
		public int hashCode() {
            // The hash is built from fields that equals also compares, so equal objects hash
            // alike. Nulls are handled by theUtil.hashCode.
            return super.hashCode() + theUtil.hashCode(d_opPressure) + theUtil.hashCode(d_kFactor)
                    + theUtil.hashCode(d_rate) + d_ramp.hashCode();
        }
    }

    /**
     * One jet of the spray: speed, orifice diameter, the share of flow it carries, and two pairs
     * of angle bounds.
     */
    public static class Jet implements Serializable {
        

		static final long serialVersionUID = 1L;

		public final UnitDouble d_velocity;
        public final UnitDouble d_orificeDiam;
        public final double d_flowFrac;
        public final UnitDouble d_long1;
        public final UnitDouble d_long2;
        public final UnitDouble d_lat1;
        public final UnitDouble d_lat2;

        public Jet() {
            // Default jet: no orifice diameter, the full flow share of 1.0, latitude bounds from
            // 60 to 75 degrees and no longitude bounds, so it is conical.
            this(SIUS.newud(5.0, 8), null, 1.0, new UnitDouble(60.0,NonSI.DEGREE_ANGLE), new UnitDouble(75.0,NonSI.DEGREE_ANGLE));
        }

        public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble lat1, UnitDouble lat2) {
            // Leaves both longitude bounds null, so jets built here are always conical.
            this(velocity, orificeDiam, flowFrac, null, null, lat1, lat2);
        }

        public Jet(final UnitDouble velocity, final UnitDouble orificeDiam, final double flowFrac,
                final UnitDouble long1, final UnitDouble long2, final UnitDouble lat1, final UnitDouble lat2) {
            d_velocity = velocity;
            d_orificeDiam = orificeDiam;
            d_flowFrac = flowFrac;
            d_long1 = long1;
            d_long2 = long2;
            d_lat1 = lat1;
            d_lat2 = lat2;
        }

        
        @Override
		public boolean equals(Object obj) {
            if (!(obj instanceof Jet)) {
                return false;
            }
            Jet jet = (Jet)obj;
            // The primitive flow share is compared with ==; the nullable unit values go through
            // theUtil.equal.
            return d_flowFrac == jet.d_flowFrac && theUtil.equal(d_velocity, jet.d_velocity)
                    && theUtil.equal(d_orificeDiam, jet.d_orificeDiam) && theUtil.equal(d_long1, jet.d_long1)
                    && theUtil.equal(d_long2, jet.d_long2) && theUtil.equal(d_lat1, jet.d_lat1)
                    && theUtil.equal(d_lat2, jet.d_lat2);
        }

        @Override
		public int hashCode() {
            return theUtil.hashCode(d_flowFrac) + theUtil.hashCode(d_velocity) + theUtil.hashCode(d_orificeDiam)
                    + theUtil.hashCode(d_long1) + theUtil.hashCode(d_long2) + theUtil.hashCode(d_lat1)
                    + theUtil.hashCode(d_lat2);
        }

        public boolean isConicalSpray() {
            // Conical only when both longitude bounds are absent; setting just one of them makes
            // the jet non-conical.
            return d_long1 == null && d_long2 == null;
        }
    }

    static final long serialVersionUID = 1L;

    private Particle d_particle;

    /**
     * May be null; getFYI turns null into an empty string.
     */
    private String d_fyi;
    private UnitDouble d_sprayOffset;
    private FlowRate d_flowRate;

    private List<Jet> d_jets;

    private int d_dropsPerSecond;

    /**
     * The initializer does not run during deserialization, so readObject resets this field when it
     * is left null.
     */
    private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

    public SprayModel(String name, Particle particle) {
        // Uses the default explicit flow rate.
        this(name,particle,new ExplicitFlowRate());
    }

    public SprayModel(String name, final Particle particle, FlowRate flowRate) {
        // Defaults: a 0.05 m offset, 5000 drops per second and one default jet.
        this(name, particle, new UnitDouble(0.05,SI.METER), flowRate, 5000, new Jet());
    }

    public SprayModel(String name, Particle particle, final UnitDouble sprayOffset, FlowRate flowRate,
            int dropsPerSecond, final Jet... jets) {
        // Arrays.asList wraps the varargs array in a fixed-size list backed by that array.
        this(name, particle, sprayOffset, flowRate, dropsPerSecond, Arrays.asList(jets));
    }

    public SprayModel(String name, Particle particle, final UnitDouble sprayOffset, FlowRate flowRate,
            int dropsPerSecond, final List<Jet> jets) {
        super(name);
        d_sprayOffset = sprayOffset;
        d_particle = particle;
        d_flowRate = flowRate;
        d_dropsPerSecond = dropsPerSecond;
        // A model needs at least one jet; this is checked only when assertions are enabled.
        assert !jets.isEmpty();
        // The list is stored as passed, so later changes the caller makes to it show up in this
        // model.
        d_jets = jets;
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
        in.defaultReadObject();
        // A stream without this field leaves it null after defaultReadObject; resetting it means
        // the getter never returns null.
        if (d_customProps == null) {
            d_customProps = CustomFDSProps.EMPTY;
        }
    }

    @Override
	public CustomFDSProps getCustomFDSProps(String recType) {
        return d_customProps;
    }

    @Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_customProps = props;
        changedEvt();
    }

    public String getFYI() {
        return d_fyi == null ? "" : d_fyi;
    }

    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }

    public int getDropsPerSecond() {
        return d_dropsPerSecond;
    }

    public void setDropsPerSecond(int dropsPerSecond) {
        d_dropsPerSecond = dropsPerSecond;
        changedEvt();
    }

    /**
     * Compares offset, flow rate, jets, particle and custom properties; the FYI text and drops per
     * second are not compared.
     */
    public boolean propEquals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SprayModel)) {
            return false;
        }
        final SprayModel desc = (SprayModel)obj;
        return d_sprayOffset.equals(desc.d_sprayOffset) && d_flowRate.equals(desc.d_flowRate)
                && d_jets.equals(desc.d_jets) && d_particle.equals(desc.d_particle)
                && d_customProps.equals(desc.d_customProps);
    }

    @Override
	public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Combines the inherited comparison with propEquals, and returns early for the same
        // instance.
        return super.equals(obj) && propEquals(obj);
    }

    public int propHash() {
        // Sums the hashes of the same fields propEquals compares; every one of them must be
        // non-null here.
        return d_sprayOffset.hashCode() + d_flowRate.hashCode() + d_jets.hashCode() + d_particle.hashCode()
                + d_customProps.hashCode();
    }

    public static boolean isParticleValid(Particle part) {
        // Rejects null and tracer particles; setParticle and the replacement filtering both rely
        // on this.
        return part != null && !part.isType(Particle.Type.TRACER);
    }

    public static Predicate<Particle> getParticleFilter() {
        return new Predicate<Particle>() {

            @Override
            public boolean test(Particle o) {
                // Excludes tracers only; unlike isParticleValid, it does not check for null.
                return !o.isType(Particle.Type.TRACER);
            }
        };
    }

    public UnitDouble getSprayOffset() {
        return d_sprayOffset;
    }

    public void setSprayOffset(UnitDouble sprayOffset) {
        d_sprayOffset = sprayOffset;
        changedEvt();
    }

    public Particle getParticle() {
        return d_particle;
    }

    public void setParticle(Particle particle) {
        // Checked only when assertions are enabled.
        assert isParticleValid(particle);
        d_particle = particle;
        changedEvt();
    }

    public void setFlowRate(FlowRate rate) {
        d_flowRate = rate;
        changedEvt();
    }

    public FlowRate getFlowRate() {
        return d_flowRate;
    }

    public List<Jet> getJets() {
        // Read-only view over the stored list; changes go through setJets so changedEvt fires.
        return Collections.unmodifiableList(d_jets);
    }

    public void setJets(List<Jet> jets) {
        d_jets = jets;
        changedEvt();
    }

    @Override
	public void takeDepSnapshot(DepList deps) {
        // The particle is the one dependency recorded, as a strong link.
        deps.add(DLink.STRONG, d_particle);
    }

    @Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // First keeps only null entries and Particle entries, then the loop drops tracer
        // particles; null entries stay in the set.
        Util.keepIfNullOrMatchesType(objs, Particle.class);
        Iterator<T> objit = objs.iterator();
        while (objit.hasNext()) {
            Particle part = (Particle)objit.next();
            if (part == null) {
                continue;
            }
            if (!isParticleValid(part)) {
                objit.remove();
            }
        }
    }

    @Override
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
            IPyroObject replacement) {
        // Uses an identity check, so only the exact particle object this model holds triggers a
        // replacement.
        if (old == getParticle()) {
            assert replacement != null;
            // Passing setParticle means the replacement is checked by its assertion and raises
            // changedEvt.
            Tasks.taskReplaceRef(undo, Particle.class, old, replacement, this::setParticle);
        }
    }

    @Override
	public SprayModel getRestoreObject() {
        // Builds a blank model with the same name and a null particle through the constructor,
        // which does not check the particle, then copies this model's settings onto it.
        return IImprintable.imprintOn(new SprayModel(getName(), null), this);
    }

    @Override
	public void imprint(SprayModel desc) {
        // Each setter below calls changedEvt, so updates are paused around the batch and one final
        // change event is sent before they resume.
        pauseUpdates();
        // Runs setParticle's assertion, so the source model must already hold a valid particle.
        setParticle(desc.getParticle());
        setFYI(desc.getFYI());
        setSprayOffset(desc.getSprayOffset());
        setFlowRate(desc.getFlowRate());
        // desc.getJets() is an unmodifiable view of the source's list, so both models then refer
        // to the same underlying jets.
        setJets(desc.getJets());
        setDropsPerSecond(desc.getDropsPerSecond());
        setCustomFDSProps(desc.getCustomFDSProps());
        changedEvt();
        resumeUpdates();
    }
}
