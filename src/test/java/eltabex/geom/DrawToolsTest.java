/*
 * Drives the model view's drawing tools as a user would, then reads the objects they made back
 * from the model's managers. Each test builds a fresh model and view, makes a tool current through
 * its toolbar action, changes the tool's properties and feeds points into its click history. All
 * Swing work runs through TestSupport.onEdt, and each test disposes its view at the end. The
 * static md and mv fields are shared state that view() replaces, so draw() and the other helpers
 * act on whatever model and view the current test built. Further tests check that every toolbar
 * button can be scrolled into view and what the Tool Properties dialog shows.
 */
package eltabex.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.view.ViewMode;
import eltabex.domain.zones.Zone;
import eltabex.gui.devices.DevicePnl;
import eltabex.mesh.ModelSteps;
import eltabex.mv.ModelView;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawLineGeomTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.ToolNames;
import eltabex.views.Gui;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The model view's drawing tools that the toolbar names (mesh, refinement, split,
 * slices, device, particle, HVAC node and duct, zone, room, measure, surface painter and picker),
 * driven with clicked points on the working plane z = 0.
 */
class DrawToolsTest {
    /**
     * Set by view() and read by every helper; each test calls view() first, so it never works on
     * another test's model.
     */
    private static PyroMod md;
    private static ModelView mv;

    /** A fresh model and model view. */
    private static void view() {
        md = ModelSteps.newModel();
        // The view is built on the event thread, as Swing components must be, and the lambda
        // assigns the static field there.
        TestSupport.onEdt(() -> mv = new ModelView(md, new EltaBexColors()));
    }

    /**
     * Makes the named tool current from the toolbar of both modes, gives it settings, then clicks
     * the points.
     */
    private static ADrawTool draw(String name, Consumer<DrawProps> settings, Point3d... clicks) {
        // A one-element array lets the lambda that runs on the event thread hand the tool back to
        // this thread.
        ADrawTool[] t = { null };
        TestSupport.onEdt(() -> {
            t[0] = DrawToolTest.tool(mv, name);
            // The tool's toolbar button must sit inside the view component in both the 2D and the
            // 3D mode; the loop ends in 3D mode, so the clicks below go to the tool while the view
            // is in 3D.
            for (ViewMode mode : List.of(ViewMode.MV_2D, ViewMode.MV_3D)) {
                mv.setMode(mode);
                assertTrue(SwingUtilities.isDescendingFrom(mv.getToolManager().getProps(t[0]).toolbarBtn, mv.getViewComponent()), name);
            }
            // Firing the button's action with a null event makes the tool current, as a press on
            // the toolbar would.
            mv.getToolManager().getProps(t[0]).action.actionPerformed(null);
            // The props are read, changed by the caller and written back, so only the keys the
            // caller sets differ from the tool's current settings; an empty consumer keeps them
            // all.
            DrawProps p = t[0].getProps();
            settings.accept(p);
            t[0].setProps(p);
            // Points go straight into the click history, each added with true, so no mouse events
            // are simulated.
            for (Point3d c : clicks)
                t[0].getClickHistory().addPoint(c, true);
        });
        return t[0];
    }

    private static Point3d pt(double x, double y) {
        return new Point3d(x, y, 0);
    }

    /**
     * Flattens a box into min x, y, z and then max x, y, z, so one equality checks all six bounds.
     */
    private static List<Double> box(AABox b) {
        return List.of(b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ());
    }

