package eltabex.domain.devices;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.theUtil;

/**
 * Base class for devices.
 */
public abstract class ADevice extends NamedPyroObject implements IDevice
{
	static final long serialVersionUID = 1L;

	private boolean d_visible = true;

	private final Map<String, CustomFDSProps> d_customProps = new ListMap<>();
	private Set<Tag> d_tags = Collections.emptySet();

	/**
	 * Initializes the name.
	 * 
	 * @param name
	 *            My initial name
	 */
	public ADevice(String name)
	{
		super(name);
	}

	/**
	 * Deserialize.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// Allow for adding a new field without losing backwards compatibility
		if (d_customProps == null)
		try
		{
			// An older serialized form may lack this map, leaving the final field null after
			// defaultReadObject; a final field cannot be assigned normally, so it is set
			// reflectively.
			theUtil.assignFinalField(this, ADevice.class, "d_customProps",
				new ListMap<>());
		}
		catch (Throwable t)
		{
			// Reflection failures are rethrown as IOException so that deserialization fails
			// instead of leaving a device with a null map.
			throw new IOException(t);
		}
		// Fix old projects
		if (d_tags == null)
			d_tags = Collections.emptySet();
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
		if (obj == this)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof ADevice))
			return false;

		final ADevice objAsDevc = (ADevice) obj;

		// Tags are compared by identity as sets, so two distinct but equal-looking Tag objects
		// make the devices unequal.
		return objAsDevc.d_customProps.equals(d_customProps) &&
			Util.identitySetsEqual(getTags(), objAsDevc.getTags());
	}

	/** {@inheritDoc} */
	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		return d_customProps.getOrDefault(recType, CustomFDSProps.EMPTY);
	}

	/** {@inheritDoc} */
	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{		
		// A change event fires only when the map really changes: removing an absent key or putting
		// the same props instance again stays silent.
		boolean modified = false;

		// EMPTY is checked by identity and means "no custom props", so it is never stored; a read
		// of a missing key gets EMPTY back.
		if (props == CustomFDSProps.EMPTY)
			modified |= d_customProps.remove(recType) != null;
		else
			modified |= d_customProps.put(recType, props) != props;

		if (modified)
			changedEvt();
	}

	/** {@inheritDoc} */
	@Override
	public Set<Tag> getTags()
	{
		return d_tags;
	}

	/** {@inheritDoc} */
	@Override
	public void setTags(Set<Tag> tags)
	{
		// The set is stored as given, not copied, and an event fires even when the set is
		// unchanged.
		d_tags = tags;
		changedEvt();
	}

	/** {@inheritDoc} */
	@Override
	public Icon[] getIcons()
	{
		// Two slots, both null, which subclasses are expected to fill.
		return new Icon[] {null, null};
	}

	public TexOrigin getTextureOrigin()
	{
		return TexOrigin.DEF_WORLD;
	}

	/**
	 * Gets if this device should display.
	 * 
	 * @return True if visible
	 */
	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	/**
	 * Sets whether this device should display.
	 * 
	 * @param visible
	 *            True if visible
	 */
	@Override
	public void setVisible(boolean visible)
	{
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	/**
	 * Overrides {@link Object#clone}.
	 */
	@Override
	public Object clone()
	{
		// super.clone() copies fields shallowly, so the clone would otherwise share this device's
		// final props map.
		final ADevice devc = (ADevice) super.clone();

		try
		{
			final Map<String, CustomFDSProps> newProps = new ListMap<>();

			// Give the clone its own map; the props themselves are shared
			d_customProps.forEach((key, val) ->
			{
				newProps.put(key, val);
			});

			theUtil.assignFinalField(devc, ADevice.class, "d_customProps", newProps);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return devc;
	}

	/** {@inheritDoc} */
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		ITaggable.addTagsToDepSnapshot(this, deps);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,
		Set<T> objs)
	{
		// Allow tags to replace tags
		ITaggable.removeInvalidTagReplacements(old, objs);
	}

	/** {@inheritDoc} */
	@Override
	public void taskReplaceDep(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
		IPyroObject old, IPyroObject replacement)
	{
		ITaggable.taskReplaceTagDep(undo, old, replacement, this);
	}

	/** {@inheritDoc} */
	@Override
	public void imprint(IDevice refObject)
	{			
		// Updates are paused so the events from the setters below are batched, with one change
		// event fired before resuming.
		pauseUpdates();

		final ADevice device = (ADevice) refObject;
		setName(device.getName());
		setVisible(device.d_visible);
		setTags(device.getTags());

		// Cleared without an event, so keys missing from the reference object are dropped; the
		// loop below then copies each entry and fires events only for real changes.
		d_customProps.clear();

		for (final String key : device.d_customProps.keySet())
			setCustomFDSProps(key, device.getCustomFDSProps(key));

		changedEvt();
		resumeUpdates();
	}
}
