/*
 * A point device whose single measurement is the density of the predefined SOOT species, carrying
 * an alarm output, a freeze input and a relative-measurement flag. The output is held as a
 * MeasureOutInfo that wraps a DoubleOutPin; getMsrInfo casts it back, and every index passed to
 * getQuantity or getMsrInfo gets the same answer. Cloning, deserialization, equality and
 * imprinting each carry all three pieces of state together. imprint brackets its setters between
 * pauseUpdates and resumeUpdates.
 */
package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpecList;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.IPrimProps;

/** A specialized device to probe fluid for an Aspirator it is connected to. It measures the
* density of soot. See the Aspirator class for details. */
public class AspiratorSampler extends APointSrcDevc implements IMeasurer, ILatchable
	{
	static final long serialVersionUID = 1L;

	/**
	 * Typed as Object so that a stream holding a bare IDoubleOutPin can still be read into it;
	 * readObject then wraps the pin, after which it always holds a MeasureOutInfo.
	 */
	private Object
		d_outPin;

	private OneLogicInPin
		d_freezePin;

	private boolean
		d_isRelativeMsr;

	public AspiratorSampler(String p_name, FreePointLoc p_loc)
		{
		super(p_name, p_loc);

		d_outPin = createOutInfo(new DoubleOutPin(this, 40));

		d_freezePin = new OneLogicInPin(this);

		d_isRelativeMsr = false;
		}

	@Override
	public boolean latches(ILogicOutPin p_output)
		{return ((MeasureOutInfo) d_outPin).latches();}

	private MeasureOutInfo createOutInfo(IDoubleOutPin p_outPin)
		{return new MeasureOutInfo(this, true, p_outPin, Intl.intl("ALARM"));}

	private void readObject(ObjectInputStream p_in) throws IOException, ClassNotFoundException
		{
		p_in.defaultReadObject();

		// This check only reads the version when the stream is a EltaBexObjectInputStream. Streams
		// older than version 29 stored a bare output pin, which is wrapped here so that later
		// casts to MeasureOutInfo succeed.
		if(p_in instanceof EltaBexObjectInputStream
				&&  ((EltaBexObjectInputStream) p_in).getVersion() < 29)
			{
			// Convert outpin to MeasureOutInfo
			assert d_outPin instanceof IDoubleOutPin;
			d_outPin = createOutInfo((IDoubleOutPin) d_outPin);
			}

		// A stream with no freeze pin leaves the field null after defaultReadObject; a new pin
		// keeps getFreezePin, clone and equals from meeting null.
		if (d_freezePin == null)
			d_freezePin = new OneLogicInPin(this);

		// Streams below version 182 get the flag forced to false, the same default the constructor
		// sets.
		if(EltaBexObjectInputStream.getVersion(p_in) < 182)
			d_isRelativeMsr = false;
		}

	@Override
	public Object clone()
		{
		AspiratorSampler clonedDev = (AspiratorSampler) super.clone();

		// The measure info and freeze pin are cloned with clonedDev as their owner, so the copy
		// does not reuse this device's instances.
		clonedDev.d_outPin = ((MeasureOutInfo) d_outPin).clone(clonedDev);

		clonedDev.d_freezePin = (OneLogicInPin) d_freezePin.clone(clonedDev);

		clonedDev.d_isRelativeMsr = d_isRelativeMsr;

		return clonedDev;
		}

	@Override
	public boolean equals(Object p_o)
		{
		// Equal only when the other object is an AspiratorSampler that matches on the superclass
		// state, measure info, freeze pin and relative flag.
		return p_o == this || (
			p_o instanceof AspiratorSampler &&
			super.equals(p_o) &&
			d_outPin.equals(((AspiratorSampler) p_o).d_outPin) &&
			d_freezePin.equals(((AspiratorSampler) p_o).d_freezePin) &&
			d_isRelativeMsr == ((AspiratorSampler) p_o).d_isRelativeMsr);
		}

	@Override
	public OneLogicInPin getFreezePin()
		{return d_freezePin;}

	@Override
	public int getNumMeasurements()
		{return 1;}

	/**
	 * A new quantity object is created on every call.
	 */
	public IQuantity getQuantity()
		{return Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT"));}

	@Override
	public IQuantity getQuantity(int p_index)
		{return getQuantity();}

	public MeasureOutInfo getMsrInfo()
		{return (MeasureOutInfo) d_outPin;}

	@Override
	public MeasureOutInfo getMsrInfo(int p_index)
		{return getMsrInfo();}

	private static final IPrimProps
		s_primProps = new IPrimProps.Vertex(Color.LIGHT_GRAY, 10);

	/** Returns primitive properties appropriate for this device. */
	@Override
	protected IPrimProps getPrimProps()
		{return s_primProps;}

	@Override
	public IDevice getRestoreObject()
		{return IImprintable.imprintOn(new AspiratorSampler(getName(), null), this);}

	@Override
	public void taskImprint(
		final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession p_undo,
		final IDevice p_refObj)
		{
		try (IDomainObject.EventPause pause = openPause())
			{
			// The alarm-disconnect step runs only when the reference is also a sampler; otherwise
			// only super.taskImprint runs, still inside the pause.
			if (p_refObj instanceof AspiratorSampler devc)
				IMeasurer.taskImprintDisconnectIfAlarmWillDisable(p_undo, this, devc);

			super.taskImprint(p_undo, p_refObj);
			}
		}

	@Override
	public void imprint(IDevice p_refObject)
		{
		pauseUpdates();

		super.imprint(p_refObject);

		// The cast assumes the reference is an AspiratorSampler; any other device throws
		// ClassCastException here.
		AspiratorSampler asDev = (AspiratorSampler) p_refObject;

		getMsrInfo().restoreFrom(asDev.getMsrInfo());

		getFreezePin().restoreFrom(asDev.getFreezePin());

		// setIsRelative fires its own change event, which falls inside the paused span.
		setIsRelative(asDev.isRelative());

		changedEvt();

		resumeUpdates();
		}

	/** Returns whether this sampler measures actual values or deviations. */
	@Override
	public boolean isRelative()
		{return d_isRelativeMsr;}

	/** Sets whether this sampler measures actual values or deviations. */
	@Override
	public void setIsRelative(boolean p_relative)
		{d_isRelativeMsr = p_relative; changedEvt();}
	}
