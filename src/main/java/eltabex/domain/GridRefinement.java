/*
 * Models a box-shaped region of mesh refinement with a refinement factor, color, visibility,
 * description, tags and custom FDS "MESH" properties. The box is stored as two corner points in
 * Geometry.LU units, and getGeom builds a fresh AABoxGeom node from them. The setters here compare
 * the new value with the old one and raise a change event only when they differ. Once added to a
 * domain, the object observes Grid and GridRefinement events and raises a name-changed event of
 * its own when those objects are added, removed or changed in any other way. clone and
 * getRestoreObject copy state through imprint.
 */
package eltabex.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class GridRefinement extends NamedPyroObject implements IGridObj, IPyroGeomSrc,
    ICustomFDSPropsContainer, ITaggable, IDirectDependent, IEventObserver {
  private static final long serialVersionUID = 1L;
  /**
   * Both corners start at the origin, so the box is empty until a constructor or setGeom supplies
   * real corners.
   */
  private UnitPoint3D d_minPoint = new UnitPoint3D(0, 0, 0, Geometry.LU);
  private UnitPoint3D d_maxPoint = new UnitPoint3D(0, 0, 0, Geometry.LU);
  private RefinementAmount d_refinementAmount = RefinementAmount.X2;
  private boolean d_visible = true;
  /**
   * Null means no custom color, and getDisplayGeom then draws with DEF_COLOR.
   */
  private Color d_color = null;
  private String d_description = "";
  /**
   * Starts as the immutable empty set; setTags swaps in the new set rather than adding to this
   * one.
   */
  private Set<Tag> d_tags = Collections.emptySet();
  private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

  /**
   * Its alpha of 0.2f becomes 51 out of 255, and setColor forces that alpha onto every custom
   * color.
   */
  public static final Color DEF_COLOR = new Color(0.7f, 0.2f, 0.9f, 0.2f);

  /**
   * Only an AABoxGeom is taken up; any other geometry leaves both corners at the origin.
   */
  public GridRefinement(String name, AABoxGeom geom) {
    super(name);
    setGeom(geom);
  }

  /**
   * Stores the points and the amount as given, without converting units or raising an event.
   */
  public GridRefinement(String name, UnitPoint3D minPt, UnitPoint3D maxPt,
      RefinementAmount refinementAmount) {
    super(name);
    d_minPoint = minPt;
    d_maxPoint = maxPt;
    d_refinementAmount = refinementAmount;
  }

  @Override
  public Set<Tag> getTags() {
    return d_tags;
  }

  @Override
  public void setTags(Set<Tag> tags) {
    // Compares by content, so passing an equal set keeps the old reference and raises no event.
    if (!d_tags.equals(tags)) {
      d_tags = tags;
      changedEvt();
    }
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    ITaggable.addTagsToDepSnapshot(this, deps);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    ITaggable.removeInvalidTagReplacements(old, objs);
  }

  @Override
  public void taskReplaceDep(
      UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old,
      IPyroObject replacement) {
    ITaggable.taskReplaceTagDep(undo, old, replacement, this);
  }

  @Override
  protected void addToDomain(PyroMod domain, IPyroObject parent) {
    super.addToDomain(domain, parent);
    domain.getEvents().addObserverInDomain(this, Grid.class, true, true, Events.EVT_GENERAL);
    domain.getEvents().addObserverInDomain(this, GridRefinement.class, true, true,
        Events.EVT_GENERAL);
  }

  @Override
  protected void removeFromDomain(PyroMod domain) {
    // Observers are detached before the superclass removes the object from the domain.
    domain.getEvents().removeObserverInDomain(this);
    super.removeFromDomain(domain);
  }

  /**
   * Because the event raised here is a name change, which these same tests ignore, refinements
   * that observe each other do not keep retriggering one another.
   */
  @Override
  public void update(Events events) {
    IEventRecord<Grid> gridEvents = events.getEvents(Grid.class);
    if (gridEvents.hasAddedObjs() || gridEvents.hasRemovedObjs()
        || (gridEvents.hasChangedObjs()
            && !gridEvents.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED,
                PyroMod.EVT_NAME_CHANGED)))
      changedEvt(PyroMod.EVT_NAME_CHANGED);

    IEventRecord<GridRefinement> refinementEvents = events.getEvents(GridRefinement.class);
    if (refinementEvents.hasAddedObjs() || refinementEvents.hasRemovedObjs()
        || (refinementEvents.hasChangedObjs()
            && !refinementEvents.areChangesExclusiveTo(PyroMod.EVT_SEL,
                PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_NAME_CHANGED)))
      changedEvt(PyroMod.EVT_NAME_CHANGED);
  }

  @Override
  public IGeomNode getGeom() {
    // The node is rebuilt on each call and is not linked to the fields, so editing it does not
    // move the refinement; use setGeom.
    return GeomNodeUtil.newNode(new AABoxGeom(d_minPoint.getPoint3dValue(Geometry.LU),
        d_maxPoint.getPoint3dValue(Geometry.LU)));
  }

  @Override
  public void setGeom(IGeomNode geom) {
    // Flattens the node to its local geometry; anything other than an axis-aligned box is silently
    // ignored.
    setGeom(geom.flatten().getLocalGeom());
  }

  public void setGeom(IGeom geom) {
    if (geom instanceof AABoxGeom aaBoxGeom)
      setGeom(aaBoxGeom.min, aaBoxGeom.max);
  }

  private void setGeom(Point3d minPoint, Point3d maxPoint) {
    UnitPoint3D minPointUnit = new UnitPoint3D(minPoint, Geometry.LU);
    UnitPoint3D maxPointUnit = new UnitPoint3D(maxPoint, Geometry.LU);
    // Both corners are replaced together, and no event is raised if they already match.
    if (!d_minPoint.equals(minPointUnit) || !d_maxPoint.equals(maxPointUnit)) {
      d_minPoint = minPointUnit;
      d_maxPoint = maxPointUnit;
      changedEvt();
    }
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
    return new DisplayGeom(getGeom(),
        new IPrimProps.Face(d_color != null ? d_color : DEF_COLOR, null, 2));
  }

  @Override
  public boolean isVisible() {
    return d_visible;
  }

  @Override
  public void setVisible(boolean visible) {
    if (d_visible != visible) {
      d_visible = visible;
      // Raises a visibility event, which both update and the results cache treat as irrelevant to
      // refinement.
      changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
  }

  @Override
  public UnitPoint3D getMinPoint() {
    return d_minPoint;
  }

  @Override
  public UnitPoint3D getMaxPoint() {
    return d_maxPoint;
  }

  public RefinementAmount getRefinementAmount() {
    return d_refinementAmount;
  }

  public void setRefinementAmount(RefinementAmount refinementAmount) {
    if (d_refinementAmount != refinementAmount) {
      d_refinementAmount = refinementAmount;
      changedEvt();
    }
  }

  @Override
  public String getFYI() {
    return d_description;
  }

  @Override
  public void setFYI(String fyi) {
    if (!d_description.equals(fyi)) {
      d_description = fyi;
      changedEvt();
    }
  }

  @Override
  public Color getColor() {
    return d_color;
  }

  @Override
  public void setColor(Color color) {
    // Keeps RGB but replaces alpha; for example, opaque red (255,0,0,255) is stored as
    // (255,0,0,51).
    Color newColor = color != null
        ? new Color(color.getRed(), color.getGreen(), color.getBlue(), DEF_COLOR.getAlpha())
        : null;
    if (!Objects.equals(d_color, newColor)) {
      d_color = newColor;
      changedEvt();
    }
  }

  @Override
  public void getCustomFDSTypes(Collection<String> recTypes) {
    // MESH is the only record type offered for custom properties.
    recTypes.add("MESH");
  }

  @Override
  public void setCustomFDSProps(String recType, CustomFDSProps props) {
    // recType is not used, so a single props object serves every record type.
    if (!d_customProps.equals(props)) {
      d_customProps = props;
      changedEvt();
    }
  }

  @Override
  public CustomFDSProps getCustomFDSProps(String recType) {
    return d_customProps;
  }

  @Override
  public Object clone() {
    // The superclass clone is followed by imprint, which copies the field references; points, tags
    // and props are shared with the source rather than copied deeply.
    GridRefinement clone = (GridRefinement) super.clone();
    clone.imprint(this);
    return clone;
  }

  @Override
  public GridRefinement getRestoreObject() {
    return (GridRefinement) clone();
  }

  @Override
  public void imprint(IGridObj refObject) {
    if (refObject instanceof GridRefinement refRefinement) {
      // Updates are paused while the fields are copied, and a single change event is raised after
      // they resume.
      pauseUpdates(false);
      d_description = refRefinement.d_description;
      setName(refRefinement.getName());
      d_minPoint = refRefinement.d_minPoint;
      d_maxPoint = refRefinement.d_maxPoint;
      d_refinementAmount = refRefinement.d_refinementAmount;
      d_color = refRefinement.d_color;
      d_customProps = refRefinement.d_customProps;
      d_tags = refRefinement.d_tags;
      resumeUpdates();
      changedEvt();
    }
    else
      assert (false);
  }

  public String toString() {
    return String.format("GridRefinement[name=%s]", getName()); //$NON-NLS-1$
  }

  /**
   * Refinement factor for the region; getCellMultiplier returns 2 or 4.
   */
  public enum RefinementAmount {
    X2(Intl.intl("2x"), "", 2), //$NON-NLS-1$
    X4(Intl.intl("4x"), "", 4); //$NON-NLS-1$

    private String d_name;
    private String d_desc;
    private int d_cellMult;

    private RefinementAmount(String name, String desc, int multiplier) {
      d_name = name;
      d_desc = desc;
      d_cellMult = multiplier;
    }

    public String getName() {
      return d_name;
    }

    public String getDesc() {
      return d_desc;
    }

    public int getCellMultiplier() {
      return d_cellMult;
    }
  }
}
