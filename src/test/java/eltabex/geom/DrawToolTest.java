/*
 * Tests ModelView's drawing tools. A tool is found by its action's name. A wall given height and
 * thickness properties and two clicked points must become an obstruction of the expected size that
 * undo removes. A right drag in the middle of a wall must not disturb how the clicks are counted.
 * The view bounds must leave out the section box. Each test builds its own model and view on the
 * event thread and disposes the view at the end.
 */
package eltabex.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.TestSupport;
import eltabex.domain.Grid;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.mesh.ModelSteps;
import eltabex.mv.ModelView;
import eltabex.mv.tools.ADrawTool;
import eltabex.mv.tools.DrawProps;
import eltabex.mv.tools.DrawWallGeomTool;
import eltabex.mv.tools.ToolNames;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * A wall drawn from two points with the tool's properties becomes the obstruction the tool
 * computes; and the model view's bounds that Reset Section Box uses.
 */
class DrawToolTest {
    /**
     * Matches each tool's action NAME against the wanted name, and throws an AssertionError
     * carrying that name when no tool matches.
     */
    static ADrawTool tool(ModelView mv, String name) {
        ToolManager tm = mv.getToolManager();
        for (Tool t : tm.getTools())
            if (tm.getProps(t).action.getValue(javax.swing.Action.NAME).equals(name)) return (ADrawTool) t;
        throw new AssertionError(name);
    }

    @Test
    void wallFromTwoPointsUsesTheToolsHeightAndThickness() {
        PyroMod md = ModelSteps.newModel();
        ModelView[] mv = {null};
        TestSupport.onEdt(() -> mv[0] = new ModelView(md, new EltaBexColors()));
        // the view made the mesh displays: a mesh added later reaches them through the model events
        TestSupport.edit(md, "Mesh", undo -> AddTask.add(undo, md.getGridManager(),
                new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(4, 4, 2, SI.METER), 4, 4, 2)));
        // Adding the mesh after the view exists must still produce exactly one grid display.
        assertEquals(1, mv[0].getGridDisplayManager().getObjs().size());

        TestSupport.onEdt(() -> {
            DrawWallGeomTool wall = (DrawWallGeomTool) tool(mv[0], ToolNames.NEW_WALL);
            mv[0].getToolManager().setCurrentTool(wall);
            // The properties are read, changed and set back, so the tool gets the new height and
            // thickness before the points are added.
            DrawProps p = wall.getProps();
            p.set(DrawProps.HEIGHT, new UnitDouble(2.5, SI.METER));
            p.set(DrawProps.THICKNESS, new UnitDouble(0.4, SI.METER));
            wall.setProps(p);
            // Two points 3 m apart along x; finish builds the wall from them.
            wall.getClickHistory().addPoint(new Point3d(0, 0, 0), true);
            wall.getClickHistory().addPoint(new Point3d(3, 0, 0), true);
            wall.finish();
        });
        List<Obstruction> walls = md.getObstructions().flatten(Obstruction.class);
        assertEquals(1, walls.size());
        AABox b = walls.get(0).getBounds();
        // left-aligned: the wall lies to the left of the line drawn from (0,0) to (3,0)
        assertEquals(3.0, b.getWidth(), 1e-9);
        assertEquals(0.4, b.getDepth(), 1e-9);
        assertEquals(2.5, b.getHeight(), 1e-9);
        assertTrue(b.getMinZ() == 0 && (b.getMinY() == 0 || b.getMaxY() == 0), b.toString());
        ModelSteps.undo(md);
        assertTrue(md.getObstructions().flatten(Obstruction.class).isEmpty());
        TestSupport.onEdt(mv[0]::dispose);
    }

    @Test
    void aRightDragWhileDrawingAWallLeavesTheNextClickAPlainClick() {
        PyroMod md = ModelSteps.newModel();
        ModelView[] mv = {null};
        TestSupport.onEdt(() -> mv[0] = new ModelView(md, new EltaBexColors()));
        TestSupport.onEdt(() -> {
            DrawWallGeomTool wall = (DrawWallGeomTool) tool(mv[0], ToolNames.NEW_WALL);
            mv[0].getToolManager().setCurrentTool(wall);
            java.awt.Component c = mv[0].getRenderComponent();
            // The component is given a size so that the event coordinates fall inside it.
            c.setSize(400, 300);
            // A left release at (100,150) adds the first corner. The right drag and right release
            // must add nothing. The left release at (200,150) then adds the second corner, giving
            // 2 committed points.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 100, 150, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON3_DOWN_MASK, 150, 150, 0, false));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 150, 150, 1, false, MouseEvent.BUTTON3));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 200, 150, 1, false, MouseEvent.BUTTON1));
            // the wall goes on to a next corner, as after any click
            assertEquals(2, wall.getClickHistory().committedSize());
        });
        // finish is never called, so no wall is made.
        assertTrue(md.getObstructions().flatten(Obstruction.class).isEmpty());
        TestSupport.onEdt(mv[0]::dispose);
    }

    @Test
    void theSectionBoxDoesNotCountInTheViewBounds() {
        PyroMod md = ModelSteps.newModel();
        // A 2 × 1 × 1 block at the origin, and a section box that reaches 1 m past it on every
        // side.
        Obstruction o = GeomOpsTest.block(md, "B", new AABox(0, 0, 0, 2, 1, 1));
        GeomOpsTest.add(md, o);
        ModelView[] mv = {null};
        TestSupport.onEdt(() -> mv[0] = new ModelView(md, new EltaBexColors()));
        View view = md.getViews().getActiveView();
        TestSupport.edit(md, "Section Box", undo -> ViewPropTask.set(undo, List.of(view), View.PROP_SECTION_BOX,
                (v, i) -> new SectionBox(new AABoxGeom(new AABox(-1, -1, -1, 3, 2, 2)))));
        // Reset Section Box fits the box to these bounds: counting the box itself would grow it each time
        AABox b = mv[0].getClipManager().getUnclippedBounds();
        // The bounds are exactly the block's, so the larger section box is not counted.
        assertEquals(List.of(0.0, 0.0, 0.0, 2.0, 1.0, 1.0), List.of(b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()));
        TestSupport.onEdt(mv[0]::dispose);
    }
}
