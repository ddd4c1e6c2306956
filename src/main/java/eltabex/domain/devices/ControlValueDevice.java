package eltabex.domain.devices;

import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Represents a control value indicator. Displays and outputs the output value of a control
 * state.
 * <p>
 * WARNING: This class is deprecated. However, due to the way serialization works, we must
 * still keep the class definition.
 */
@Deprecated
public class ControlValueDevice extends GasPointMeasurer
	implements IDirectDependent, Serializable
{
	static final long serialVersionUID = 1L;

	private ControlBridge d_bridge;
	private IInPin d_bridgePin;
	
	/**
	 * Initializes the name and control bridge.
	 * 
	 * @param name
	 *            My initial name
	 * @param bridge
	 *            My initial control bridge
	 */
	public ControlValueDevice(String name, ControlBridge bridge)
	{
		// Starts at a default free point; the position comes from the base measurer.
		super(name, Quantity.CONTROL_VALUE.create(), new FreePointLoc());
		d_bridge = bridge;
		d_bridgePin = new OneLogicInPin(this);
		// A null bridge leaves the pin unconnected; getRestoreObject passes null and relies on
		// imprint to set the link.
		if (d_bridge != null)
			d_bridgePin.connect(d_bridge.getLogicOutPin());
	}

	/**
	 * Tests if objects represent the same instance of an object.
	 * 
	 * @param obj
	 *            The object to test equality to
	 */
	@Override
	public boolean equals(Object obj)
	{
		// d_bridge is dereferenced here, so equality assumes a linked control is present.
		return obj instanceof ControlValueDevice && super.equals(obj) &&
			d_bridge.equals(((ControlValueDevice) obj).d_bridge);
	}

	/**
	 * Gets my logic adapter pin.
	 * 
	 * @return My logic in pin
	 */
	public IInPin getBridgeAdapterPin()
	{
		return d_bridgePin;
	}

	/**
	 * Gets the linked control.
	 * 
	 * @return My linked control
	 */
	public ControlBridge getLinkedControl()
	{
		return d_bridge;
	}

	/**
	 * Sets my linked control to a different one.
	 * 
	 * @param bridge
	 *            The new linked control
	 */
	public void setLinkedControl(ControlBridge bridge)
	{
		assert bridge != null;

		// The old connection is dropped before the new one is made, so the pin never feeds from
		// two controls; a null bridge fails at getLogicOutPin.
		d_bridge = bridge;
		d_bridgePin.disconnectAll();
		d_bridgePin.connect(bridge.getLogicOutPin());

		changedEvt();
	}

	/** {@inheritDoc} */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		super.takeDepSnapshot(deps);

		assert d_bridge != null : "A CustomCtrlDevice must have a control source";
		// The strong link ties this device to its control in the dependency snapshot.
		deps.add(DLink.STRONG, d_bridge);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,
		Set<T> objs)
	{
		super.removeInvalidReplacements(old, objs);

		// After the base filtering, only ControlBridge candidates or null are kept as
		// replacements.
		Util.keepIfNullOrMatchesType(objs, ControlBridge.class);
	}

	/** {@inheritDoc} */
	@Override
	public void taskReplaceDep(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
		IPyroObject old, IPyroObject replacement)
	{
		if (old == d_bridge)
		{
			assert replacement != null;

			// Only a dependency on the linked control is handled here, by relinking through
			// setLinkedControl; other dependencies go to the base class.
			Tasks.taskReplaceRef(undo, ControlBridge.class, old, replacement,
				this::setLinkedControl);
		}
		else
			super.taskReplaceDep(undo, old, replacement);
	}

	@Override
	public IDevice getRestoreObject()
	{
		return IImprintable.imprintOn(
			new ControlValueDevice(getName(), null), this);
	}

	/** {@inheritDoc} */
	@Override
	public void imprint(IDevice refObject)
	{
		pauseUpdates();

		super.imprint(refObject);

		final ControlValueDevice cvDev = (ControlValueDevice) refObject;
		// The reference device's control is reused, so the two devices are linked to the same
		// bridge instance.
		setLinkedControl(cvDev.getLinkedControl());

		changedEvt();
		resumeUpdates();
	}
}
