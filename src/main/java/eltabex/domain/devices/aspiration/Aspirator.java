package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

/** A device that simulates the drawing in of fluid and measures a property of that fluid. The
* device can be connected to a set of AspiratorSampler devices using SamplerLines. Every line
* has its own flow rate and delay. */
public class Aspirator extends APointSrcDevc implements IMeasurer, IDirectDependent
	{
	static final long
		serialVersionUID = 1;

	/** Defines a line in an aspirator, that connects an AspiratorSampler to the Aspirator.
	* Every line has a flow rate and a delay. */
	public static class SamplerLine implements Serializable
		{
		static final long
			serialVersionUID = 1L;

		/** The AspiratorSampler that this line is connected to. */
		public final AspiratorSampler
			d_sampler;

		/** The flow rate with which fluid is sucked in. */
		public final UnitDouble
			d_flowrate;

		/** The delay of this line, given as a time. */
		public final UnitDouble
			d_delay;

		/**
		 * The line starts with zero delay, given in seconds.
		 */
		public SamplerLine(AspiratorSampler p_sampler)
			{this(p_sampler, SIUS.newud(0, 38), new UnitDouble(0, SI.SECOND));}

		public SamplerLine(AspiratorSampler p_sampler, UnitDouble p_flowrate, UnitDouble p_delay)
			{
			d_sampler = p_sampler;
			d_flowrate = p_flowrate;
			d_delay = p_delay;
			}

		@Override
		public boolean equals(Object o)
			{
			if (o == this) return true;
			if (!(o instanceof SamplerLine)) return false;
			SamplerLine b = (SamplerLine) o;
			// All three fields must match for lines to be equal, so the same sampler with a
			// different rate or delay counts as a different line.
			return
				d_sampler.equals(b.d_sampler) &&
				d_flowrate.equals(b.d_flowrate) &&
				d_delay.equals(b.d_delay);
			}

		@Override
		public int hashCode()
			{return d_sampler.hashCode() + d_flowrate.hashCode() + d_delay.hashCode();}
		}

	private UnitDouble
		d_bypassFlowrate;

	/** A collection of SamplerLines, keyed by the AspiratorSampler that each leads to. */
	private Map<AspiratorSampler, SamplerLine>
		d_samplerLines;

	private Object
		d_outPin;

	private OneLogicInPin
		d_freezePin;

	private boolean
		d_isRelativeMsr;

	public Aspirator(String p_name, FreePointLoc p_loc)
		{this(p_name, SIUS.newud(0, 38), p_loc);}

	public Aspirator(String p_name, UnitDouble p_bypassFlowrate, FreePointLoc p_loc)
		{
		super(p_name, p_loc);

		d_bypassFlowrate = p_bypassFlowrate;
		d_outPin = createOutInfo(new DoubleOutPin(this, Quantity.ASPIRATION.unitType));

		d_samplerLines = new LinkedIdentityHashMap<>();

		d_freezePin = new OneLogicInPin(this);

		d_isRelativeMsr = false;
		}

	private MeasureOutInfo createOutInfo(IDoubleOutPin p_outPin)
		{return new MeasureOutInfo(this, true, p_outPin, Intl.intl("ALARM"));}

	private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
		{
		p_in.defaultReadObject();

		// Streams older than version 29 stored a bare output pin here. It is wrapped so that every
		// later cast of d_outPin to MeasureOutInfo succeeds.
		if(EltaBexObjectInputStream.getVersion(p_in) < 29)
			{
			// Convert outpin to MeasureOutInfo
			assert d_outPin instanceof IDoubleOutPin;
			d_outPin = createOutInfo((IDoubleOutPin) d_outPin);
			}

		// A map read from the stream may be of another type. Rebuilding it as a
		// LinkedIdentityHashMap keys samplers by identity rather than equals(), so two equal
		// samplers get separate lines, and iteration order stays stable.
		if(!(d_samplerLines instanceof LinkedIdentityHashMap))
			d_samplerLines = new LinkedIdentityHashMap<>(d_samplerLines);

		// The freeze pin may be absent from older streams.
		if (d_freezePin == null)
			d_freezePin = new OneLogicInPin(this);

		if(EltaBexObjectInputStream.getVersion(p_in) < 182)
			d_isRelativeMsr = false;
		}

	@Override
	public Object clone()
		{
		Aspirator clonedDev = (Aspirator) super.clone();

		// The clone gets its own map so that later edits to one device's lines leave the other's
		// untouched. The SamplerLine values are shared, which works because every field of a line
		// is final.
		clonedDev.d_samplerLines = new LinkedIdentityHashMap<>();
		clonedDev.d_samplerLines.putAll(d_samplerLines);

		// The measure info is cloned against the new device so that its pins belong to the clone
		// rather than to this device.
		clonedDev.d_outPin = ((MeasureOutInfo) d_outPin).clone(clonedDev);

		clonedDev.d_freezePin = (OneLogicInPin) d_freezePin.clone(clonedDev);

		clonedDev.d_isRelativeMsr = d_isRelativeMsr;

		return clonedDev;
		}

	@Override
	public boolean equals(Object o)
		{
		if (o instanceof Aspirator a)
			{
			return
				super.equals(o) &&
				d_bypassFlowrate.equals(a.d_bypassFlowrate) &&
				d_outPin.equals(a.d_outPin) &&
				Util.identityMapsEqual(d_samplerLines, a.d_samplerLines) &&
				d_freezePin.equals(a.d_freezePin) &&
				d_isRelativeMsr == a.d_isRelativeMsr;
			}
		else return false;
		}

	@Override
	public boolean latches(ILogicOutPin p_output)
		{return ((MeasureOutInfo) d_outPin).latches();}

	@Override
	public OneLogicInPin getFreezePin()
		{return d_freezePin;}

	@Override
	public int getNumMeasurements()
		{return 1;}

	public IQuantity getQuantity()
		{return Quantity.ASPIRATION.create();}

	@Override
	public IQuantity getQuantity(int p_index)
		{return getQuantity();}

	public MeasureOutInfo getMsrInfo()
		{return (MeasureOutInfo) d_outPin;}

	@Override
	public MeasureOutInfo getMsrInfo(int p_index)
		{return getMsrInfo();}

	public UnitDouble getBypassFlowrate()
		{return d_bypassFlowrate;}

	public void setBypassFlowrate(UnitDouble p_flowrate)
		{d_bypassFlowrate = p_flowrate; changedEvt();}

	/** Replaces the sampler lines of this aspirator with the given ones. The change will notify
	* our listeners. */
	public void setSamplerLines(Collection<SamplerLine> p_lines)
		{
		// Updates are paused so that the changedEvt() fired for each line during the loop does not
		// notify listeners one by one while the set is only half rebuilt.
		pauseUpdates();

		d_samplerLines.clear();
		for (SamplerLine line: p_lines) setSamplerLine(line);

		changedEvt();

		resumeUpdates();
		}

	/** Returns all sampler lines connected to this aspirator. */
	public Collection<SamplerLine> getSamplerLines()
		{return Collections.unmodifiableCollection(d_samplerLines.values());}

	/** Sets a sampler line to this aspirator. If another line exists for the same sampler, it
	* will be replaced. The change will notify our listeners. */
	public void setSamplerLine(SamplerLine p_line)
		{d_samplerLines.put(p_line.d_sampler, p_line); changedEvt();}

	/** Removes the sampler line from the Aspirator that is currently connecting to the given
	* sampler. This method can be used to undo the effect of setSamplerLine(). The change will
	* notify our listeners. */
	public boolean removeSamplerLine(AspiratorSampler p_sampler)
		{
		if (d_samplerLines.remove(p_sampler) != null)
			{changedEvt(); return true;}
		else return false;
		}

	/** Returns the sampler line that is currently connecting to the given probe. If we are not
	* connected to the given probe, null is returned. */
	public SamplerLine getSamplerLine(AspiratorSampler p_sampler)
		{return d_samplerLines.get(p_sampler);}

	/** Returns whether we are currently connecting to the given probe. */
	public boolean isConnectedTo(AspiratorSampler p_sampler)
		{return d_samplerLines.containsKey(p_sampler);}

	@Override
	public void takeDepSnapshot(DepList p_dst)
		{
		super.takeDepSnapshot(p_dst);

		// Samplers are listed as weak dependencies, so deleting a sampler goes through the
		// replacement handling below instead of taking this aspirator with it.
		p_dst.add(DLink.WEAK, d_samplerLines.keySet());
		}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T p_orig, Set<T> p_repl)
		{
		super.removeInvalidReplacements(p_orig, p_repl);

		// Only AspiratorSampler replacements, or null, are kept, because taskReplaceDep casts a
		// non-null replacement to AspiratorSampler.
		if (p_orig instanceof AspiratorSampler)
			Util.keepIfNullOrMatchesType(p_repl, AspiratorSampler.class);
		}

	@Override
	public void taskReplaceDep(
		final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession p_undo,
		final IPyroObject p_orig, final IPyroObject p_repl)
		{
		super.taskReplaceDep(p_undo, p_orig, p_repl);
		if (p_orig instanceof AspiratorSampler)
			{
			final var repl = new Object()
				{
				private SamplerLine
					d_oldLine;

				private boolean
					d_replIsNew;

				// Perform!
				public void run()
					{
					// Removing first means a replacement already connected keeps its own line, and
					// the sampler being replaced is disconnected either way. Passing a null
					// replacement simply disconnects the original sampler.
					d_oldLine = d_samplerLines.remove(p_orig);

					// The flag records whether run() added a line, so undo() removes only what
					// run() added and never a line that existed before.
					d_replIsNew = (p_repl != null) &&
						!d_samplerLines.containsKey(p_repl);

					if (d_replIsNew)
						{
						var replSamp = (AspiratorSampler) p_repl;
						// The new line reuses the old line's flow rate and delay. This step
						// assumes the original sampler was connected; if it was not, d_oldLine is
						// null here.
						var replLine = new SamplerLine(
							replSamp, d_oldLine.d_flowrate, d_oldLine.d_delay);
						d_samplerLines.put(replSamp, replLine);
						}

					changedEvt();
					}

				// Undo!
				public void undo()
					{
					// Putting the old line back under its sampler restores the connection. In a
					// LinkedIdentityHashMap the restored entry can come back in a different
					// position than before.
					d_samplerLines.put(d_oldLine.d_sampler, d_oldLine);
					d_oldLine = null;

					if (d_replIsNew) d_samplerLines.remove(p_repl);

					changedEvt();
					}
				};

			// run() is performed immediately, and undo() is registered with the session so that
			// the replacement can be reverted.
			Tasks.taskConvertToUndoOpAndPerform(p_undo, repl::run, repl::undo);
			}
		}

	@Override
	public IDevice getRestoreObject()
		{return IImprintable.imprintOn(new Aspirator(getName(), null), this);}

	@Override
	public void taskImprint(
		final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession p_undo,
		final IDevice p_refObj)
		{
		try (IDomainObject.EventPause pause = openPause())
			{
			// The alarm disconnect step is queued in the same undo session before the base
			// imprint, and only when the reference is also an Aspirator.
			if (p_refObj instanceof Aspirator a)
				IMeasurer.taskImprintDisconnectIfAlarmWillDisable(p_undo, this, a);

			super.taskImprint(p_undo, p_refObj);
			}
		}

	@Override
	public void imprint(IDevice p_refObject)
		{
		pauseUpdates();

		super.imprint(p_refObject);

		Aspirator aDev = (Aspirator) p_refObject;

		setBypassFlowrate(aDev.getBypassFlowrate());
		// This replaces all lines with the reference's lines, so the two devices end up sharing
		// the same SamplerLine objects.
		setSamplerLines(aDev.getSamplerLines());
		setIsRelative(aDev.isRelative());
		this.getMsrInfo().restoreFrom(aDev.getMsrInfo());
		getFreezePin().restoreFrom(aDev.getFreezePin());

		changedEvt();
		resumeUpdates();
		}

	/** Returns whether this device measures actual values or deviations. */
	@Override
	public boolean isRelative()
		{return d_isRelativeMsr;}

	/** Sets whether this device measures actual values or deviations. */
	@Override
	public void setIsRelative(boolean p_relative)
		{d_isRelativeMsr = p_relative; changedEvt();}

	private static final IPrimProps
		s_primProps = new IPrimProps.Vertex(Color.DARK_GRAY, 10);

	/* Returns primitive properties appropriate for this device. */
	@Override
	protected IPrimProps getPrimProps()
		{return s_primProps;}
	}
