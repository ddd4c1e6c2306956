/*
 * Relays the preview geometry and text of the active drawing tool into the display manager and, on
 * commit, turns the previewed objects into model objects inside one undoable task. The constructor
 * attaches to the current tool and registers for tool changes, and toolWillChanged clears the
 * preview and moves the listener to the next draw tool. Tools report shapes through updateGeom,
 * updateText and remove with integer ids, which the two maps mirror into displays. doFinish clones
 * and groups the previews, then adds and selects them, or hands mesh splits to doFinishMeshSplit.
 * Tool metadata and DrawProps are re-read from the current tool on each call.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.ActionsMesh;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.actions.Undo;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.util.LinkedIdentityHashMap;

public class DrawToolBridge implements ADrawTool.Listener, ToolManager.ToolChangeListener {
    private final PyroMod d_domain;
    private final ModelView d_mv;
    private final DisplayManager d_dispMgr;
    private final ToolManager d_toolMgr;
    /**
     * Keys are the ids the tool passes to updateGeom and remove; every value here is also
     * registered with the display manager, so the map and the displays must change together.
     */
    private final Map<Integer, IPyroGeomSrc> d_geomMap; //the current map of geoms created by a tool
    private final Map<Integer, IDisplayableTextSrc> d_textMap; //the current map of text objects created by a tool.

    public DrawToolBridge(PyroMod domain, ModelView mv, DisplayManager dispMgr, ToolManager tools) {
        d_domain = domain;
        d_mv = mv;
        d_dispMgr = dispMgr;
        d_toolMgr = tools;
        d_geomMap = new HashMap<>();
        d_textMap = new HashMap<>();
        // The tool active at construction gets the listener here, because toolWillChanged only
        // reports later switches.
        Tool currTool = tools.getCurrentTool();
        if (currTool instanceof ADrawTool) {
            ((ADrawTool) currTool).addListener(this);
        }
        tools.addToolChangeListener(this);
    }

    /**
     * True only for objects currently held as previews; contains compares with equals.
     */
    public boolean isInteractive(Object obj) {
        return d_geomMap.values().contains(obj);
    }

    @Override
    public void toolWillChanged(Tool oldTool, Tool newTool) {
        // Preview objects belong to the outgoing tool, so they are taken off the display and
        // forgotten before the listener moves.
        if (oldTool instanceof ADrawTool) {
            d_dispMgr.remove(d_geomMap.values());
            d_dispMgr.remove(d_textMap.values());
            d_geomMap.clear();
            d_textMap.clear();

            //move the listener from the old tool to the new one
            ((ADrawTool) oldTool).removeListener(this);
        }
        if (newTool instanceof ADrawTool) {
            ((ADrawTool) newTool).addListener(this);
        }
    }

    //the properties have been updated, repaint
    @Override
    public void updateProps() {
        Tool tool = d_toolMgr.getCurrentTool();
        if (!(tool instanceof ADrawTool)) {
            return;
        }
        // The cast holds because the check above returned for any non-draw tool.
        DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();

        ToolMeta meta = getMeta();
        if (meta == null || meta.objCreateType == null) {
            return;
        }

        //update the objects currently being displayed.
        for (Map.Entry<Integer, IPyroGeomSrc> entry : d_geomMap.entrySet()) {
            IPyroGeomSrc oldObj = entry.getValue();
            // Generic sources carry display props supplied by the tool itself, so the tool's
            // DrawProps are not applied to them.
            if (oldObj instanceof GenericGeomSrc) {
                continue;
            }
            // updateObject either changes the object in place, which needs no redisplay, or
            // returns a new instance that replaces the old one in both the map and the display
            // manager.
            IPyroGeomSrc newObj = props.updateObject(oldObj, meta.objCreateType);
            //if changed remove and add
            if (newObj != oldObj) {
                entry.setValue(newObj);

                d_dispMgr.remove(oldObj);
                d_dispMgr.add(newObj);
            }
        }
    }

    @Override
    public void updateGeom(int id, IGeomNode geom, IPropsSrc displayProps) {
        IPyroGeomSrc geomSrc = d_geomMap.get(id);

        // A generic source must stay paired with display props and a domain object with none; if a
        // tool flips between the two for the same id, the old object is dropped and rebuilt below.
        if (geomSrc != null && (((!(geomSrc instanceof GenericGeomSrc)) && displayProps != null) || ((geomSrc instanceof GenericGeomSrc) && displayProps == null))) { //if we switch the type of object we need to add a new one
            remove(id);
            geomSrc = null;
        }

        if (geomSrc == null) {
            geomSrc = newGeomSrc(geom, displayProps);
            // With no display props and no creation type in the tool metadata there is nothing to
            // build, so the id stays unmapped and nothing is shown.
            if (geomSrc == null) {
                return;
            }
            d_geomMap.put(id, geomSrc);
            d_dispMgr.add(geomSrc);
        } else {
            //update
            updateGeomSrc(geomSrc, geom, displayProps);
            d_dispMgr.updateDisplays(geomSrc);
        }
    }

    @Override
    public void updateText(int id, IDisplayableTextSrc text, IPropsSrc displayProps) {
        IDisplayableTextSrc textSrc = d_textMap.get(id);
        // Text is replaced whole rather than updated; the new object takes over the id and
        // displayProps is not used.
        if (textSrc != null) {
            d_dispMgr.remove(textSrc);
        }
        d_dispMgr.add(text);
        d_textMap.put(id, text);
    }

    private IPyroGeomSrc newGeomSrc(IGeomNode geom, IPropsSrc displayProps) {
        if (displayProps != null) {

            // Tool-styled geometry is wrapped with an empty name.
            GenericGeomSrc src = new GenericGeomSrc("", geom, displayProps);

            return src;
        }

        ToolMeta meta = getMeta();
        if (meta == null || meta.objCreateType == null) {
            return null;
        }
        // Assumes the current tool is an ADrawTool, which holds while updates arrive from a
        // listened tool.
        DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();

        return props.newObject(meta.objCreateType, geom);
    }

    private void updateGeomSrc(IPyroGeomSrc geomSrc, IGeomNode geom, IPropsSrc displayProps) {
        if (geomSrc instanceof GenericGeomSrc && displayProps != null) {
            geomSrc.setGeom(geom.bakeIfRecommended());
            ((GenericGeomSrc) geomSrc).setDisplayProps(displayProps);
        } else {
            ToolMeta meta = getMeta();
            if (meta == null || meta.objCreateType == null) {
                return;
            }
            DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();

            // DrawProps may reshape the raw geometry for the object type; a null result leaves the
            // previous geometry in place.
            geom = props.finalizeGeom(geomSrc, meta.objCreateType, geom);
            if (geom != null) {
                geomSrc.setGeom((geom.bakeIfRecommended()));
            }
        }
    }

    @Override
    public void remove(int id) {
        // Geometry and text share one id space, so an id is cleared from both maps.
        IPyroGeomSrc geomSrc = d_geomMap.remove(id);
        if (geomSrc != null) {
            d_dispMgr.remove(geomSrc);
        }
        IDisplayableTextSrc textSrc = d_textMap.remove(id);
        if (textSrc != null) {
            d_dispMgr.remove(textSrc);
        }
    }

    @Override
    @SneakyThrows
    public void doFinish(boolean commit) {
        // A cancel or an empty preview adds nothing; clearing the preview is left to the tool's
        // own remove calls or a tool change.
        if (d_geomMap.isEmpty() || !commit) {
            return;
        }
        //special case handle split mesh
        if (getMeta() != null && getMeta().objCreateType == DrawProps.ObjType.MESH_SPLIT) {
            doFinishMeshSplit();
            return;
        }

        List<IPyroGeomSrc> finalGeoms = new ArrayList<>(d_geomMap.size());

        //assemble geoms into groups by root.
        Map<Composite, List<IPyroGeomSrc>> rootMap = new LinkedIdentityHashMap<>();
        for (IPyroGeomSrc geom : d_geomMap.values()) {
            //clone the geometry so we don't interfere with the tool..
            geom = (IPyroGeomSrc) geom.clone();

            if (geom instanceof PlanarSlice) {
                // One duplicate slice cancels the whole commit, including objects already
                // gathered.
                if (!d_domain.getSlcfList().isUnique((PlanarSlice) geom)) {
                    //duplicate slice, nothing is added
                    return;
                }
            } else if (geom instanceof VolumeSlice) {
                if (!d_domain.getSlcf3dList().isUnique((VolumeSlice) geom)) {
                    //duplicate slice, nothing is added
                    return;
                }
            }

            finalGeoms.add(geom);

            //group them by root category, where is the best place to put them...
            Object root = TVEntryPoints.ep(geom).getCategoryRoot(d_domain, geom);

            //the root is a ModelComposite, create new obstruction
            if (root instanceof ModelComposite) {
                // Objects whose root would be the model itself go into a new obstruction group
                // instead.
                root = d_mv.getNewObstructionGroup();
            }
            //add the object to the root map
            if (root instanceof Composite) {
                // Only Composite roots get an entry; an object with any other root is not added by
                // the loop below.
                List<IPyroGeomSrc> list = rootMap.get(root);
                if (list == null) {
                    list = new ArrayList<>();
                    rootMap.put((Composite) root, list);
                }
                list.add(geom);
            }
        }

        //add the objects to the domain.
        d_domain.getTaskManager().exec(() -> {
            // All adds and the final selection share this undo session, so one undo reverts the
            // whole commit.
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_domain.undoStack().begin(Intl.intl("Add Object"))) {
                for (Map.Entry<Composite, List<IPyroGeomSrc>> entry : rootMap.entrySet()) {
                    List<IPyroGeomSrc> geoms = entry.getValue();
                    IPyroObject obj = null;
                    // One object is added as is; two or more are wrapped in a new group named
                    // after the first, for example three walls become one group under their root.
                    if (geoms.size() == 1) {
                        obj = geoms.get(0);
                    } else if (geoms.size() > 1) {
                        Composite group = entry.getKey().newGroup(Util.getName(geoms.get(0)));
                        group.addAll(geoms);
                        obj = group;
                    }

                    assert(obj != null);//should have something by this point.

                    //turn on visibility of objects.
                    Hierarchy.flattenComposites(Collections.singleton(obj))
                             .stream().map(o -> o.getClass()).distinct()
                             .forEach(c -> showAllEntitiesOfObjectType(c));

                    //add the geom.,
                    Composite parent = entry.getKey();
                    // Objects keyed by name go through the renaming add so a clash with an
                    // existing name gets a new name.
                    if (Util.isKeyedByName(d_domain, obj)) {
                        AddTask.addAutoRename(undo, parent, List.of(obj));
                    } else {
                        AddTask.add(undo, entry.getKey(), obj);
                    }
                }

                // Selects the clones that entered the model, not the tool's previews.
                SelectTask.select(undo, d_domain, finalGeoms);

            }
        }, 1);
    }

    private void showAllEntitiesOfObjectType(Class<?> objClass) {
        d_mv.setViewFilterState(objClass, true);
    }

    private ToolMeta getMeta() {
        Tool tool = d_toolMgr.getCurrentTool();
        // Metadata is whatever the tool manager stores for the tool; anything not a ToolMeta
        // counts as none.
        Object meta = d_toolMgr.getProps(tool).meta;
        return meta instanceof ToolMeta ? (ToolMeta) meta : null;
    }

    //main entry method for creating splits in the model view.
    private void doFinishMeshSplit() {
        PyroMod pyMod = EltaBex.getApp().getMediator();

        // Split mode is only reached through the plane tool, whose planes define the cuts.
        DrawPlaneGeomTool tool = (DrawPlaneGeomTool) d_toolMgr.getCurrentTool();

        List<Plane3d> planes = tool.getPlanes();

        //need to do this since we have to make the copy
        List<Grid> grids = new ArrayList<>(pyMod.getSelectionModel().flattenSel(Grid.class));

        try {
            // Preparation can throw CancellationException, in which case no task is queued and the
            // model is unchanged.
            IActionOp op = ActionsMesh.SplitMeshAction.prepareTaskSplit(grids,
                    planes,
                    pyMod.getDependencies(grids));
            pyMod.getTaskManager().exec(() -> {
                try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Split Meshes"))) {
                    op.accept(undo);
                }
            }, 1);
        } catch (CancellationException e) {
            //cancelled, nothing to do.
        }

    }
}
