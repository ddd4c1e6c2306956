/*
 * Holds a named zone placed at a single point, with its visibility, color and tag set, and
 * supplies that point as geometry, a colored vertex for display and a centered label. Setters for
 * color, visibility and box raise changedEvt only when the value actually differs, while setTags
 * raises it on every call. Deserialization turns a stored box into its center point and fills in a
 * missing tag set, so streams written before those fields existed still load. Dependency snapshots
 * and replacements go only through the tag helpers on ITaggable.
 */
package eltabex.domain.zones;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.scene3d.text.TextAttrs;
import thunderheadeng.units.UnitAABox;

/**
 * A named zone, located at a single point.
 */
public class Zone extends NamedPyroObject implements IPyroGeomSrc, ITaggable, IDisplayableTextSrc
{
	static final long serialVersionUID = 1;

	//----------------------------------------------------------------------

	public static final Color DEF_COLOR = new Color(0.8f, 0.1f, 0.1f);

	//----------------------------------------------------------------------

	@Deprecated
	private UnitAABox d_box;

	/**
	 * The zone's location; readObject fills it from d_box when a stream lacks it.
	 */
	private Point d_geom;
	private boolean d_visible;
	private Color d_color;
	/**
	 * Starts as the immutable empty set, so tags are changed by passing a new set to setTags, not
	 * by adding to this one.
	 */
	private Set<Tag> d_tags;

	//----------------------------------------------------------------------

	public Zone(String name, Point geom)
	{
		super(name);
		d_geom = geom;
		d_visible = true;
		d_color = DEF_COLOR;
		d_tags = Collections.emptySet();
	}

	/**
	 * Base zones are not outer; equals compares this flag and getStrings gives outer zones no
	 * label.
	 */
	public boolean isOuter() { return false; }

	//----------------------------------------------------------------------

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof Zone)) return false;

		Zone zone = (Zone)obj;
		return this.getName().equals(zone.getName()) &&
			   this.d_geom.equals(zone.d_geom) &&
			   this.d_color.equals(zone.d_color) && 
			   Util.identitySetsEqual(this.getTags(), zone.getTags()) && 
			   this.isOuter() == zone.isOuter();
	}

	@Override
	public Object clone()
	{
		Zone clone = (Zone)super.clone();
		return clone;
	}

	//----------------------------------------------------------------------

	@Deprecated
	public UnitAABox getBox() { return d_box; }
	@Deprecated
	public void setBox(UnitAABox box)
	{
		if (!d_box.equals(box))
		{
			d_box = box;
			changedEvt();
		}
	}

	public Point getLocation() { return d_geom; }
	
	/**
	 * Unlike setGeom, this assigns the point without calling changedEvt.
	 */
	public void setLocation(Point loc) { d_geom = loc; }

	public Color getColor() { return d_color; }

	public void setColor(Color color)
	{
		if (!d_color.equals(color))
		{
			d_color = color;
			changedEvt();
		}
	}

	//----------------------------------------------------------------------

	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getZoneGeom()); } 
	
	public IGeom getZoneGeom() { return d_geom; }
	
	/**
	 * Flattens the node and passes its local geometry to setGeom(IGeom).
	 */
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	
	public void setGeom(IGeom geom)
	{
		// Convert box into point at its center
		if (geom instanceof AABoxGeom) {
			assert false;
			AABoxGeom bg = (AABoxGeom)geom;
			// A box becomes the point at its center: min (0, 0, 0) and max (2, 4, 6) give (1, 2,
			// 3).
			d_geom = new Point(new Point3d( (bg.max.x + bg.min.x)/2, (bg.max.y + bg.min.y)/2, (bg.max.z + bg.min.z)/2 ));
			changedEvt();
			
		} else if (geom instanceof Point) {
			// A point is stored as given; any other geometry type is ignored and fires no event.
			d_geom = (Point )geom;
			changedEvt();
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
	{
		// Draws the location as a single vertex in the zone's color.
		return new DisplayGeom(getGeom(), new IPrimProps.Vertex(d_color, 10));
	}

	//----------------------------------------------------------------------

	@Override
	public boolean isVisible() { return d_visible; }

	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible != visible)
		{
			d_visible = visible;
			changedEvt();
		}
	}

	//----------------------------------------------------------------------

	@Override
	public String toString() {
		return String.format("Zone[name=\"%s\", location=%s", this.getName(), d_geom.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// Older files stored a box; convert it to its center point
		if (d_geom == null) {
			// Geometry.LU sets the unit the center is read in; clearing d_box afterwards makes
			// getBox return null for converted zones.
			d_geom = new Point(d_box.getCenter().getPoint3dValue(Geometry.LU));
			d_box = null;
		}
		// Streams without a tag set get the empty set, so getTags does not hand back null for
		// them.
		if (d_tags == null) d_tags = Collections.emptySet();
	}

	//----------------------------------------------------------------------

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Only tags are recorded here as dependencies; the location and color are not.
		ITaggable.addTagsToDepSnapshot(this, deps);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		ITaggable.removeInvalidTagReplacements(old, objs);
	}

	@Override
	public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
			IPyroObject replacement) {
		ITaggable.taskReplaceTagDep(undo, old, replacement, this);
	}

	//----------------------------------------------------------------------

	@Override
	public Set<Tag> getTags() { return this.d_tags; }

	/**
	 * <b>Use with care:</b> directly replaces the tag set
	 * with no domain checking.
	 */
	@Override
	public void setTags(Set<Tag> tags) {
		// The set is kept by reference, and changedEvt fires even when the new set equals the old
		// one.
		this.d_tags = tags;

		this.changedEvt();
	}

	//----------------------------------------------------------------------
	
	@Override
	public List<RenderString> getStrings(IDisplayProps displayProps, Object3D geomDisplay) {
		// Non-outer zones get one label centered on their geometry; outer zones get an empty
		// immutable list.
		return !isOuter() ? 
				List.of(GeomUtil.toRenderString(displayProps, geomDisplay, this, RenderString.Offset.CENTER)) :
				List.of();
	}
	
	@Override
	public TextAttrs getTextDisplayAttrs() { return GeomUtil.DEF_TEXT_ATTRS; }
}
