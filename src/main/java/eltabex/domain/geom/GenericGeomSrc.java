/*
 * A named model object that pairs a geometry node with per-primitive display properties, plus
 * visibility, description, tags and a BIM type. Display geometry is built from the node and from
 * props derived lazily in soft caches, where surface materials become obstruction face props; the
 * set of used materials is cached the same way. Setters that change the geometry or the props
 * clear both caches and fire a change event. Once in a domain, it observes Material and Surface
 * events and drops the cached final props when a used material changes. Material dependencies are
 * reported as weak links and replaced through an undoable task that rewrites props and resets UVs.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.TexCoordGenerator;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.theUtil;

public class GenericGeomSrc extends NamedPyroObject implements IModelObj, IDirectDependent, ITaggable, IEventObserver 
{
	static final long serialVersionUID = 1L;
	
	/**
	 * Typed as Object because older streams hold a bare IGeom here; readObject converts it to an
	 * IGeomNode, which getGeom then casts to.
	 */
	private Object d_geom;
	@Deprecated
	private Object d_texMapper; 			// v87+: no longer used
	/**
	 * Per-primitive props indexed by primitive; callers walk them in runs using get(offset) and
	 * getUniformCount.
	 */
	@SkipDep
	private IPropsSrc d_props;
	private boolean d_visible;
	private String d_description;
	private Set<Tag> d_tags;
	private final BIMType d_bimType;		// v130: added bimType
	
	/**
	 * Transient caches, so readObject must recreate them; they are cleared whenever the geometry
	 * or props change.
	 */
	private transient SoftCachedValue<Set<IMaterial>> d_usedAppearances = new SoftCachedValue<>();
	private transient SoftCachedValue<IPropsSrc> d_finalDispProps = new SoftCachedValue<>();
	
	public GenericGeomSrc(String name, IGeomNode geom, IPropsSrc props) 
	{ 
		this(name, geom, props, BIMType.UNKNOWN);
	}
	
	/**
	 * Starts visible, with an empty description and an empty tag set, so the getters do not return
	 * null for a new object.
	 */
	public GenericGeomSrc(String name, IGeomNode geom, IPropsSrc props, BIMType bimType)
	{
		super(name);
		d_geom = geom;
		d_props = props;
		d_bimType = bimType;
		
		d_visible = true;
		d_description = "";
		d_tags = Collections.emptySet();
	}

	/**
	 * The caches are recreated first because field initializers do not run during deserialization.
	 * Before version 87, a bare IGeom is wrapped in a node, and the old tex mapper's UVs are moved
	 * into the "uvset" elements before pruning. Before version 130, the final d_bimType is absent
	 * from the stream, so it is set to UNKNOWN by reflection, and a failure surfaces as an
	 * IOException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
		d_usedAppearances = new SoftCachedValue<>();
		d_finalDispProps = new SoftCachedValue<>();
		
		in.defaultReadObject();
		
		int version = EltaBexObjectInputStream.getVersion(in);
		if (version < 87)
		{
			IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_texMapper;
			d_texMapper = null;
			
			if (d_geom instanceof IGeom)
				d_geom = GeomNodeUtil.newNode((IGeom)d_geom, Elements.NONE);
			else
				assert d_geom instanceof IGeomNode;

			// Each primitive's UV elements in "uvset" are taken from the old source's data for
			// that primitive.
			if (uvSrc != Elements.NO_UV)
			{
				var uv = uvSrc;
				d_geom = ((IGeomNode)d_geom).applyUVElements("uvset", (pix, oldUV) -> uv.getPrimSource(pix));
			}
			d_geom = ((IGeomNode)d_geom).prune();
		}
		
		if (version < 130)
		{
			try
			{
				theUtil.assignFinalField(this, GenericGeomSrc.class, "d_bimType", BIMType.UNKNOWN);				
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
		
		if (d_description == null)
			d_description = "";
		if (d_tags == null)
			d_tags = Collections.emptySet();
	}

	@Override public DisplayGeom getPickGeom(IDisplayProps dprops, Runnable validateProgress) 
	{
		// Wireframe mode is passed on, so picking can use a different pickable node; picking uses
		// the default pick props rather than this object's display props.
		IGeomNode pickable = getGeom().getPickable(validateProgress, dprops.isWireframe(this));
		return new DisplayGeom(pickable, IPickable.DEF_PROPS);
	}
	
	@Override public IGeomNode getGeom() { return (IGeomNode)d_geom; }
	@Override public void setGeom(IGeomNode geom) 
	{ 
		// Passing the same node instance returns early, so no caches are cleared and no event
		// fires.
		if (d_geom == geom)
			return;
		
		d_geom = geom; 
		d_usedAppearances.clear();
		d_finalDispProps.clear();
		changedEvt();
	}
	
	@Override public String getDesc() { return d_description; }
	@Override public void setDesc(String desc) 
	{ 
		d_description = desc; 
		changedEvt();
	}
	
	public IPropsSrc getDisplayProps() { return d_props; }
	public void setDisplayProps(IPropsSrc src) 
	{ 
		d_props = src; 
		d_usedAppearances.clear();
		d_finalDispProps.clear();
		changedEvt();
	}

	@Override public BIMType getBIMType() { return d_bimType; }
	
	@Override
	public GenericGeomSrc clone()
	{
		// The copy gets clones of the cache objects instead of sharing references with the
		// original.
		GenericGeomSrc result = (GenericGeomSrc)super.clone();
		result.d_usedAppearances = d_usedAppearances.clone();
		result.d_finalDispProps = d_finalDispProps.clone();
		return result;
	}
	
	/**
	 * Undo snapshots are clones, and imprint copies a snapshot's state back through restoreFrom.
	 */
	@Override public IModelObj getRestoreObject() { return clone(); }
	@Override public void imprint(IModelObj obj) { restoreFrom(obj); }

	public void restoreFrom(IModelObj obj)
	{
		if (obj instanceof GenericGeomSrc ref)
		{
			// Updates are paused so the several setters below do not each notify separately.
			// d_props is assigned directly with the caches cleared by hand, and a single
			// changedEvt follows before updates resume.
			pauseUpdates();
			
			d_props = ref.d_props;
			d_usedAppearances.clear();
			d_finalDispProps.clear();
			
			setName(ref.getName());
			setDesc(ref.getDesc());
			setTags(ref.getTags());
			setGeom(ref.getGeom());
			setEnabled(ref.isEnabled());
			setVisible(ref.isVisible());
			setForceWrite(ref.isForceWrite());
			
			d_texMapper = ref.d_texMapper;
			
			changedEvt();
			resumeUpdates();
		}
		else
			assert false;
	}
	
	@Override public DisplayGeom getDisplayGeom(IDisplayProps props)
	{		
		return new DisplayGeom(getGeom(), getFinalDispProps());
	}
	
	/**
	 * Example: with 10 prims, props uniform over 0-3 with surface S and over 4-9 with material M,
	 * the first run becomes obstruction face props built from its color, S and options, added with
	 * count 4; the second run is added unchanged with count 6.
	 */
	private IPropsSrc getFinalDispProps()
	{
		// Surface references in the props are converted into obstruction face props; each run of
		// uniform props is added as one group.
		
		return d_finalDispProps.get(() -> {
			int nprims = getGeom().getNumPrims(7);
			PropsBuilder finalProps = new PropsBuilder();
			
			for (int offset = 0; offset < nprims; )
			{
				IPrimProps prop = d_props.get(offset);
				// The run length is capped at the prims remaining, and the loop advances by it, so
				// it must be at least 1.
				int nuniform = d_props.getUniformCount(offset, nprims - offset);

				IMaterial material = prop.getMaterial();
				if (material instanceof Surface)
				{
					Surface surf = (Surface)material;
					prop = FDSUtil.newObstFaceProps(prop.getColor(), surf, prop.getOptions());
				}
				
				finalProps.add(prop, nuniform);
				offset += nuniform;
			}
	
			return finalProps.finalizeProps();
		});	
	}

	@Override public boolean isVisible() { return d_visible; }
	@Override public void setVisible(boolean visible)
	{
		// An unchanged value fires nothing; a real change fires the visibility event rather than a
		// general change.
		if (d_visible == visible)
			return;
		d_visible = visible;
		
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	public Set<IMaterial> getUsedMaterials()
	{
		// Materials are collected by identity in encounter order and cached. An empty result
		// becomes the empty set, and a single non-null material becomes an immutable Set.of.
		// Anything else, including a lone null, stays in the linked set, since Set.of cannot hold
		// null.
		return d_usedAppearances.get(() -> {
			Set<IMaterial> apps = new LinkedIdentityHashSet<>();
			GeomUtil.getUsedAppearances(getGeom(), d_props, apps::add);
			
			if (apps.isEmpty())
				return Collections.emptySet();
			if (apps.size() == 1 && apps.iterator().next() != null)
				return Set.of((IMaterial)apps.iterator().next());
			return apps;
		});
	}

	@Override public void takeDepSnapshot(DepList deps)
	{
		ITaggable.addTagsToDepSnapshot(this, deps);
		
		Set<IMaterial> refedMats = getUsedMaterials();
		// Only materials that are IPyroObjects can be dependency targets, and they are recorded as
		// weak links.
		LinkedIdentityHashSet<IPyroObject> referredPyros = refedMats.stream()
				.filter(mat -> mat instanceof IPyroObject)
				.map(mat -> (IPyroObject)mat)
				.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
		assert refedMats.size() == referredPyros.size() : "Materials should by IPyroObjects";
		
		deps.add(DLink.WEAK, referredPyros);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		ITaggable.removeInvalidTagReplacements(old, objs);
		// When a material is being replaced, candidates are narrowed to null or other IMaterials.
		if (old instanceof IMaterial)
			Util.keepIfNullOrMatchesType(objs, IMaterial.class);
	}
	
	@Override
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
			IPyroObject replacement)
	{
		ITaggable.taskReplaceTagDep(undo, old, replacement, this);
		
		if (old instanceof IMaterial)
		{
			// If the rep is null, then use the domain default surface -- but only if the dependency is a surface
			// (the domain will be null when this object has been removed from the domain i.e. deleted)
			IPyroObject finalRepl = replacement != null || !(old instanceof Surface) || getDomain() == null ?
					replacement : 
					getDomain().getSurfaceMgr().getDefaultSurfaceObj();

			// Holds the props and node seen at run time so undo can restore exactly that state.
			var repl = new Object()
			{
				private IPropsSrc d_props; 
				private IGeomNode d_node;
			
				public void run()
				{
					IGeomNode geom = getGeom();
					d_props = getDisplayProps();
					d_node = geom;
					
					int numPrims = geom.getNumPrims(7);
					BitSet replacedMats = new BitSet(numPrims);
					PropsBuilder props = new PropsBuilder();
					
					// Runs using the old material get the replacement, and their prims are flagged
					// in the bitset; for example, a run over prims 2-5 sets bits 2 through 5.
					for (int m = 0, ucount; m < numPrims; m += ucount)
					{
						ucount = d_props.getUniformCount(m, numPrims - m);
						
						IPrimProps pprops = d_props.get(m);
						if (pprops.getMaterial() == old)
						{
							pprops = pprops.setMaterial((IMaterial)finalRepl);
							
							// If replacing with null, need to ensure a color is set, otherwise
							// won't be drawn.
							if (finalRepl == null && pprops.getColor() == null)
								pprops = pprops.setColor(Color.WHITE);
							replacedMats.set(m, m+ucount);
						}
						props.add(pprops, ucount);
					}
					
					IMaterial newMat = (IMaterial)finalRepl;
					IPropsSrc newProps = props.finalizeProps();
					IGeomNode newNode = d_node;
					
					// Reset the UVs of the prims whose material was replaced
					if (newMat != null)
					{
						// For each UV set the new material uses, replaced prims get DEFAULT_OBJ
						// and all other prims keep their old elements.
						for (String uvSet : newMat.getAttributes().getUVSets())
						{
							newNode = newNode.applyUVElements(uvSet, (prim, oldEl) ->
							{
								return replacedMats.get(prim) ? TexCoordGenerator.DEFAULT_OBJ : oldEl;
							});
						}
					}
					
					setData(newProps, newNode);
				}
			
				public void undo()
				{
					setData(d_props, d_node);
				}
				
				// Props are set before geometry inside one paused block, so observers see both
				// changes together.
				private void setData(IPropsSrc props, IGeomNode node)
				{
					pauseUpdates();
					setDisplayProps(props);
					setGeom(node);
					resumeUpdates();
				}
			};
			
			// Performs run now and registers run and undo as one undoable operation in the
			// session.
			Tasks.taskConvertToUndoOpAndPerform(undo, repl::run, repl::undo);
		}
	}
	
	@Override protected void addToDomain(PyroMod domain, IPyroObject parent)
	{
		super.addToDomain(domain, parent);
		// Materials are observed on the general channel, and surfaces only for appearance and
		// color events.
		domain.getEvents().addObserverInDomain(this, Material.class, false, false, EventChannel.EVT_GENERAL);
		domain.getEvents().addObserverInDomain(this, Surface.class, false, false, Surface.EVT_APPEARANCE, Surface.EVT_COLOR);
	}
	
	@Override protected void removeFromDomain(PyroMod domain)
	{
		// Observers are removed before the superclass detaches this object from the domain.
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain);
	}

	//======================================== IEventObserver ========================================
	private static final Predicate<Object> s_rejectMatSel = Filters.reject(PyroMod.EVT_SEL);
	private static final Predicate<Object> s_surfChangeFilter = Filters.accept(Surface.EVT_APPEARANCE, Surface.EVT_COLOR);
	
	@Override public void update(Events events) 
	{
		// Null materials never trigger a refresh. Materials use the selection-rejecting filter,
		// and surfaces react only to appearance or color changes.
		Predicate<IMaterial> test = imat -> { 
			if (imat == null)
				return false;
			boolean changed;
			switch(imat)
			{
			case Material mat: 		changed = events.isChanged(mat, s_rejectMatSel); break;
			case Surface surf: 	changed = events.isChanged(surf, s_surfChangeFilter); break;
			default: assert false; changed = false; break;
			}
			return changed;
		};
		
		Set<IMaterial> usedMats = getUsedMaterials();
		if (usedMats.stream().anyMatch(test))
		{
			// Only the final props are cleared, because the set of used materials depends on the
			// geometry and props, which have not changed.
			d_finalDispProps.clear();
			changedEvt();
		}
	}

	//======================================== Properties ========================================
	public static final Composite.IObjectProp colorProp = new Composite.AObjectProp<GenericGeomSrc, Color[]>(GenericGeomSrc.class) {
		// A single color applies to every prim; otherwise there is one color per prim, and a null
		// entry keeps that prim's current color. For example, {RED} on 3 prims makes all three
		// red. Props are rebuilt one prim at a time.
		@Override public void set(GenericGeomSrc obj, Color[] colors) 
		{
			PropsBuilder props = new PropsBuilder();
			int count = obj.getGeom().getNumPrims(7);
			assert colors.length == 1 || colors.length == count;
			
			for (int m = 0; m < count; m++)
			{
				IPrimProps primProp = obj.getDisplayProps().get(m);
				Color newColor = colors.length == 1 ? colors[0] : colors[m];
				if (newColor != null)
					primProp = primProp.setColor(newColor);
				props.add(primProp);
			}
			obj.setDisplayProps(props.finalizeProps());
		}
		// Returns one entry per prim, holding null where a prim has no color set.
		@Override public Object get(GenericGeomSrc obj) 
		{
			int count = obj.getGeom().getNumPrims(7);
			Color[] colors = new Color[count];
			for (int m = 0; m < count; m++)
				colors[m] = obj.getDisplayProps().get(m).getColor();
			return colors;
		}
		
		@Override
		public boolean equal(Color[] arg0, Color[] arg1)
		{
			// Compares element by element, so arrays with the same colors count as equal.
			return Arrays.equals(arg0, arg1);
		}
	};

	@Override public Set<Tag> getTags()  { return d_tags; }
	@Override public void setTags(Set<Tag> tags) 
	{ 
		// Stored as given with no null check, unlike readObject, which replaces a null set with an
		// empty one.
		d_tags = tags; 
		changedEvt();
	}
}
