/*
 * Holds one boundary surface as a named domain object: a boundary description (ISurfDesc), a
 * display color kept in default material attributes, an optional Material that overrides those
 * attributes, FYI text, custom SURF record properties and tags. Each mutator reports through
 * changedEvt, which drops the cached icon array when color or appearance changes, or when no
 * change token is given, so that getIcons rebuilds it on the next call. While the surface is in a
 * domain it observes Material events and re-raises a change when its own appearance changes. The
 * dependency hooks expose the appearance and the tags so they can be swapped within an undo
 * session. restoreFrom and getRestoreObject copy state between surfaces for undo snapshots.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Icon;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatUtil;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * Implementing IEventObserver is what lets the domain call update once addToDomain has registered
 * this surface for Material events.
 */
public class Surface
	extends NamedPyroObject
	implements IMaterial, IDirectDependent, ICustomFDSPropsContainer,
		ITaggable, IImprintable<Surface>, IEventObserver
{ //}}}
/** The Surface class defines the appearance of a surface (solid-gas boundary).
*/
/*****PUBLIC*****/
//{{{ Constants
	static final long serialVersionUID = 1L;
	
	//}}}
	//{{{ Events
	
	public static final Object EVT_APPEARANCE = new Object();
	/**
	 * These objects are change tokens passed to changedEvt. EVT_COLOR and EVT_APPEARANCE (above)
	 * make changedEvt discard the cached icons, while EVT_FYI does not.
	 */
	public static final Object EVT_COLOR = new Object();
	public static final Object EVT_FYI = new Object();
	
	//}}}
	//{{{ Variables
	
	private MatAttrs d_defAttrs;
	/**
	 * When this is non-null, getAttributes returns its attributes instead of d_defAttrs, so the
	 * color set through setColor is then not what renders.
	 */
	private Material d_appearance;
	/**
	 * Because the field is transient, it comes back null after deserialization, and the first
	 * getIcons call rebuilds it.
	 */
	@SkipDep
	private transient Icon[] d_icons = null;
	/**
	 * equals calls a method on this field, so it is expected to be non-null; the short
	 * constructors fill it from newBasicDesc.
	 */
	private ISurfDesc d_surfDesc = null;
	private String d_fyi;
	private CustomFDSProps d_customFDSProps;
	private Set<Tag> d_tags;
	
	//}}}
	//{{{ ISurfDesc related
	
	public static ISurfDesc newBasicDesc()
	{ return new SurfDescStatic.Inert(); }
	
	/**
	 * This is true only for the Inert kind that newBasicDesc creates. A null desc fails the
	 * instanceof test and gives false.
	 */
	public static boolean isBasicDesc(ISurfDesc desc)
	{ return desc instanceof SurfDescStatic.Inert; }
	
	//}}}
	//{{{ isValidDefault
	
	public boolean isValidDefault()
	{
		// For example, an enabled user-made surface gives true, an enabled predefined INERT or
		// ADIABATIC gives true, any other predefined surface gives false, and a disabled surface
		// gives false in every case.
		return (!isPredefined() ||
			equals( getDomain().getSurfaceMgr().get( PredefSurf.INERT.name()) )
			|| equals( getDomain().getSurfaceMgr().get( PredefSurf.ADIABATIC.name()) )
			) && isEnabled();
	} //}}}
	//{{{ Constructor
	
	public Surface(String name)
	{ this(name, new Color(255, 204, 102), null); }
	
	/**
	 * This constructor has no appearance override unless texInfo is non-null, and it starts from
	 * the basic (Inert) description.
	 */
	public Surface(String name, Color color, Material texInfo)
	{ this(name, color, texInfo, newBasicDesc()); }
	
	public Surface(String name, Color color, Material texInfo, ISurfDesc desc)
	{
		// setColor must run last: it reads d_defAttrs, which has to exist first, and it also
		// raises the first change event.
		super(name);
		d_defAttrs = new MatAttrs();
		d_appearance = texInfo;
		d_surfDesc = desc;
		d_fyi = "";
		d_customFDSProps = CustomFDSProps.EMPTY;
		d_tags = Collections.emptySet();
		setColor(color);
	}
	
	//}}}
	//{{{ readObject
	
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Streams written before these fields existed leave them null, so they are reset to the
		// same empty defaults the constructor uses.
		in.defaultReadObject();
		if (d_customFDSProps == null)
			d_customFDSProps = CustomFDSProps.EMPTY;
		if (d_tags == null)
			d_tags = Collections.emptySet();
	} //}}}
	//{{{ clone
	
	@Override
	public Surface clone()
	{
		// This only narrows the return type; all copying is left to super.clone, and no field is
		// adjusted afterwards.
		Surface clone = (Surface) super.clone();
		
		return clone;
	} //}}}
	//{{{ imprint, getRestoreObject, restoreFrom
	
	@Override
	public void imprint(Surface surf)
	{ restoreFrom(surf); }
	
	/**
	 * The snapshot is a new Surface with this name, filled from this surface through
	 * IImprintable.imprintOn. Passing it to imprint or restoreFrom later copies that state back.
	 */
	@Override
	public Surface getRestoreObject()
	{ return IImprintable.imprintOn(new Surface(getName()), this); }
	
	public void restoreFrom(Surface surf) {
		pauseUpdates(); // done first
		// Starting from fresh attributes means only the color, applied below, carries over from
		// surf's default attributes.
		d_defAttrs = new MatAttrs();
		d_appearance = surf.getAppearance(); // just use the same texture info object
		d_surfDesc = surf.getSurfDesc(); // same description object
		d_fyi = surf.getFYI();
		// The empty record type works because getCustomFDSProps ignores its argument.
		d_customFDSProps = surf.getCustomFDSProps(""); // assumes only 1
		d_tags = surf.getTags();
		// ...the icon is invalidated when the color is set
		setColor(surf.getColor()); // though this reverts to default lighting
		setForceWrite(surf.isForceWrite()); // equivalent to the original object
		changedEvt();
		resumeUpdates(); // done last
	} //}}}
	//{{{ getAttributes
	
	@Override
	public IMatAttrs getAttributes() {
		// An appearance replaces the default attributes completely; the two are not merged.
		if (d_appearance != null)
			return d_appearance.getAttributes();
		return d_defAttrs;
	} //}}}
	//{{{ equals, equal(Material,Material)
	
	/**
	* equals method comparing two surfaces.
	*/
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (! (obj instanceof Surface s))
			return false;
		
		// Tags are compared as identity sets, while default attributes have their images made
		// hashable first so that image content does not make otherwise equal surfaces differ.
		return super.equals(obj)
			&& d_defAttrs != null
			&& s.d_defAttrs != null
			// careful ... we might store full images in tex props
			//  and we need to do special stuff to not compare unequal!
			&& MatUtil.makeImagesHashable( d_defAttrs ).equals( s.d_defAttrs )
			&& equal(d_appearance, s.d_appearance)
			&& d_surfDesc.equals(s.d_surfDesc)
			&& d_customFDSProps.equals(s.d_customFDSProps)
			&& Util.identitySetsEqual( d_tags, s.d_tags )
		;
	}
	
	/**
	 * Two null appearances count as equal, and a null against a non-null appearance does not.
	 * Otherwise Material.pseudoEquals decides.
	 */
	private static boolean equal(Material app1, Material app2)
	{ return app1 == null ? app2 == null : app1.pseudoEquals(app2); }
	
	//}}}
	//{{{ getCustomFDSTypes, get/setCustomFDSProps
	
	/**
	* Returns the type(s) of customizable FDS records this surface uses.
	*/
	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{ recTypes.add("SURF"); }
	
	/**
	 * recType is ignored because this surface reports only the SURF type, so a single props object
	 * serves every query.
	 */
	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{ return d_customFDSProps; }
	
	/**
	 * changedEvt with no tokens also invalidates the icon, just as a color change does.
	 */
	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{ d_customFDSProps = props; changedEvt(); }
	
	//}}}
	//{{{ get/setSurfDesc
	
	public void setSurfDesc(ISurfDesc desc)
	{ d_surfDesc = desc; changedEvt(); }
	
	public ISurfDesc getSurfDesc()
	{ return d_surfDesc; }
	
	//}}}
	//{{{ get/setColor
	
	public Color getColor()
	{ return d_defAttrs.getDiffuseColorWithOpacity(); }
	
	/**
	 * The color's alpha becomes the opacity, and getColor reads both back. The returned attributes
	 * replace the old ones rather than being changed in place.
	 */
	public void setColor(Color col)
	{
		d_defAttrs = d_defAttrs.applyColorToDiffuseAndOpacity( col );
		changedEvt(EVT_COLOR);
	} //}}}
	//{{{ get/setAppearance
	
	public Material getAppearance()
	{ return d_appearance; }
	
	/**
	 * The identity check skips the event and the icon rebuild when the same Material is set again.
	 */
	public void setAppearance(Material mat) {
		if (d_appearance == mat)
			return;
		d_appearance = mat;
		changedEvt(EVT_APPEARANCE);
	} //}}}
	//{{{ get/setFYI
	
	public String getFYI()
	{ return d_fyi; }
	
	/**
	 * An FYI change leaves the icons cached, but it does alter toString's output.
	 */
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt(EVT_FYI);
	} //}}}
	//{{{ changedEvt
	
	@Override
	public boolean changedEvt(Object... changes) {
		// No tokens is treated as "anything may have changed". For example, changedEvt(EVT_FYI)
		// keeps the icons, while changedEvt() and changedEvt(EVT_COLOR) both clear them before the
		// event goes on to the superclass.
		if (changes.length == 0
			|| theUtil.contains(EVT_COLOR, changes)
			|| theUtil.contains(EVT_APPEARANCE, changes))
		{
			invalidateIcon();
		}
		return super.changedEvt(changes);
	} //}}}
	//{{{ invalidateIcon, getIcons
	
	private synchronized void invalidateIcon()
	{ d_icons = null; }
	
	/**
	 * A cached array is returned as it is, even when width and height differ from the ones it was
	 * built with. whenDone is called only on the Material path, once the asynchronous render
	 * finishes. That callback clears the cache so the next call builds icons again.
	 */
	public synchronized Icon[] getIcons(
		int width, int height,
		Consumer<Icon[]> whenDone
	)
	{
		if (d_icons == null) {
			Material ti = getAppearance();
			int colorOptions = 3;
			if (ti != null) {
				d_icons = PyroGuiUtil.getIconsAsync(
					(Icon[] finishedIcons) -> {
						/* need to remove this from cache,
						   icon has changed */
						invalidateIcon();
						whenDone.accept( finishedIcons );
					},
					ti,
					width,
					height,
					colorOptions,
					new guiUtil.ImageFilter[] { 
						guiUtil.ImageFilter.NORMAL, 
						guiUtil.ImageFilter.DISABLED }
				);
			} else {
				Icon icon = new ColorIcon(
					getColor(), width, height, colorOptions
				);
				// The plain color path puts one ColorIcon in both slots, matching the NORMAL then
				// DISABLED order used on the Material path.
				d_icons = new Icon[] { icon, icon };
			}
		}
		
		return d_icons;
	} //}}}
	//{{{ isPredefined, toString, toString(name)
	
	public boolean isPredefined()
	{
		// A surface counts as predefined purely by its name matching one of the PredefSurf
		// entries.
		for (PredefSurf psurf : PredefSurf.values())
			if (isPredefined(psurf))
				return true;
		
		return false;
	}
	
	public boolean isPredefined(PredefSurf psurf)
	{ return theUtil.equal(getName(), psurf.name); }
	
	@Override
	public String toString()
	{ return toString( getName() ); }
	
	/**
	 * For example, name "Wall" with an empty FYI gives "Surface: Wall ()".
	 */
	public String toString(String name)
	{ return "Surface: " + name + " (" + d_fyi + ")"; }
	
	//}}}
	//{{{ takeDepSnapshot
	
	@Override
	public void takeDepSnapshot(DepList deps) {
		// The appearance is passed even when it is null, and it is only a weak link, so this
		// surface can lose its Material through replacement.
		deps.add(DLink.WEAK,
			d_appearance
		);
		ITaggable.addTagsToDepSnapshot(this, deps);
	}
	//}}}
	//{{{ removeInvalidReplacements
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// When a Material is being replaced, the candidates are cut down to null or other
		// Materials. Tag candidates are filtered separately.
		if (old instanceof Material)
			Util.keepIfNullOrMatchesType(objs, Material.class);

		ITaggable.removeInvalidTagReplacements(old, objs);
	}
	//}}}
	//{{{ taskReplaceDep
	
	@Override
	public void taskReplaceDep(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
		IPyroObject old,
		final IPyroObject replacement)
	{
		ITaggable.taskReplaceTagDep(undo, old, replacement, this);

		// Only an identical reference is replaced, through setAppearance, so the change raises
		// EVT_APPEARANCE.
		if (old == d_appearance) {
			Tasks.taskReplaceRef(
				undo, Material.class, old, replacement,
				this::setAppearance);
		}
	}
	//}}}
	//{{{ addToDomain, removeFromDomain
	
	@Override
	protected void addToDomain(PyroMod domain, IPyroObject parent) {
		// Registration follows super.addToDomain, so the domain is attached before events can
		// arrive; removeFromDomain undoes it in the reverse order.
		super.addToDomain(domain, parent);
		domain.getEvents().addObserverInDomain(this, Material.class,
			false, false, EventChannel.EVT_GENERAL);
	}
	
	@Override
	protected void removeFromDomain(PyroMod domain) {
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain);
	} //}}}
	//{{{ update
	
	private static final Predicate<Object> s_rejectSel =
		Filters.reject(PyroMod.EVT_SEL);
	
	/**
	 * Events that differ only by selection are filtered out, so merely selecting the Material does
	 * not cause an icon rebuild.
	 */
	@Override
	public void update(Events events) {
		// this method handles appearance change events only
		if (events.isChanged( d_appearance, s_rejectSel ))
			changedEvt(); // surface depends on appearance icon
	} //}}}
	//{{{ get/setTags
	
	@Override
	public Set<Tag> getTags() {
		return d_tags;
	}
	
	@Override
	public void setTags(Set<Tag> tags) {
		// The given set is stored as is, not copied, and the generic change event also clears the
		// icons.
		this.d_tags = tags;
		changedEvt();
	} //}}}
	
} // end class
