/*
 * Lets the user click a path of points and previews a wall of the configured thickness and height
 * along it, with length labels per segment, then reports the result when finished. Every point
 * added or alignment change runs update, which withdraws the previous preview (id 0 for the wall,
 * id 1 for the labels) and rebuilds it from all points once at least two exist. Finishing happens
 * on Enter, the Finish menu item, a dragged second point, or when the path returns to its first
 * point; Close adds that first point again. Alignment cycles through a toggle or is chosen in the
 * menu.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

public class DrawWallGeomTool extends ADrawTool implements MouseHistory.IListener {
  /**
   * Current preview wall; null until two points exist and after each reset.
   */
  private WallGeom d_wall;

  private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;

  public DrawWallGeomTool(IToolController mv, DrawProps toolProps) {
    super(mv, toolProps, DrawProps.GeomSpace.S3D);

    addToggleListener(
            new IToggleListener() {
              @Override
              public void toolToggled(IAdvancedTool tool) {
                incrementAlignment();
              }
            });

    setMenuBuilder(
            PyroToolHooks.Menu.TOOL_ACTIONS.key,
            (tool, builder) -> {
              // Finish is offered after two committed points and Close after three, the fewest
              // that can form a closed wall.
              if (getClickHistory().committedSize() >= 2) {
                builder.add(new FinishAction());
              }
              if (getClickHistory().committedSize() >= 3) {
                builder.add(new CloseAction());
              }

              builder.addSeparator();
              builder.addMutuallyExclusive(
                      new AlignmentAction(
                              Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
                      new AlignmentAction(
                              Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
                      new AlignmentAction(
                              Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER));
            });
  }

  @Override
  public Class getGeomType() {
    return WallGeom.class;
  }

  // --- mouse helper interface ---

  @Override
  public void pointAdded(MouseHistory history, MouseHistory.Point p) {
    update();

    //finish if we drag the next point.
    if (p.committed && p.dragged && history.getHistory().size() == 2 && d_wall != null) {
      finish();
      return;
    }

    //close tool if we click.
    if (p.committed) {
      finishIfClosed();
    }
  }

  protected class CloseAction extends guiAction {
    private static final long serialVersionUID = -1783748032522181284L;

    public CloseAction() {
      super(Intl.intl("&Close"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      //add the first point again to close the wall.
      getClickHistory()
              .addPoint(
                      getClickHistory()
                              .getHistory()
                              .getFirst()
                              .snap,
                      true);
    }
  }

  protected class AlignmentAction extends BooleanAction {
    private static final long serialVersionUID = 1071723952695168321L;

    private final WallGeom.Alignment d_alignment;

    public AlignmentAction(String desc, WallGeom.Alignment alignment) {
      // Starts checked only for the alignment the tool is using.
      super(desc, alignment == DrawWallGeomTool.this.d_alignment);
      d_alignment = alignment;
    }

    @Override
    protected void stateChanged() {
      // Only the newly checked item applies; the other two are unchecked by the exclusive group.
      if (isSelected()) {
        setAlignment(d_alignment);
      }
    }
  }

  protected class FinishAction extends guiAction {
    private static final long serialVersionUID = -7182806987253734853L;

    public FinishAction() {
      super(Intl.intl("&Finish"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      finish();
    }
  }

  //We are closed if we have at least 3 points and the start point and last point are the same, including snap point.
  private void finishIfClosed() {
    Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
    // Closure relies on the equality of MouseHistory.Point, so the snap target must match as well
    // as the position.
    if (refPoints.size() >= 3 && refPoints.peekFirst().equals(refPoints.peekLast())) {
      finish();
    }
  }

  // --- tool

  @Override
  public void finish() {
    // Points are finalized and the preview rebuilt first, so the finish event reports the final
    // wall; it commits only when a wall exists.
    getClickHistory().finalizePoints();
    update();

    fireFinish(d_wall != null);

    super.finish();
  }

  @Override
  public void reset() {
    // Clears both preview ids before the base class resets the rest.
    fireRemove(0);
    fireRemove(1);
    d_wall = null;

    super.reset();
  }

  //don't snap to the working plane.
  @Override
  protected boolean getSnapToWorkingPlane() {
    return false;
  }

  @Override
  public void keyPressed(KeyEvent e) {
    pauseRepaint();

    super.keyPressed(e);

    switch (e.getKeyCode()) {
      case KeyEvent.VK_ENTER:
        finish();
        break;
    }

    resumeRepaint(true);
  }

  // --- internals ---

  protected void incrementAlignment() {
    WallGeom.Alignment newAlign;

    // Cycles LEFT to RIGHT to CENTER and back to LEFT.
    switch (d_alignment) {
      case LEFT:
        newAlign = WallGeom.Alignment.RIGHT;
        break;
      case RIGHT:
        newAlign = WallGeom.Alignment.CENTER;
        break;
      default:
        newAlign = WallGeom.Alignment.LEFT;
    }

    setAlignment(newAlign);
  }

  protected void setAlignment(WallGeom.Alignment alignment) {
    d_alignment = alignment;

    update();
  }

  private void update() {
    //fire a remove
    if (d_wall != null) {
      fireRemove(0);
      fireRemove(1);
      d_wall = null;
    }

    //need two clicks to draw, one to start and one to get direction.
    if (getClickHistory().size() >= 2) {
      WallGeom geom;

      //final geom
      geom = newWall(getClickHistory().getAllPoints());
      d_wall = geom;
      fireUpdate(0, GeomNodeUtil.newNode(geom), null);
      fireUpdate(
              1,
              IDimensionLabelSrc.getLabelTextSrc(
                      getDimensions(getClickHistory().getAllPoints()),
                      getModelView().getLengthUnits()[1],
                      Color.GREEN));
    }

    updateStatusMessage();

    repaintSurface();
  }

  //the main method for creating the wall geometry.
  private WallGeom newWall(Collection<Point3d> points) {
    DrawProps props = getProps();

    Iterator<Point3d> pit = points.iterator();
    ICurve curve;

    // Two points give a line segment; more give a polyline, so a closed path repeats its first
    // point at the end.
    if (points.size() == 2) {
      curve = new LineSeg(pit.next(), pit.next());
    } else {
      curve = new PolyLine(points.toArray(new Point3d[points.size()]));
    }

    WallGeom geom =
            new WallGeom(
                    curve,
                    d_alignment,
                    Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
                    props.get(DrawProps.HEIGHT).getValue(Geometry.LU),
                    0
            );

    return geom;
  }

  private static List<Pair<Point3d, Double>> getDimensions(List<Point3d> points) {
    // n points give n-1 labels, each at a segment midpoint with its length; for three points, two
    // labels. update calls this only with at least two points.
    List<Pair<Point3d, Double>> dims = new ArrayList<Pair<Point3d, Double>>(points.size() - 1);

    for (int i = 0; i < points.size() - 1; ++i) {
      dims.add(Util3D.getMidpointAndDist(points.get(i), points.get(i + 1)));
    }

    return dims;
  }
}