    @Test
    void boxToolsMakeAMeshARefinementA3dSliceAndARoom() {
        view();
        draw(ToolNames.NEW_MESH, p -> {
            p.set(DrawProps.HEIGHT, new UnitDouble(2, SI.METER));
            p.set(DrawProps.CELL_SIZE, new UnitDouble[] { new UnitDouble(0.5, SI.METER), new UnitDouble(0.5, SI.METER),
                    new UnitDouble(0.25, SI.METER) });
        }, pt(0, 0), pt(4, 2));
        Grid g = md.getGridManager().flatten(Grid.class).get(0);
        // The 4 by 2 m footprint with 0.5 m cells and the 2 m height with 0.25 m cells give 4 /
        // 0.5 = 8, 2 / 0.5 = 4 and 2 / 0.25 = 8 divisions.
        assertEquals(List.of(8, 4, 8), List.of(g.getXDivisions().length, g.getYDivisions().length, g.getZDivisions().length));
        // The corners (0,0) and (4,2) give the footprint, and the 2 m height puts the top at z =
        // 2.
        assertEquals(List.of(0.0, 0.0, 0.0, 4.0, 2.0, 2.0), box(g.getBounds()));

        draw(ToolNames.NEW_MESH_REFINEMENT, p -> p.set(DrawProps.REFINEMENT_AMOUNT, GridRefinement.RefinementAmount.X4),
                pt(1, 1), pt(2, 2));
        GridRefinement r = md.getGridManager().flatten(GridRefinement.class).get(0);
        assertEquals(GridRefinement.RefinementAmount.X4, r.getRefinementAmount());
        // No height is set for the refinement, yet its expected top is z = 2, the height given to
        // the mesh tool; the same holds for the slice and the room below.
        assertEquals(List.of(1.0, 1.0, 0.0, 2.0, 2.0, 2.0), box(r.getBounds()));

        draw(ToolNames.NEW_3D_SLICE, p -> p.set(DrawProps.SLICE_QUANTITY, Quantity.TEMPERATURE.create()), pt(0, 0), pt(3, 1));
        VolumeSlice s = md.getSlcf3dList().flatten().get(0);
        assertEquals(Quantity.TEMPERATURE.create(), s.getQuantity());
        assertEquals(List.of(0.0, 0.0, 0.0, 3.0, 1.0, 2.0), box(s.getBounds()));

        // a room: walls of the set thickness inside the drawn rectangle
        draw(ToolNames.NEW_ROOM, p -> p.set(DrawProps.THICKNESS, new UnitDouble(0.2, SI.METER)), pt(10, 0), pt(14, 3));
        Obstruction room = md.getObstructions().flatten(Obstruction.class).get(0);
        assertEquals(List.of(10.0, 0.0, 0.0, 14.0, 3.0, 2.0), box(room.getBounds()));
        // The room is one obstruction whose geometry is a WallGeom, and its bounds are the whole
        // drawn rectangle, not the space inside the walls.
        assertTrue(room.getGeom().flatten().getLocalGeom() instanceof WallGeom);
        TestSupport.onEdt(mv::dispose);
    }

    @Test
    void the2dSliceLiesOnTheDrawnPlaneAndIsAddedOnce() {
        view();
        Consumer<DrawProps> temp = p -> {
            p.set(DrawProps.LOCATION, new UnitDouble(1.5, SI.METER));
            p.set(DrawProps.SLICE_QUANTITY, Quantity.TEMPERATURE.create());
            p.set(DrawProps.SLICE_VECTOR, true);
        };
        // Both rectangles are drawn at z = 1.5, the same height as LOCATION, with the same
        // quantity and vector flag.
        draw(ToolNames.NEW_PLANAR_SLICE, temp, new Point3d(0, 0, 1.5), new Point3d(2, 2, 1.5));
        draw(ToolNames.NEW_PLANAR_SLICE, temp, new Point3d(3, 3, 1.5), new Point3d(5, 4, 1.5));
        List<PlanarSlice> slices = md.getSlcfList().flatten();
        // The second rectangle, on the same plane with the same settings, must not add a second
        // slice.
        assertEquals(1, slices.size());
        PlanarSlice s = slices.get(0);
        // The slice lies on the Z plane at 1.5 m and keeps the flow vector flag.
        assertEquals(List.of(PlanarSlice.Z, 1.5, true), List.of(s.getPlane(), s.getLocation().getValue(SI.METER), s.includeFlowVector()));
        assertEquals(Quantity.TEMPERATURE.create(), s.getQuantity());
        TestSupport.onEdt(mv::dispose);
    }

    @Test
    void pointToolsMakeADeviceAParticleAnHvacNodeAndAZone() {
        view();
        Vector3d up = new Vector3d(0, 0, 1);
        draw(ToolNames.NEW_DEVICE, p -> {
            p.set(DrawProps.DEVC, new GasPointMeasurer("Thermo", Quantity.TEMPERATURE.create(), new FreePointLoc()));
            p.set(DrawProps.ORIENTATION, up);
        }, pt(1, 2));
        GasPointMeasurer d = md.getDevices().flatten(GasPointMeasurer.class).get(0);
        // The device takes its location from the single click and its orientation from the props;
        // the name comes from the device set in DEVC.
        assertEquals(List.of("Thermo", pt(1, 2), up), List.of(d.getName(), d.getLocation().getPoint(), d.getLocation().d_orientation));

        // An empty consumer leaves the tool's own settings in place.
        draw(ToolNames.NEW_PARTICLE_LOCATION, p -> { }, pt(2, 2));
        PartCloud part = md.getObstructions().flatten(PartCloud.class).get(0);
        assertEquals(new thunderheadeng.geometry.objs.Point(pt(2, 2)), part.getPartCloudGeom());
        // The particle location holds a point geometry at the click and a constant count of one
        // droplet.
        assertEquals(new PartCloud.ConstDropletCount(1), part.getInitDrops());

        draw(ToolNames.NEW_HVAC_NODE, p -> { }, pt(3, 2));
        assertEquals(pt(3, 2), md.getObstructions().flatten(HvacNode.class).get(0).getLocation());

        draw(ToolNames.NEW_ZONE, p -> { }, pt(4, 2));
        assertEquals(pt(4, 2), md.getZoneMgr().flatten(Zone.class).get(0).getLocation().loc);
        TestSupport.onEdt(mv::dispose);
    }

    @Test
    void aDuctJoinsTheNodesNearestItsEndsAndMeasureGivesTheDistance() {
        view();
        draw(ToolNames.NEW_HVAC_NODE, p -> { }, pt(0, 0));
        draw(ToolNames.NEW_HVAC_NODE, p -> { }, pt(4, 0));
        // The duct's ends are clicked near the nodes, not on them: (0.1, 0.1) is about 0.14 m from
        // the node at the origin, and (3.9, 0) is 0.1 m from the node at (4, 0).
        draw(ToolNames.NEW_HVAC_DUCT, p -> { }, pt(0.1, 0.1), pt(3.9, 0));
        List<HvacNode> nodes = md.getObstructions().flatten(HvacNode.class);
        List<HvacDuct> ducts = md.getObstructions().flatten(HvacDuct.class);
        assertEquals(1, ducts.size());
        // The duct must hold both nodes, in the order the model lists them.
        assertEquals(nodes, ducts.get(0).getNodes());

        // The cast exposes getLength; the distance from (0,0) to (3,4) is sqrt(9 + 16) = 5.
        DrawLineGeomTool measure = (DrawLineGeomTool) draw(ToolNames.MEASURE, p -> { }, pt(0, 0), pt(3, 4));
        assertEquals(5.0, measure.getLength(), 1e-9);
        // the status line under the drawing keeps the distance after the second click, until another tool
        assertTrue(labels(mv.getViewComponent()).contains("Distance: 5.000 m"), labels(mv.getViewComponent()).toString());
        TestSupport.onEdt(() -> mv.setMode(ViewMode.MV_2D)); // the 2D view starts with its Select tool
        assertFalse(labels(mv.getViewComponent()).contains("Distance: 5.000 m"));
        // Two nodes plus one duct make three model objects, so the measurement added none.
        assertEquals(3, md.getObstructions().flatten(IModelObj.class).size(), "measuring adds nothing");
        TestSupport.onEdt(mv::dispose);
    }

    /**
     * The text of every JLabel that Gui.all finds under the container.
     */
    private static List<String> labels(Container c) {
        return Gui.all(c, JLabel.class).stream().map(JLabel::getText).toList();
    }

    /**
     * Lays the tree out from the top down: a parent's doLayout sizes its children before each
     * child lays out its own.
     */
    private static void layOut(Component c) {
        if (c instanceof Container k) {
            k.doLayout();
            for (Component ch : k.getComponents())
                layOut(ch);
        }
    }

    @Test
    void everyButtonOfTheToolbarCanBeReachedInA1280PxView() {
        view();
        TestSupport.onEdt(() -> {
            JPanel vc = mv.getViewComponent();
            for (ViewMode mode : List.of(ViewMode.MV_2D, ViewMode.MV_3D)) {
                mv.setMode(mode);
                // The size is set again after each mode change, before the layout is forced.
                vc.setSize(1280, 800);
                layOut(vc);
                List<AbstractButton> buttons = Gui.all(vc, AbstractButton.class);
                // The Tool Properties button must be among the buttons in each mode.
                assertTrue(buttons.stream().anyMatch(b -> b.getAction() == mv.getToolPropertiesAction()));
                for (AbstractButton b : buttons) {
                    // as a user drags the toolbar's scroll bar to the button
                    JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, b);
                    // The view is scrolled only when the horizontal scroll bar shows, to the
                    // button's x in the coordinates of the scrolled view.
                    if (sp != null && sp.getHorizontalScrollBar().isVisible())
                        sp.getHorizontalScrollBar().setValue(SwingUtilities.convertPoint(b, 0, 0, sp.getViewport().getView()).x);
                    // A button counts as reachable only if its whole area is visible after the
                    // scroll; a clipped button gives a smaller visible rectangle.
                    assertEquals(new Rectangle(b.getSize()), b.getVisibleRect(), b.getText() + " in " + mode);
                }
            }
        });
        TestSupport.onEdt(mv::dispose);
    }

    @Test
    void toolPropertiesOfNewRoomLabelsTheThicknessWithOneColon() throws Exception {
        view();
        TestSupport.onEdt(() -> mv.getToolManager().getProps(DrawToolTest.tool(mv, ToolNames.NEW_ROOM)).action.actionPerformed(null));
        // The action is queued and not waited for, so this thread can go on to wait for the dialog
        // by its title.
        SwingUtilities.invokeLater(() -> mv.getToolPropertiesAction().actionPerformed(null));
        Dialog d = Gui.waitForDialog("Tool Properties");
        List<String> labels = labels(d);
        // The labels are read before the dialog is disposed.
        TestSupport.onEdt(d::dispose);
        // List.contains uses equality, so the label must read exactly "Thickness:".
        assertTrue(labels.contains("Thickness:"), labels.toString());
        TestSupport.onEdt(mv::dispose);
    }

    @Test
    void toolPropertiesOfNewDeviceEnableTheShownDeviceTypeAndOneDirection() throws Exception {
        view();
        TestSupport.onEdt(() -> mv.getToolManager().getProps(DrawToolTest.tool(mv, ToolNames.NEW_DEVICE)).action.actionPerformed(null));
        SwingUtilities.invokeLater(() -> mv.getToolPropertiesAction().actionPerformed(null));
        Dialog d = Gui.waitForDialog("Tool Properties");
        // Results computed on the event thread come back through a one-element array and a list.
        boolean[] enabled = { false };
        List<String> directions = new java.util.ArrayList<>();
        TestSupport.onEdt(() -> {
            // The visible DevicePnl is the device type that is shown, and it must be enabled.
            enabled[0] = Gui.find(d, DevicePnl.class, Component::isVisible).isEnabled();
            // Only visible labels count, so exactly one of the two direction labels may be
            // showing.
            for (JLabel l : Gui.all(d, JLabel.class))
                if (l.isVisible() && List.of("Orientation", "Normal of Solid").contains(l.getText()))
                    directions.add(l.getText());
            d.dispose();
        });
        assertTrue(enabled[0], "the device type shown can be edited");
        assertEquals(1, directions.size(), directions.toString());
        TestSupport.onEdt(mv::dispose);
    }

    @Test
    void thePainterAppliesTheSurfaceAndColorThePickerTook() {
        view();
        Surface inert = md.getDefaultSurface();
        Surface red = new Surface("RED");
        TestSupport.edit(md, "Surface", undo -> AddTask.add(undo, md.getSurfaceMgr(), red));
        // Two unit blocks apart on x: A spans 0 to 1 and B spans 2 to 3.
        Obstruction a = GeomOpsTest.block(md, "A", new AABox(0, 0, 0, 1, 1, 1));
        Obstruction b = GeomOpsTest.block(md, "B", new AABox(2, 0, 0, 3, 1, 1));
        a.setSurfaces(new Surface[] { red });
        a.setColors(Color.BLUE);
        GeomOpsTest.add(md, a, b);
        // The click at (0.5, 0.5) is inside A; with SPECIFY_COLOR on, the picker takes A's color
        // as well as its surface, and both end up in the painter's props.
        draw(ToolNames.SURFACE_PICKER, p -> p.set(DrawProps.SPECIFY_COLOR, true), pt(0.5, 0.5));
        assertEquals(List.of(red, Color.BLUE), List.of(DrawToolTest.tool(mv, ToolNames.SURFACE_PAINTER).getProps().getSurface(),
                DrawToolTest.tool(mv, ToolNames.SURFACE_PAINTER).getProps().get(DrawProps.COLOR)));
        // new objects keep the draw tools' own surface
        assertNull(mv.getToolDrawProps().get(DrawProps.SURFACE));

        assertEquals(inert, b.getSurfaces()[0]);
        // The click at (2.5, 0.5) is inside B, which is painted with what the picker took.
        draw(ToolNames.SURFACE_PAINTER, p -> { }, pt(2.5, 0.5));
        assertEquals(List.of(red, Color.BLUE), List.of(b.getSurfaces()[0], b.getColors()[0]));
        // A single undo restores B's default surface, so painting is one undoable edit.
        ModelSteps.undo(md);
        assertEquals(inert, b.getSurfaces()[0]);
        TestSupport.onEdt(mv::dispose);
    }

    @Test
    void theSplitToolCutsTheSelectedMeshAtTheClickedPlanes() {
        view();
        // A 12 by 4 by 2 m mesh with 12, 4 and 2 cells, so every cell is 1 m.
        TestSupport.edit(md, "Mesh", undo -> AddTask.add(undo, md.getGridManager(),
                new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(12, 4, 2, SI.METER), 12, 4, 2)));
        // The split acts on the selected mesh, so the mesh is selected first.
        ModelSteps.select(md, md.getGridManager().flatten(Grid.class));
        // With the X axis, the clicks at x = 4 and x = 8 give the two cut planes.
        draw(ToolNames.SPLIT_MESH, p -> p.set(DrawProps.AXIS, Geometry.Axis.X), pt(4, 0), pt(8, 4));
        List<Grid> grids = md.getGridManager().flatten(Grid.class);
        assertEquals(3, grids.size());
        // Three meshes start at x = 0, 4 and 8, each 4 m wide, and with 1 m cells each keeps 4 x
        // divisions.
        assertEquals(List.of(0.0, 4.0, 8.0), grids.stream().map(g -> g.getBounds().getMinX()).sorted().toList());
        assertTrue(grids.stream().allMatch(g -> g.getXDivisions().length == 4));
        TestSupport.onEdt(mv::dispose);
    }
}
