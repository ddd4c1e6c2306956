/*
 * Keeps one registry that links string ids to the application's Swing actions, tool buttons and
 * menu items, keeps a default key string for most of those ids, and applies keyboard shortcuts to
 * them. The lazily built singleton gathers its actions once, from the app, its model view and the
 * tool manager. Nothing is bound until updateActionMap receives a map of keystrokes. That method
 * merges the map over the parsed defaults, and updateActions then sends each key to the toolbar,
 * tool button, context action or menu item it belongs to. Two nested helpers give the shortcut
 * dialog and KeyboardAcceleratorIO access to this state, and ordered static sets list the ids
 * shown on each dialog tab.
 */
package eltabex.gui.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.view.ViewMode;
import eltabex.mv.ModelView;
import eltabex.mv.tools.ManipulationTool;
import eltabex.mv.tools.ToolNames;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.util.Pair;

/**
 * The five id-keyed maps below are instance fields, but getInstance hands out one shared instance.
 * The dialog helper, the IO helper and any other caller therefore read and change the same
 * bindings.
 */
public class PyroActionMap
{
    /**
     * The string values are the keys of every map in this class. They are also the keys that the
     * shortcut dialog and KeyboardAcceleratorIO exchange through the helpers, so changing a value
     * breaks the match with keys those callers already hold.
     */
    static public class NamedActions
    {
        /**
         * Standard named actions
         */
        static public final String UNDO = "undo";
        static public final String REDO = "redo";
        static public final String UNDO_EDIT = "undoEdit";
        static public final String REDO_EDIT = "redoEdit";
        static public final String DELETE = "delete";
        static public final String FIND = "find";
        static public final String CUT = "cut";
        static public final String COPY = "copy";
        static public final String COPY_FDS = "copyFDS";
        static public final String PASTE = "paste";
        static public final String HIDE_OBJ = "hideObj";
        static public final String SHOW_OBJ = "showObj";
        static public final String SHOW_ALL = "showAll";
        static public final String FILTER = "filterObjs";
        static public final String NEW_VIEW = "newView";
        static public final String NEW_SECTION_BOX = "newSectionBox";
        static public final String RESET_SECTION_BOX = "resetSectionBox";
        static public final String SAVE_VIEWPOINT = "saveViewpoint";
        static public final String RESET_TO_VIEWPOINT = "resetToViewpoint";
        static public final String CLEAR_SELECTION = "clearSelection";
        static public final String SIMPLIFY_GEOM = "simplifyGeom";
        static public final String NEW = "newFile";
        static public final String OPEN = "openFile";
        static public final String SAVE = "saveFile";
        static public final String SAVE_AS = "saveFileAs";
        static public final String SCREENSHOT = "screenshot";
        static public final String RESET_VIEW = "resetView";
        static public final String RESET_TO_SELECTION = "resetToSelection";
        static public final String FILL_SELECTION = "fillSelection";
        static public final String ENABLE_SECTION_BOXES = "enableSectionBoxes";
        static public final String SHOW_SECTION_BOXES = "showSectionBoxes";
        static public final String RESET_TO_TOP = "resetToTop";
        static public final String RESET_TO_BOTTOM = "resetToBottom";
        static public final String RESET_TO_FRONT = "resetToFront";
        static public final String RESET_TO_BACK = "resetToBack";
        static public final String RESET_TO_LEFT = "resetToLeft";
        static public final String RESET_TO_RIGHT = "resetToRight";
        static public final String DRAW_MESH_TOOL = "drawMesh";
        static public final String DRAW_MESH_REFINEMENT_TOOL = "drawMeshRefinement";
        static public final String DRAW_SLAB_TOOL = "drawSlab";
        static public final String DRAW_SLAB_HOLE_TOOL = "drawSlabHole";
        static public final String DRAW_WALL_TOOL = "drawWall";
        static public final String DRAW_WALL_HOLE_TOOL = "drawWallHole";
        static public final String DRAW_BLOCK_TOOL = "drawBlock";
        static public final String DRAW_BLOCK_HOLE_TOOL = "drawBlockHole";
        static public final String DRAW_ROOM_TOOL = "drawRoom";
        static public final String DRAW_ZONE_TOOL = "drawZone";
        static public final String DRAW_VENT_TOOL = "drawVent";
        static public final String DRAW_INIT_TOOL = "drawInitRegion";
        static public final String DRAW_PARTICLE_CLOUD_TOOL = "drawParticleCloud";
        static public final String DRAW_PARTICLE_TOOL = "drawParticle";
        static public final String DRAW_SLICE_2D_TOOL = "drawSlice2d";
        static public final String DRAW_SLICE_3D_TOOL = "drawSlice3d";
        static public final String DRAW_DEVICE_TOOL = "drawDevice";
        static public final String DRAW_NODE_TOOL = "drawNode";
        static public final String DRAW_DUCT_TOOL = "drawDuct";
        static public final String MEASURE_TOOL = "measureTool";
        static public final String TOOL_OPTIONS = "toolOptionsMenu";
        static public final String MOVE_MANIP_TOOL = "moveTool";
        static public final String ROTATE_MANIP_TOOL = "rotateTool";
        static public final String MIRROR_MANIP_TOOL = "mirrorTool";
        /**
         * Generic select id. No action is stored under it, yet updateActions reads its keystroke
         * for both SELECT_TOOL_2D and SELECT_TOOL_3D, so one key drives both select buttons.
         */
        static public final String SELECT_TOOL = "selectionTool";
        static public final String SELECT_TOOL_3D = "selectionTool3d";//special - uses 2d/3d variants instead of generic select
        static public final String SELECT_TOOL_2D = "selectionTool2d";
        static public final String ORBIT_TOOL = "orbitTool";
        static public final String ROAM_TOOL = "roamTool";
        static public final String PAN_TOOL = "panTool";
        static public final String ZOOM_TOOL = "zoomTool";
        static public final String ZOOM_BOX_TOOL = "zoomBoxTool";

        /**
         * Visibility and metadata information
         */
        static public final String EDIT_TAGS = "editTags";
        static public final String ADD_TAGS = "addTags";
        static public final String REMOVE_TAGS = "removeTags";
        static public final String SHOW_TAGS = "showTaggedObjects";
        static public final String SELECT_REFERENCING = "selectReferencingObjects";
        static public final String SHOW_REFERENCING = "showReferencingObjects";
        static public final String DISABLE_OBJECTS = "disableObjects";
        static public final String ENABLE_OBJECTS = "enableObjects";
        static public final String EDIT_SELECTED_NODE = "editSelectedNode";
        static public final String RENAME = "rename";

        /**
         * Hierarchy actions
         */
        static public final String SORT = "sort";

        /*
         * Added actions
         */
        static public final String CONTEXT_ADD_GROUP = "contextAddGroup";
        static public final String ADD_FLOOR_FROM_GEOM_ACTION = "addFloorFromGeomAction";
        static public final String SET_BACKGROUND_ACTION = "setBackgroundAction";
        static public final String OPEN_GRID_ACTION = "openGridAction";
        static public final String SPLIT_MESH_ACTION = "splitMeshAction";
        static public final String PARTITION_MESH_ACTION = "partitionMeshAction";
        static public final String REFINE_MESH_ACTION = "refineMeshAction";
        static public final String CONTEXT_ADD_VIEW = "contextAddView";
        static public final String CONTEXT_ADD_SECTION_BOX = "contextAddSectionBox";
        static public final String CONTEXT_RESET_SECTION_BOX = "contextResetSectionBox";
        static public final String CONTEXT_SAVE_VIEW_CAMERA = "contextSaveViewCamera";
        static public final String CONTEXT_SHOW_VIEW_CAMERA = "contextShowViewCamera";
        static public final String SELECT_BY_BIM_TYPE_ACTION = "selectByBIMTypeAction";
        static public final String SELECT_BY_COLOR_ACTION = "selectByColorAction";
        static public final String SELECT_NON_GROUP_CHILDREN = "selectNonGroupChildren";
        static public final String SELECT_HVAC_NETWORK = "selectHVACNetwork";
        static public final String ADD_HVAC_VENT_NODES = "addHVACVentNodes";

        static public final String CONTEXT_MOVE = "contextMove";
        static public final String CONTEXT_MIRROR = "contextMirror";
        static public final String CONTEXT_ROTATE = "contextRotate";
        static public final String CONTEXT_SCALE = "contextScale";

        static public final String GROUP_GEOM_ACTION = "groupGeomAction";
        static public final String EXPLODE_ACTION = "explodeAction";
        static public final String CONVERT_TO_BLOCKS = "convertToBlocks";
        static public final String ENABLE_FORCE_TO_WRITE = "enableForceToWrite";
        static public final String CHANGE_GROUP = "changeGroup";
        static public final String CREATE_SECTION = "createSection";
        static public final String DUPLICATE_VIEW = "duplicateView";
        static public final String APPLY_MESH_REFINEMENTS = "applyMeshRefinements";
        static public final String SIMPLIFY_GEOM_IN_SELECTION = "simplifyGeomInSelection";
        static public final String CONVERT_OBST_TO_DISPLAY = "convertObstructionToDisplay";
        static public final String CONVERT_DISPLAY_TO_OBST = "convertDisplayToObstruction";
        static public final String SHOW_3D_VIEW = "show3DView";
        static public final String SHOW_2D_VIEW = "show2DView";
        static public final String SHOW_RECORD_VIEW = "showRecordView";


        /**
         * Actions that appear in the perspective and manipulation toolbars
         */
        static private final Collection<String> PERSPECTIVE_ACTIONS = new LinkedHashSet<>();
        /**
         * An id in this set gets its key applied to both camera toolbars by action name, not to a
         * single action. Its actions are the camera listeners gathered from the predefined cameras
         * of both view modes.
         */
        static
        {
            PERSPECTIVE_ACTIONS.add(RESET_TO_TOP);
            PERSPECTIVE_ACTIONS.add(RESET_TO_BOTTOM);
            PERSPECTIVE_ACTIONS.add(RESET_TO_FRONT);
            PERSPECTIVE_ACTIONS.add(RESET_TO_BACK);
            PERSPECTIVE_ACTIONS.add(RESET_TO_LEFT);
            PERSPECTIVE_ACTIONS.add(RESET_TO_RIGHT);
        }

        static private final Collection<String> VIEW_ACTIONS = new LinkedHashSet<>();
        static
        {
            VIEW_ACTIONS.add(SHOW_2D_VIEW);
            VIEW_ACTIONS.add(SHOW_3D_VIEW);
            VIEW_ACTIONS.add(SHOW_RECORD_VIEW);
        }

        /**
         * Ids in this set are bound on their tool's toolbar button. Each one that reaches
         * updateActions therefore needs a ToolProps entry in idToToolbarProps, which the tool loop
         * writes together with the action.
         */
        static private final Collection<String> TOOLBAR_ACTIONS = new LinkedHashSet<>();
        static
        {
            TOOLBAR_ACTIONS.add(DRAW_MESH_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_MESH_REFINEMENT_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_SLAB_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_SLAB_HOLE_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_WALL_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_WALL_HOLE_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_BLOCK_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_BLOCK_HOLE_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_ROOM_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_ZONE_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_VENT_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_INIT_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_PARTICLE_CLOUD_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_PARTICLE_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_SLICE_2D_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_SLICE_3D_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_DEVICE_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_NODE_TOOL);
            TOOLBAR_ACTIONS.add(DRAW_DUCT_TOOL);
            TOOLBAR_ACTIONS.add(MEASURE_TOOL);
            TOOLBAR_ACTIONS.add(MOVE_MANIP_TOOL);
            TOOLBAR_ACTIONS.add(ROTATE_MANIP_TOOL);
            TOOLBAR_ACTIONS.add(MIRROR_MANIP_TOOL);
            TOOLBAR_ACTIONS.add(SELECT_TOOL);
            TOOLBAR_ACTIONS.add(SELECT_TOOL_2D);
            TOOLBAR_ACTIONS.add(SELECT_TOOL_3D);
            TOOLBAR_ACTIONS.add(ORBIT_TOOL);
            TOOLBAR_ACTIONS.add(ROAM_TOOL);
            TOOLBAR_ACTIONS.add(PAN_TOOL);
            TOOLBAR_ACTIONS.add(ZOOM_TOOL);
            TOOLBAR_ACTIONS.add(ZOOM_BOX_TOOL);
        }

        /**
         * Both ids are also in TOOLBAR_ACTIONS. updateActions tests this set first, so these two
         * take the SELECT_TOOL keystroke instead of their own.
         */
        static private final Collection<String> MANIP_ACTIONS = new LinkedHashSet<>();
        static
        {
            MANIP_ACTIONS.add(SELECT_TOOL_2D);
            MANIP_ACTIONS.add(SELECT_TOOL_3D);
        }

        /**
         * Ids in this set, plus CLEAR_SELECTION, take the component-sensitive branch of
         * updateActions. Every action stored under them must be a ComponentSensitiveAction, or the
         * cast in that branch fails.
         */
        static private final Collection<String> CONTEXT_ACTIONS = new LinkedHashSet<>();
        static
        {
            CONTEXT_ACTIONS.add(EDIT_TAGS);
            CONTEXT_ACTIONS.add(ADD_TAGS);
            CONTEXT_ACTIONS.add(REMOVE_TAGS);
            CONTEXT_ACTIONS.add(SHOW_TAGS);
            CONTEXT_ACTIONS.add(SELECT_REFERENCING);
            CONTEXT_ACTIONS.add(SHOW_REFERENCING);
            CONTEXT_ACTIONS.add(DISABLE_OBJECTS);
            CONTEXT_ACTIONS.add(ENABLE_OBJECTS);
            CONTEXT_ACTIONS.add(CONTEXT_ADD_GROUP);
            CONTEXT_ACTIONS.add(EDIT_SELECTED_NODE);
            CONTEXT_ACTIONS.add(RENAME);
            CONTEXT_ACTIONS.add(SORT);
            CONTEXT_ACTIONS.add(ADD_FLOOR_FROM_GEOM_ACTION);
            CONTEXT_ACTIONS.add(SET_BACKGROUND_ACTION);
            CONTEXT_ACTIONS.add(OPEN_GRID_ACTION );
            CONTEXT_ACTIONS.add(SPLIT_MESH_ACTION);
            CONTEXT_ACTIONS.add(PARTITION_MESH_ACTION);
            CONTEXT_ACTIONS.add(REFINE_MESH_ACTION);
            CONTEXT_ACTIONS.add(CONTEXT_ADD_VIEW);
            CONTEXT_ACTIONS.add(CONTEXT_ADD_SECTION_BOX);
            CONTEXT_ACTIONS.add(CONTEXT_RESET_SECTION_BOX);
            CONTEXT_ACTIONS.add(CONTEXT_SAVE_VIEW_CAMERA);
            CONTEXT_ACTIONS.add(CONTEXT_SHOW_VIEW_CAMERA);
            CONTEXT_ACTIONS.add(SELECT_BY_BIM_TYPE_ACTION);
            CONTEXT_ACTIONS.add(SELECT_BY_COLOR_ACTION);
            CONTEXT_ACTIONS.add(SELECT_NON_GROUP_CHILDREN);
            CONTEXT_ACTIONS.add(SELECT_HVAC_NETWORK);
            CONTEXT_ACTIONS.add(ADD_HVAC_VENT_NODES);
            CONTEXT_ACTIONS.add(CONTEXT_MOVE);
            CONTEXT_ACTIONS.add(CONTEXT_MIRROR);
            CONTEXT_ACTIONS.add(CONTEXT_ROTATE);
            CONTEXT_ACTIONS.add(CONTEXT_SCALE);
            CONTEXT_ACTIONS.add(GROUP_GEOM_ACTION);
            CONTEXT_ACTIONS.add(EXPLODE_ACTION);
            CONTEXT_ACTIONS.add(CONVERT_TO_BLOCKS);
            CONTEXT_ACTIONS.add(ENABLE_FORCE_TO_WRITE);
            CONTEXT_ACTIONS.add(CHANGE_GROUP);
            CONTEXT_ACTIONS.add(CREATE_SECTION);
            CONTEXT_ACTIONS.add(DUPLICATE_VIEW);
            CONTEXT_ACTIONS.add(APPLY_MESH_REFINEMENTS);
            CONTEXT_ACTIONS.add(SIMPLIFY_GEOM_IN_SELECTION);
            CONTEXT_ACTIONS.add(CONVERT_OBST_TO_DISPLAY);
            CONTEXT_ACTIONS.add(CONVERT_DISPLAY_TO_OBST);
        }
    }

    /**
     * Each value uses the form that KeyStroke.getKeyStroke(String) reads, modifiers first and the
     * key name last. For example, "ctrl shift Z" gives Z with control and shift held. A constant
     * takes effect only when initIdToDefaultMap puts it into the defaults map under some id.
     */
    static public class DefaultAcceleratorStrings
    {
        /**
         * File menu
         */
        static public final String NEW = "ctrl N";
        static public final String OPEN = "ctrl O";
        static public final String SAVE = "ctrl S";
        static public final String SAVE_AS = "";
        static public final String SCREENSHOT = "";

        /**
         * Edit menu
         */
        static public final String COPY = "ctrl C";
        static public final String COPY_FDS = "";
        static public final String PASTE = "ctrl V";
        static public final String CUT = "ctrl X";
        static public final String DELETE = "DELETE";
        static public final String HIDE = "alt shift H";
        static public final String FILTER = "alt shift F";
        static public final String SHOW_ALL = "alt shift A";
        static public final String SHOW = "alt shift S";
        static public final String UNDO = "ctrl Z";
        static public final String REDO = "ctrl Y";
        static public final String UNDO_EDIT = "ctrl shift Z";
        static public final String REDO_EDIT = "ctrl shift Y";
        static public final String CLEAR = "ESCAPE";

        /**
         * View menu
         */
        static public final String FILL_VIEW = "F";
        static public final String RESET_VIEW = "ctrl R";
        static public final String RESET_SELECTED = "ctrl E";
        static public final String GARBAGE_COLLECTOR = "ctrl shift G";
        static public final String CRASH = "ctrl alt F6";
        static public final String NEW_VIEW = "ctrl shift V";
        static public final String NEW_SECTION_BOX = "ctrl shift S";
        static public final String RESET_SECTION_BOX = "ctrl shift R";
        static public final String SAVE_VIEWPOINT = "ctrl shift P";
        static public final String SHOW_VIEWPOINT = "ctrl shift I";
        static public final String SHOW_SECTION_BOXES = "ctrl shift D";
        static public final String ENABLE_SECTION_BOXES = "ctrl shift E";

        /**
         * Edit functions
         */
        static public final String FIND = "ctrl F";

        /**
         * 3D perspective toolbar
         */
        static public final String RESET_TOP = "ctrl 5";
        static public final String RESET_BOTTOM = "ctrl 6";
        static public final String RESET_FRONT = "ctrl 1";
        static public final String RESET_BACK = "ctrl 2";
        static public final String RESET_LEFT = "ctrl 3";
        static public final String RESET_RIGHT = "ctrl 4";

        /**
         * Model editing toolbars
         */
        static public final String DRAW_MESH_TOOL = "";
        static public final String DRAW_MESH_REFINEMENT_TOOL = "";
        static public final String DRAW_SLAB_TOOL = "";
        static public final String DRAW_SLAB_HOLE_TOOL = "";
        static public final String DRAW_WALL_TOOL = "";
        static public final String DRAW_WALL_HOLE_TOOL = "";
        static public final String DRAW_BLOCK_TOOL = "";
        static public final String DRAW_BLOCK_HOLE_TOOL = "";
        static public final String DRAW_ROOM_TOOL = "";
        static public final String DRAW_ZONE_TOOL = "";
        static public final String DRAW_VENT_TOOL = "";
        static public final String DRAW_INIT_TOOL = "";
        static public final String DRAW_PARTICLE_CLOUD_TOOL = "";
        static public final String DRAW_PARTICLE_TOOL = "";
        static public final String DRAW_SLICE_2D_TOOL = "";
        static public final String DRAW_SLICE_3D_TOOL = "";
        static public final String DRAW_DEVICE_TOOL = "";
        static public final String DRAW_NODE_TOOL = "";
        static public final String DRAW_DUCT_TOOL = "";
        static public final String MEASURE_TOOL = "";
        static public final String MOVE_MANIP_TOOL = "";
        static public final String ROTATE_MANIP_TOOL = "";
        static public final String MIRROR_MANIP_TOOL = "";
        static public final String SELECT_TOOL = "";
        static public final String ORBIT_TOOL = "";
        static public final String ROAM_TOOL = "";
        static public final String PAN_TOOL = "";
        static public final String ZOOM_TOOL = "";
        static public final String ZOOM_BOX_TOOL = "";

        /**
         * Placeholder for ids with no default key. initIdToDefaultMap uses it for the tag,
         * referencing and other context ids and for the 2d/3d select ids.
         */
        static public final String UNDEFINED = "";
    }

    /**
     * Lists used for the tabs of the keyboard shortcut interface.
     */
    private static final Set<String> s_fileActionList = new LinkedHashSet<>();
    /**
     * Each tab set keeps insertion order. That order is what getTabStrings hands to the dialog and
     * what getSortedActionList concatenates, from the File tab first to the Tool tab last.
     */
    static
    {
        s_fileActionList.add(NamedActions.NEW);
        s_fileActionList.add(NamedActions.OPEN);
        s_fileActionList.add(NamedActions.SAVE);
        s_fileActionList.add(NamedActions.SAVE_AS);
        s_fileActionList.add(NamedActions.SCREENSHOT);
    }

    private static final Set<String> s_editActionList = new LinkedHashSet<>();
    /**
     * CLEAR_SELECTION appears on the Edit tab, but updateActions binds it through the
     * component-sensitive branch along with the context ids, not as a plain menu accelerator.
     */
    static
    {
        s_editActionList.add(NamedActions.UNDO);
        s_editActionList.add(NamedActions.REDO);
        s_editActionList.add(NamedActions.UNDO_EDIT);
        s_editActionList.add(NamedActions.REDO_EDIT);
        s_editActionList.add(NamedActions.CUT);
        s_editActionList.add(NamedActions.COPY);
        s_editActionList.add(NamedActions.COPY_FDS);
        s_editActionList.add(NamedActions.PASTE);
        s_editActionList.add(NamedActions.DELETE);
        s_editActionList.add(NamedActions.FIND);
        s_editActionList.add(NamedActions.HIDE_OBJ);
        s_editActionList.add(NamedActions.SHOW_OBJ);
        s_editActionList.add(NamedActions.SHOW_ALL);
        s_editActionList.add(NamedActions.FILTER);
        s_editActionList.add(NamedActions.CLEAR_SELECTION);
        s_editActionList.add(NamedActions.SIMPLIFY_GEOM);
    }

    private static final Set<String> s_viewActionList = new LinkedHashSet<>();
    /**
     * The View tab mixes plain menu ids with the six reset-to-side ids. updateActions binds those
     * six on the camera toolbars rather than on an action.
     */
    static
    {
        s_viewActionList.add(NamedActions.RESET_VIEW);
        s_viewActionList.add(NamedActions.FILL_SELECTION);
        s_viewActionList.add(NamedActions.RESET_TO_SELECTION);
        s_viewActionList.add(NamedActions.RESET_TO_TOP);
        s_viewActionList.add(NamedActions.RESET_TO_BOTTOM);
        s_viewActionList.add(NamedActions.RESET_TO_FRONT);
        s_viewActionList.add(NamedActions.RESET_TO_BACK);
        s_viewActionList.add(NamedActions.RESET_TO_LEFT);
        s_viewActionList.add(NamedActions.RESET_TO_RIGHT);
        s_viewActionList.add(NamedActions.ENABLE_SECTION_BOXES);
        s_viewActionList.add(NamedActions.SHOW_SECTION_BOXES);
        s_viewActionList.add(NamedActions.NEW_SECTION_BOX);
        s_viewActionList.add(NamedActions.RESET_SECTION_BOX);
        s_viewActionList.add(NamedActions.NEW_VIEW);
        s_viewActionList.add(NamedActions.SAVE_VIEWPOINT);
        s_viewActionList.add(NamedActions.RESET_TO_VIEWPOINT);
        s_viewActionList.add(NamedActions.SHOW_3D_VIEW);
        s_viewActionList.add(NamedActions.SHOW_2D_VIEW);
        s_viewActionList.add(NamedActions.SHOW_RECORD_VIEW);
    }

    private static final Set<String> s_selectionActionList = new LinkedHashSet<>();
    /**
     * SHOW_TAGS and the two referencing ids appear on this tab, yet they are also in
     * CONTEXT_ACTIONS, so their keys go through setKeyStroke.
     */
    static
    {
        s_selectionActionList.add(NamedActions.SELECT_REFERENCING);
        s_selectionActionList.add(NamedActions.SHOW_REFERENCING);
        s_selectionActionList.add(NamedActions.SHOW_TAGS);
    }

    private static final Set<String> s_contextActionList = new LinkedHashSet<>();
    /**
     * SHOW_TAGS, SELECT_REFERENCING and SHOW_REFERENCING are shown on the Selection tab instead of
     * here, although CONTEXT_ACTIONS still routes them as component-sensitive.
     */
    static
    {
        s_contextActionList.add(NamedActions.ADD_FLOOR_FROM_GEOM_ACTION);
        s_contextActionList.add(NamedActions.ADD_HVAC_VENT_NODES);
        s_contextActionList.add(NamedActions.ADD_TAGS);
        s_contextActionList.add(NamedActions.APPLY_MESH_REFINEMENTS);
        s_contextActionList.add(NamedActions.CONTEXT_ADD_SECTION_BOX);
        s_contextActionList.add(NamedActions.CHANGE_GROUP);
        s_contextActionList.add(NamedActions.CONVERT_TO_BLOCKS);
        s_contextActionList.add(NamedActions.CREATE_SECTION);
        s_contextActionList.add(NamedActions.DISABLE_OBJECTS);
        s_contextActionList.add(NamedActions.DUPLICATE_VIEW);
        s_contextActionList.add(NamedActions.EDIT_TAGS);
        s_contextActionList.add(NamedActions.ENABLE_FORCE_TO_WRITE);
        s_contextActionList.add(NamedActions.ENABLE_OBJECTS);
        s_contextActionList.add(NamedActions.EXPLODE_ACTION);
        s_contextActionList.add(NamedActions.GROUP_GEOM_ACTION);
        s_contextActionList.add(NamedActions.CONTEXT_MIRROR);
        s_contextActionList.add(NamedActions.CONTEXT_MOVE);
        s_contextActionList.add(NamedActions.CONTEXT_ADD_GROUP);
        s_contextActionList.add(NamedActions.CONTEXT_ADD_VIEW);
        s_contextActionList.add(NamedActions.CONTEXT_SHOW_VIEW_CAMERA);
        s_contextActionList.add(NamedActions.OPEN_GRID_ACTION );
        s_contextActionList.add(NamedActions.PARTITION_MESH_ACTION);
        s_contextActionList.add(NamedActions.EDIT_SELECTED_NODE);
        s_contextActionList.add(NamedActions.REFINE_MESH_ACTION);
        s_contextActionList.add(NamedActions.REMOVE_TAGS);
        s_contextActionList.add(NamedActions.RENAME);
        s_contextActionList.add(NamedActions.CONTEXT_RESET_SECTION_BOX);
        s_contextActionList.add(NamedActions.CONTEXT_ROTATE);
        s_contextActionList.add(NamedActions.CONTEXT_SAVE_VIEW_CAMERA);
        s_contextActionList.add(NamedActions.CONTEXT_SCALE);
        s_contextActionList.add(NamedActions.SELECT_BY_BIM_TYPE_ACTION);
        s_contextActionList.add(NamedActions.SELECT_BY_COLOR_ACTION);
        s_contextActionList.add(NamedActions.SELECT_HVAC_NETWORK);
        s_contextActionList.add(NamedActions.SELECT_NON_GROUP_CHILDREN);
        s_contextActionList.add(NamedActions.SET_BACKGROUND_ACTION);
        s_contextActionList.add(NamedActions.SIMPLIFY_GEOM_IN_SELECTION);
        s_contextActionList.add(NamedActions.SORT);
        s_contextActionList.add(NamedActions.SPLIT_MESH_ACTION);
        s_contextActionList.add(NamedActions.CONVERT_OBST_TO_DISPLAY);
        s_contextActionList.add(NamedActions.CONVERT_DISPLAY_TO_OBST);
    }

    private static final Set<String> s_toolActionList = new LinkedHashSet<>();
    /**
     * Holds the generic SELECT_TOOL but not its 2d/3d variants, so the dialog offers one select
     * shortcut, and updateActions copies it onto both select buttons.
     */
    static
    {
        s_toolActionList.add(NamedActions.ORBIT_TOOL);
        s_toolActionList.add(NamedActions.DRAW_MESH_TOOL);
        s_toolActionList.add(NamedActions.DRAW_MESH_REFINEMENT_TOOL);
        s_toolActionList.add(NamedActions.DRAW_SLAB_TOOL);
        s_toolActionList.add(NamedActions.DRAW_SLAB_HOLE_TOOL);
        s_toolActionList.add(NamedActions.DRAW_WALL_TOOL);
        s_toolActionList.add(NamedActions.DRAW_WALL_HOLE_TOOL);
        s_toolActionList.add(NamedActions.DRAW_BLOCK_TOOL);
        s_toolActionList.add(NamedActions.DRAW_BLOCK_HOLE_TOOL);
        s_toolActionList.add(NamedActions.DRAW_ROOM_TOOL);
        s_toolActionList.add(NamedActions.DRAW_ZONE_TOOL);
        s_toolActionList.add(NamedActions.DRAW_VENT_TOOL);
        s_toolActionList.add(NamedActions.DRAW_INIT_TOOL);
        s_toolActionList.add(NamedActions.DRAW_PARTICLE_TOOL);
        s_toolActionList.add(NamedActions.DRAW_PARTICLE_CLOUD_TOOL);
        s_toolActionList.add(NamedActions.DRAW_SLICE_2D_TOOL);
        s_toolActionList.add(NamedActions.DRAW_SLICE_3D_TOOL);
        s_toolActionList.add(NamedActions.DRAW_DEVICE_TOOL);
        s_toolActionList.add(NamedActions.DRAW_NODE_TOOL);
        s_toolActionList.add(NamedActions.DRAW_DUCT_TOOL);
        s_toolActionList.add(NamedActions.MOVE_MANIP_TOOL);
        s_toolActionList.add(NamedActions.MEASURE_TOOL);
        s_toolActionList.add(NamedActions.MIRROR_MANIP_TOOL);
        s_toolActionList.add(NamedActions.PAN_TOOL);
        s_toolActionList.add(NamedActions.ROAM_TOOL);
        s_toolActionList.add(NamedActions.ROTATE_MANIP_TOOL);
        s_toolActionList.add(NamedActions.SELECT_TOOL);
        s_toolActionList.add(NamedActions.ZOOM_TOOL);
        s_toolActionList.add(NamedActions.ZOOM_BOX_TOOL);
    }

    /**
     * Camera toolbars of the 2d and 3d view modes, set only when a model view exists. The
     * reset-to-side ids exist only in that same case, so the perspective branch of updateActions
     * meets them non-null.
     */
    private JToolBar d_toolbar3d;
    private JToolBar d_toolBar2d;

    /**
     * Id to the actions it controls. Most values are one-element immutable lists. The six
     * reset-to-side ids hold mutable sets filled from both view modes. Any entry whose collection
     * contains null is dropped at the end of initIdToActionMap.
     */
    private final Map<String, Collection<Action>> idToActionMap = new HashMap<>();
    /**
     * Labels that getActionNameForID returns in place of an action's NAME. The undo/redo labels
     * are copied once, at construction.
     */
    private final Map<String, String> idToOverrideNameMap = new HashMap<>();
    /**
     * Id to default key string, kept in listing order. Its key set decides which ids get a default
     * in updateActionMap.
     */
    private final Map<String, String> idToAcceleratorDefaultMap = new LinkedHashMap<>();
    /**
     * Current keystroke per id. It is empty until the first updateActionMap call and is rebuilt
     * from scratch on each call.
     */
    private final Map<String, KeyStroke> idToKeybindMap = new HashMap<>();
    /**
     * Tool id to the ToolProps of the tool it came from. This gives updateActions the toolbar
     * button and the tool for that id, and gives getTooltipForActionKey a fallback action.
     */
    private final Map<String, ToolManager.ToolProps> idToToolbarProps = new HashMap<>();

    /**
     * initIdToActionMap reads EltaBex.getApp() and its model view, so the first getInstance call
     * must come after both exist.
     */
    private PyroActionMap()
    {
        initIdToActionMap();
        // Only the defaults are loaded here. idToKeybindMap stays empty, so getKeyStrokeForID
        // returns null and no action carries a key until updateActionMap runs.
        initIdToDefaultMap();
    }

    /**
     * Built on the first getInstance call and reused after that. Its maps are filled only in the
     * constructor, so they hold the action objects that existed at that first call.
     */
    private static PyroActionMap INSTANCE;
    public static PyroActionMap getInstance()
    {
        if (INSTANCE == null) {
            INSTANCE = new PyroActionMap();
        }
        return INSTANCE;
    }

    /**
     * Maps each NamedActions id to the actions it controls.
     */
    private void initIdToActionMap()
    {
        //----------------------------------------------------------------------
        // Edit
        //----------------------------------------------------------------------
        idToActionMap.put(NamedActions.UNDO, Collections.singletonList(UndoActions.UNDO_ACTION));
        idToActionMap.put(NamedActions.REDO, Collections.singletonList(UndoActions.REDO_ACTION));
        // toString runs on the NAME value now, so the override keeps the undo/redo label as it
        // stood at construction. Each of the four undo actions must already have a non-null NAME,
        // or this line throws.
        idToOverrideNameMap.put(NamedActions.UNDO, UndoActions.UNDO_ACTION.getValue(Action.NAME).toString());
        idToOverrideNameMap.put(NamedActions.REDO, UndoActions.REDO_ACTION.getValue(Action.NAME).toString());
        idToActionMap.put(NamedActions.UNDO_EDIT, Collections.singletonList(UndoActions.UNDO_MAJOR_ACTION));
        idToActionMap.put(NamedActions.REDO_EDIT, Collections.singletonList(UndoActions.REDO_MAJOR_ACTION));
        idToOverrideNameMap.put(NamedActions.UNDO_EDIT, UndoActions.UNDO_MAJOR_ACTION.getValue(Action.NAME).toString());
        idToOverrideNameMap.put(NamedActions.REDO_EDIT, UndoActions.REDO_MAJOR_ACTION.getValue(Action.NAME).toString());
        idToActionMap.put(NamedActions.DELETE, Collections.singletonList(Actions.getDeleteAction()));
        idToActionMap.put(NamedActions.FIND, Collections.singletonList(Actions.getFindAction()));
        idToActionMap.put(NamedActions.CUT, Collections.singletonList(Actions.getCutAction()));
        idToActionMap.put(NamedActions.COPY, Collections.singletonList(Actions.getCopyAction()));
        idToActionMap.put(NamedActions.COPY_FDS, Collections.singletonList(Actions.getCopyFDSAction()));
        idToActionMap.put(NamedActions.PASTE, Collections.singletonList(Actions.getPasteAction()));
        idToActionMap.put(NamedActions.HIDE_OBJ, Collections.singletonList(Actions.getHideNodeAction()));
        idToActionMap.put(NamedActions.SHOW_OBJ, Collections.singletonList(Actions.getShowNodeAction()));
        idToActionMap.put(NamedActions.SHOW_ALL, Collections.singletonList(Actions.getShowAllNodesAction()));
        idToActionMap.put(NamedActions.CLEAR_SELECTION, Collections.singletonList(Actions.getClearSelectionAction()));
        idToActionMap.put(NamedActions.FILTER, Collections.singletonList(Actions.getHideUnselectedNodeAction()));
        idToActionMap.put(NamedActions.EDIT_TAGS, Collections.singletonList(Actions.getEditTagsAction()));
        idToActionMap.put(NamedActions.ADD_TAGS, Collections.singletonList(Actions.getAddTagsAction()));
        idToActionMap.put(NamedActions.REMOVE_TAGS, Collections.singletonList(Actions.getRemoveTagsAction()));
        idToActionMap.put(NamedActions.SHOW_TAGS, Collections.singletonList(Actions.getShowTagsAction()));
        idToActionMap.put(NamedActions.SELECT_REFERENCING, Collections.singletonList(Actions.getSelectReferencingObjsAction()));
        idToActionMap.put(NamedActions.SHOW_REFERENCING, Collections.singletonList(Actions.getShowReferencingObjsAction()));
        // APPLY_MESH_REFINEMENTS is also in CONTEXT_ACTIONS, so its stored action must be a
        // ComponentSensitiveAction for updateActions to bind it.
        idToActionMap.put(NamedActions.APPLY_MESH_REFINEMENTS, Collections.singletonList(Actions.APPLY_MESH_REFINEMENTS_ACTION));
        idToActionMap.put(NamedActions.DISABLE_OBJECTS, Collections.singletonList(Actions.getDisableNodeAction()));
        idToActionMap.put(NamedActions.ENABLE_OBJECTS, Collections.singletonList(Actions.getEnableNodeAction()));
        idToActionMap.put(NamedActions.EDIT_SELECTED_NODE, Collections.singletonList(Actions.getEditNodeAction()));
        idToActionMap.put(NamedActions.RENAME, Collections.singletonList(ContextRenameAction.s_uiHook));
        idToActionMap.put(NamedActions.SORT, Collections.singletonList(Actions.getSortAction()));

        //----------------------------------------------------------------------
        // Context Menu
        //----------------------------------------------------------------------
        idToActionMap.put(NamedActions.CONTEXT_ADD_GROUP, Collections.singletonList(Actions.CONTEXT_ADD_GROUP_ACTION));
        idToActionMap.put(NamedActions.ADD_FLOOR_FROM_GEOM_ACTION, Collections.singletonList(Actions.getAddFloorFromGeomAction()));
        idToActionMap.put(NamedActions.SET_BACKGROUND_ACTION, Collections.singletonList(Actions.SET_BACKGROUND_ACTION));
        idToActionMap.put(NamedActions.OPEN_GRID_ACTION, Collections.singletonList(Actions.getOpenGridsAction()));
        idToActionMap.put(NamedActions.SPLIT_MESH_ACTION, Collections.singletonList(Actions.getSubdivideMeshAction()));
        idToActionMap.put(NamedActions.PARTITION_MESH_ACTION, Collections.singletonList(Actions.getPartitionMeshAction()));
        idToActionMap.put(NamedActions.REFINE_MESH_ACTION, Collections.singletonList(Actions.getRefineMeshAction()));
        idToActionMap.put(NamedActions.CONTEXT_ADD_VIEW, Collections.singletonList(Actions.CONTEXT_ADD_VIEW));
        idToActionMap.put(NamedActions.CONTEXT_ADD_SECTION_BOX, Collections.singletonList(Actions.CONTEXT_ADD_SECTION_BOX));
        idToActionMap.put(NamedActions.CONTEXT_RESET_SECTION_BOX, Collections.singletonList(Actions.CONTEXT_RESET_SECTION_BOX));
        idToActionMap.put(NamedActions.CONTEXT_SAVE_VIEW_CAMERA, Collections.singletonList(Actions.CONTEXT_SAVE_VIEW_CAMERA));
        idToActionMap.put(NamedActions.CONTEXT_SHOW_VIEW_CAMERA, Collections.singletonList(Actions.CONTEXT_SHOW_VIEW_CAMERA));
        idToActionMap.put(NamedActions.SELECT_BY_BIM_TYPE_ACTION, Collections.singletonList(Actions.getSelectByBimAction()));
        idToActionMap.put(NamedActions.SELECT_BY_COLOR_ACTION, Collections.singletonList(Actions.getSelectByColorAction()));
        idToActionMap.put(NamedActions.SELECT_NON_GROUP_CHILDREN, Collections.singletonList(SelectNonGroupChildren.s_uiHook));
        idToActionMap.put(NamedActions.SELECT_HVAC_NETWORK, Collections.singletonList(Actions.SELECT_HVAC_NETWORK));
        idToActionMap.put(NamedActions.ADD_HVAC_VENT_NODES, Collections.singletonList(Actions.ADD_HVAC_VENT_NODES));
        idToActionMap.put(NamedActions.CONTEXT_MOVE, Collections.singletonList(Actions.getTranslateAction()));
        idToActionMap.put(NamedActions.CONTEXT_MIRROR, Collections.singletonList(Actions.getMirrorAction()));
        idToActionMap.put(NamedActions.CONTEXT_ROTATE, Collections.singletonList(Actions.getRotateAction()));
        idToActionMap.put(NamedActions.CONTEXT_SCALE, Collections.singletonList(Actions.getScaleAction()));
        idToActionMap.put(NamedActions.GROUP_GEOM_ACTION, Collections.singletonList(Actions.GROUP_GEOM_ACTION));
        idToActionMap.put(NamedActions.EXPLODE_ACTION, Collections.singletonList(Actions.EXPLODE_ACTION));
        idToActionMap.put(NamedActions.CONVERT_TO_BLOCKS, Collections.singletonList(Actions.getRasterizeAction()));
        idToActionMap.put(NamedActions.ENABLE_FORCE_TO_WRITE, Collections.singletonList(Actions.ENABLE_FORCE_TO_WRITE_ACTION));
        idToActionMap.put(NamedActions.CHANGE_GROUP, Collections.singletonList(Actions.CHANGE_GROUP));
        idToActionMap.put(NamedActions.CREATE_SECTION, Collections.singletonList(Actions.CREATE_SECTION));
        // This literal is the label getActionNameForID returns for CREATE_SECTION, whatever the
        // action's own NAME is. DUPLICATE_VIEW below works the same way.
        idToOverrideNameMap.put(NamedActions.CREATE_SECTION, new String("Create Section"));
        idToActionMap.put(NamedActions.DUPLICATE_VIEW, Collections.singletonList(Actions.DUPLICATE_VIEW));
        idToOverrideNameMap.put(NamedActions.DUPLICATE_VIEW, new String("Duplicate View"));
        // Two separate action objects. SIMPLIFY_GEOM is an Edit-tab id bound through
        // ACCELERATOR_KEY, while SIMPLIFY_GEOM_IN_SELECTION is a context id bound through
        // setKeyStroke, so the two keep independent keys.
        idToActionMap.put(NamedActions.SIMPLIFY_GEOM, Collections.singletonList(Actions.SIMPLIFY_GEOM_ACTION));
        idToActionMap.put(NamedActions.SIMPLIFY_GEOM_IN_SELECTION, Collections.singletonList(Actions.SIMPLIFY_GEOM_ACTION_CONTEXT));
        idToActionMap.put(NamedActions.CONVERT_DISPLAY_TO_OBST, Collections.singletonList(ConvertDisplayOnlyToObst.s_uiHook));
        idToActionMap.put(NamedActions.CONVERT_OBST_TO_DISPLAY, Collections.singletonList(ConvertToDisplayOnlyAction.s_uiHook));


        //----------------------------------------------------------------------
        // View
        //----------------------------------------------------------------------
        idToActionMap.put(NamedActions.NEW_VIEW, Collections.singletonList(Actions.getNewViewAction()));
        idToActionMap.put(NamedActions.NEW_SECTION_BOX, Collections.singletonList(Actions.getNewSectionBoxAction()));
        idToActionMap.put(NamedActions.RESET_SECTION_BOX, Collections.singletonList(Actions.getResetSectionBoxAction()));
        idToActionMap.put(NamedActions.SAVE_VIEWPOINT, Collections.singletonList(Actions.getSaveViewpointAction()));
        idToActionMap.put(NamedActions.RESET_TO_VIEWPOINT, Collections.singletonList(Actions.getResetViewpointAction()));

        // File
        EltaBex app = EltaBex.getApp();
        // getApp's result is used directly for every file action, so the app must exist. A null
        // action it returns is kept for now and dropped by the final filter.
        idToActionMap.put(NamedActions.NEW, Collections.singletonList(app.getNewAction()));
        idToActionMap.put(NamedActions.OPEN, Collections.singletonList(app.getOpenAction()));
        idToActionMap.put(NamedActions.SAVE, Collections.singletonList(app.getSaveAction()));
        idToActionMap.put(NamedActions.SAVE_AS, Collections.singletonList(app.getSaveAsAction()));
        idToActionMap.put(NamedActions.SCREENSHOT, Collections.singletonList(app.getScreenShotAction()));

        // 2d, 3d, and record actions
        ModelView mv = app.getModelView();
        // The test instance has no model view: its view and tool ids are then left unbound.
        if (mv != null) {
        // Both toolbars are stored only for the perspective branch of updateActions, which passes
        // them with the action name to guiUtil.keyboardShortcutUpdate.
        d_toolBar2d = mv.getViewMode2d().getCameraToolbar(mv);
        d_toolbar3d = mv.getViewMode3d().getCameraToolbar(mv);
        // None of these ids, nor the three SHOW_*_VIEW ids, belongs to a routing set, so each ends
        // up in the plain menu branch of updateActions.
        idToActionMap.put(NamedActions.RESET_VIEW, Collections.singletonList(mv.getResetToAllAction()));
        idToActionMap.put(NamedActions.RESET_TO_SELECTION, Collections.singletonList(mv.getResetToSelectedAction()));
        idToActionMap.put(NamedActions.FILL_SELECTION, Collections.singletonList(mv.getFillViewAction()));
        idToActionMap.put(NamedActions.ENABLE_SECTION_BOXES, Collections.singletonList(mv.getEnableSectionBoxesAction()));
        idToActionMap.put(NamedActions.SHOW_SECTION_BOXES, Collections.singletonList(mv.getShowSectionBoxesAction()));
        idToActionMap.put(NamedActions.SHOW_3D_VIEW, Collections.singletonList(app.getSelectViewActionForMode(ViewMode.MV_3D)));
        idToActionMap.put(NamedActions.SHOW_2D_VIEW, Collections.singletonList(app.getSelectViewActionForMode(ViewMode.MV_2D)));
        idToActionMap.put(NamedActions.SHOW_RECORD_VIEW, Collections.singletonList(app.getSelectViewActionForMode(ViewMode.RECORD)));

        // These six start as empty mutable sets because the consumer below adds to them, and a
        // singleton list would reject add. A set that no camera matches stays empty and survives
        // the null filter.
        idToActionMap.put(NamedActions.RESET_TO_TOP, new HashSet<>());
        idToActionMap.put(NamedActions.RESET_TO_BOTTOM, new HashSet<>());
        idToActionMap.put(NamedActions.RESET_TO_FRONT, new HashSet<>());
        idToActionMap.put(NamedActions.RESET_TO_BACK, new HashSet<>());
        idToActionMap.put(NamedActions.RESET_TO_LEFT, new HashSet<>());
        idToActionMap.put(NamedActions.RESET_TO_RIGHT, new HashSet<>());
        // Sorts each predefined camera into a reset id by exact equality of its reset orientation:
        // ZNEG to top, ZPOS to bottom, YPOS to front, YNEG to back, XPOS to left and XNEG to
        // right. A camera with any other orientation is ignored.
        Consumer<Map.Entry<ModelView.PredefCam, ModelView.AChangeViewListener>> viewActionConsumer = entry -> {
            if (entry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_ZNEG)) {
                idToActionMap.get(NamedActions.RESET_TO_TOP).add(entry.getValue());
            } else if (entry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_ZPOS)) {
                idToActionMap.get(NamedActions.RESET_TO_BOTTOM).add(entry.getValue());
            } else if (entry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_YPOS)) {
                idToActionMap.get(NamedActions.RESET_TO_FRONT).add(entry.getValue());
            } else if (entry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_YNEG)) {
                idToActionMap.get(NamedActions.RESET_TO_BACK).add(entry.getValue());
            } else if (entry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_XPOS)) {
                idToActionMap.get(NamedActions.RESET_TO_LEFT).add(entry.getValue());
            } else if (entry.getKey().getResetOrientation().equals(GeomConstants.VEC3D_XNEG)) {
                idToActionMap.get(NamedActions.RESET_TO_RIGHT).add(entry.getValue());
            }
        };
        // The 2d and 3d view modes feed the same sets. For example, two cameras with orientation
        // VEC3D_ZNEG, one per mode, give RESET_TO_TOP two listeners. The same listener object
        // reached twice is stored once, since the values are HashSets.
        for (Map.Entry<ModelView.PredefCam, ModelView.AChangeViewListener> kvPair : mv.getViewMode2d().getViewActionMap().entrySet()) {
            viewActionConsumer.accept(kvPair);
        }
        for (Map.Entry<ModelView.PredefCam, ModelView.AChangeViewListener> kvPair : mv.getViewMode3d().getViewActionMap().entrySet()) {
            viewActionConsumer.accept(kvPair);
        }


        //----------------------------------------------------------------------
        // ToolActionList
        //----------------------------------------------------------------------

        ToolManager tm = mv.getToolManager();
        // Visits every registered tool, and the name of its ToolProps action picks the id. The
        // checks are separate ifs rather than else-ifs, so if two constants were equal, the last
        // matching check would decide.
        for(Tool t : tm.getTools()) {
            ToolManager.ToolProps tp = tm.getProps(t);
            // tp.action must be non-null, because its name is read before any check runs.
            String toolName = tp.action.getName();

            String nameKey = null;
            //Edit modes
            if (toolName.equals(ToolNames.NEW_MESH)) {
                nameKey = NamedActions.DRAW_MESH_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_MESH_REFINEMENT)) {
                nameKey = NamedActions.DRAW_MESH_REFINEMENT_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_WALL)) {
                nameKey = NamedActions.DRAW_WALL_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_WALL_HOLE)) {
                nameKey = NamedActions.DRAW_WALL_HOLE_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_BLOCK)) {
                nameKey = NamedActions.DRAW_BLOCK_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_BLOCK_HOLE)) {
                nameKey = NamedActions.DRAW_BLOCK_HOLE_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_SLAB)) {
                nameKey = NamedActions.DRAW_SLAB_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_SLAB_HOLE)) {
                nameKey = NamedActions.DRAW_SLAB_HOLE_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_ROOM)) {
                nameKey = NamedActions.DRAW_ROOM_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_ZONE)) {
                nameKey = NamedActions.DRAW_ZONE_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_VENT)) {
                nameKey = NamedActions.DRAW_VENT_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_PARTICLE_CLOUD)) {
                nameKey = NamedActions.DRAW_PARTICLE_CLOUD_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_PARTICLE_LOCATION)) {
                nameKey = NamedActions.DRAW_PARTICLE_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_PLANAR_SLICE)) {
                nameKey = NamedActions.DRAW_SLICE_2D_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_3D_SLICE)) {
                nameKey = NamedActions.DRAW_SLICE_3D_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_INIT)) {
                nameKey = NamedActions.DRAW_INIT_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_DEVICE)) {
                nameKey = NamedActions.DRAW_DEVICE_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_HVAC_DUCT)) {
                nameKey = NamedActions.DRAW_DUCT_TOOL;
            }
            if (toolName.equals(ToolNames.NEW_HVAC_NODE)) {
                nameKey = NamedActions.DRAW_NODE_TOOL;
            }


            //Measure mode
            if (toolName.equals(ToolNames.MEASURE)) {
                nameKey = NamedActions.MEASURE_TOOL;
            }

            //Surface mode
            if (toolName.equals(ToolNames.SURFACE_PAINTER)) {
            }
            // Neither surface painter nor picker sets nameKey. Like any tool whose name matches
            // none of these checks, they get no id and no shortcut.
            if (toolName.equals(ToolNames.SURFACE_PICKER)) {
            }

            //Manipulation mode
            if (toolName.equals(ToolNames.MOVE)) {
                nameKey = NamedActions.MOVE_MANIP_TOOL;
            }
            if (toolName.equals(ToolNames.ROTATE)) {
                nameKey = NamedActions.ROTATE_MANIP_TOOL;
            }
            if (toolName.equals(ToolNames.MIRROR)) {
                nameKey = NamedActions.MIRROR_MANIP_TOOL;
            }
            // Only a ManipulationTool named SELECT is mapped. Its threeDim flag picks the variant:
            // threeDim true gives SELECT_TOOL_3D ("selectionTool3d"), false gives SELECT_TOOL_2D.
            if (toolName.equals(ToolNames.SELECT) && t instanceof ManipulationTool) {
                nameKey = (((ManipulationTool) t).threeDim) ? NamedActions.SELECT_TOOL_3D : NamedActions.SELECT_TOOL_2D;
            }

            //Navigation Mode
            if (toolName.equals(ToolNames.ROAM)) {
                nameKey = NamedActions.ROAM_TOOL;
            }
            if (toolName.equals(ToolNames.PAN)) {
                nameKey = NamedActions.PAN_TOOL;
            }
            if (toolName.equals(ToolNames.ZOOM)) {
                nameKey = NamedActions.ZOOM_TOOL;
            }
            if (toolName.equals(ToolNames.ZOOM_BOX)) {
                nameKey = NamedActions.ZOOM_BOX_TOOL;
            }
            if (toolName.equals(ToolNames.ORBIT)) {
                nameKey = NamedActions.ORBIT_TOOL;
            }

            // add to map
            if (nameKey != null) {
                // put replaces any earlier entry, so a later tool resolving to the same id would
                // overwrite both the action and the props. The two maps stay in step because they
                // are always written together here.
                idToActionMap.put(nameKey, Collections.singleton(tp.action));
                idToToolbarProps.put(nameKey, tp);
            }
        }
        }
        // Actions the application has not made (the test instance has no menus) are left out.
        idToActionMap.values().removeIf(actions -> actions.contains(null));
    }

    /**
     * Fills a default key string for each listed id. Ids not listed, such as FILL_SELECTION and
     * the SHOW_2D/3D/RECORD view ids, get no default and stay unbound unless the map given to
     * updateActionMap names them.
     */
    private void initIdToDefaultMap()
    {
        idToAcceleratorDefaultMap.put(NamedActions.UNDO, DefaultAcceleratorStrings.UNDO);
        idToAcceleratorDefaultMap.put(NamedActions.REDO, DefaultAcceleratorStrings.REDO);
        idToAcceleratorDefaultMap.put(NamedActions.UNDO_EDIT, DefaultAcceleratorStrings.UNDO_EDIT);
        idToAcceleratorDefaultMap.put(NamedActions.REDO_EDIT, DefaultAcceleratorStrings.REDO_EDIT);
        idToAcceleratorDefaultMap.put(NamedActions.DELETE, DefaultAcceleratorStrings.DELETE);
        idToAcceleratorDefaultMap.put(NamedActions.FIND, DefaultAcceleratorStrings.FIND);
        idToAcceleratorDefaultMap.put(NamedActions.CUT, DefaultAcceleratorStrings.CUT);
        idToAcceleratorDefaultMap.put(NamedActions.COPY, DefaultAcceleratorStrings.COPY);
        idToAcceleratorDefaultMap.put(NamedActions.COPY_FDS, DefaultAcceleratorStrings.COPY_FDS);//no default
        idToAcceleratorDefaultMap.put(NamedActions.PASTE, DefaultAcceleratorStrings.PASTE);
        idToAcceleratorDefaultMap.put(NamedActions.HIDE_OBJ, DefaultAcceleratorStrings.HIDE);
        idToAcceleratorDefaultMap.put(NamedActions.SHOW_OBJ, DefaultAcceleratorStrings.SHOW);
        idToAcceleratorDefaultMap.put(NamedActions.SHOW_ALL, DefaultAcceleratorStrings.SHOW_ALL);
        idToAcceleratorDefaultMap.put(NamedActions.FILTER, DefaultAcceleratorStrings.FILTER);
        idToAcceleratorDefaultMap.put(NamedActions.EDIT_TAGS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.ADD_TAGS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.REMOVE_TAGS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SHOW_TAGS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_REFERENCING, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SHOW_REFERENCING, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.APPLY_MESH_REFINEMENTS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.DISABLE_OBJECTS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.ENABLE_OBJECTS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.EDIT_SELECTED_NODE, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.RENAME, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SORT, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_ADD_GROUP, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.ADD_FLOOR_FROM_GEOM_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SET_BACKGROUND_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.OPEN_GRID_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SPLIT_MESH_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.PARTITION_MESH_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.REFINE_MESH_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_ADD_VIEW, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_ADD_SECTION_BOX, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_RESET_SECTION_BOX, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_SAVE_VIEW_CAMERA, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_SHOW_VIEW_CAMERA, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_BY_BIM_TYPE_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_BY_COLOR_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_NON_GROUP_CHILDREN, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_HVAC_NETWORK, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.ADD_HVAC_VENT_NODES, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_MOVE, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_MIRROR, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_ROTATE, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONTEXT_SCALE, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.GROUP_GEOM_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.EXPLODE_ACTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CONVERT_TO_BLOCKS, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.ENABLE_FORCE_TO_WRITE, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CHANGE_GROUP, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CREATE_SECTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.DUPLICATE_VIEW, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.CLEAR_SELECTION, DefaultAcceleratorStrings.CLEAR);
        idToAcceleratorDefaultMap.put(NamedActions.SIMPLIFY_GEOM, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SIMPLIFY_GEOM_IN_SELECTION, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.NEW_VIEW, DefaultAcceleratorStrings.NEW_VIEW);
        idToAcceleratorDefaultMap.put(NamedActions.NEW_SECTION_BOX, DefaultAcceleratorStrings.NEW_SECTION_BOX);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_SECTION_BOX, DefaultAcceleratorStrings.RESET_SECTION_BOX);
        idToAcceleratorDefaultMap.put(NamedActions.SAVE_VIEWPOINT, DefaultAcceleratorStrings.SAVE_VIEWPOINT);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_VIEWPOINT, DefaultAcceleratorStrings.SHOW_VIEWPOINT);
        idToAcceleratorDefaultMap.put(NamedActions.NEW, DefaultAcceleratorStrings.NEW);
        idToAcceleratorDefaultMap.put(NamedActions.OPEN, DefaultAcceleratorStrings.OPEN);
        idToAcceleratorDefaultMap.put(NamedActions.SAVE, DefaultAcceleratorStrings.SAVE);
        idToAcceleratorDefaultMap.put(NamedActions.SAVE_AS, DefaultAcceleratorStrings.SAVE_AS);
        idToAcceleratorDefaultMap.put(NamedActions.SCREENSHOT, DefaultAcceleratorStrings.SCREENSHOT);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_VIEW, DefaultAcceleratorStrings.RESET_VIEW);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_SELECTION, DefaultAcceleratorStrings.RESET_SELECTED);
        idToAcceleratorDefaultMap.put(NamedActions.ENABLE_SECTION_BOXES, DefaultAcceleratorStrings.ENABLE_SECTION_BOXES);
        idToAcceleratorDefaultMap.put(NamedActions.SHOW_SECTION_BOXES, DefaultAcceleratorStrings.SHOW_SECTION_BOXES);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_TOP, DefaultAcceleratorStrings.RESET_TOP);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_BOTTOM, DefaultAcceleratorStrings.RESET_BOTTOM);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_FRONT, DefaultAcceleratorStrings.RESET_FRONT);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_BACK, DefaultAcceleratorStrings.RESET_BACK);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_LEFT, DefaultAcceleratorStrings.RESET_LEFT);
        idToAcceleratorDefaultMap.put(NamedActions.RESET_TO_RIGHT, DefaultAcceleratorStrings.RESET_RIGHT);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_MESH_TOOL, DefaultAcceleratorStrings.DRAW_MESH_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_MESH_REFINEMENT_TOOL, DefaultAcceleratorStrings.DRAW_MESH_REFINEMENT_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLAB_TOOL, DefaultAcceleratorStrings.DRAW_SLAB_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLAB_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_SLAB_HOLE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_WALL_TOOL, DefaultAcceleratorStrings.DRAW_WALL_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_WALL_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_WALL_HOLE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_BLOCK_TOOL, DefaultAcceleratorStrings.DRAW_BLOCK_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_BLOCK_HOLE_TOOL, DefaultAcceleratorStrings.DRAW_BLOCK_HOLE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_ROOM_TOOL, DefaultAcceleratorStrings.DRAW_ROOM_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_ZONE_TOOL, DefaultAcceleratorStrings.DRAW_ZONE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_VENT_TOOL, DefaultAcceleratorStrings.DRAW_VENT_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_INIT_TOOL, DefaultAcceleratorStrings.DRAW_INIT_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_PARTICLE_CLOUD_TOOL, DefaultAcceleratorStrings.DRAW_PARTICLE_CLOUD_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_PARTICLE_TOOL, DefaultAcceleratorStrings.DRAW_PARTICLE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLICE_2D_TOOL, DefaultAcceleratorStrings.DRAW_SLICE_2D_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_SLICE_3D_TOOL, DefaultAcceleratorStrings.DRAW_SLICE_3D_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_DEVICE_TOOL, DefaultAcceleratorStrings.DRAW_DEVICE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_NODE_TOOL, DefaultAcceleratorStrings.DRAW_NODE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.DRAW_DUCT_TOOL, DefaultAcceleratorStrings.DRAW_DUCT_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.MEASURE_TOOL, DefaultAcceleratorStrings.MEASURE_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.MOVE_MANIP_TOOL, DefaultAcceleratorStrings.MOVE_MANIP_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.ROTATE_MANIP_TOOL, DefaultAcceleratorStrings.ROTATE_MANIP_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.MIRROR_MANIP_TOOL, DefaultAcceleratorStrings.MIRROR_MANIP_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_TOOL, DefaultAcceleratorStrings.SELECT_TOOL);
        // Both select variants get the placeholder because updateActions binds them with the
        // SELECT_TOOL keystroke, never with their own.
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_TOOL_2D, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.SELECT_TOOL_3D, DefaultAcceleratorStrings.UNDEFINED);
        idToAcceleratorDefaultMap.put(NamedActions.ORBIT_TOOL, DefaultAcceleratorStrings.ORBIT_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.ROAM_TOOL, DefaultAcceleratorStrings.ROAM_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.PAN_TOOL, DefaultAcceleratorStrings.PAN_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.ZOOM_TOOL, DefaultAcceleratorStrings.ZOOM_TOOL);
        idToAcceleratorDefaultMap.put(NamedActions.ZOOM_BOX_TOOL, DefaultAcceleratorStrings.ZOOM_BOX_TOOL);
    }

    /**
     * Rebuilds the current bindings from a caller's map, which the dialog helper and the IO helper
     * both pass in. Worked case: defaults {undo: "ctrl Z", redo: "ctrl Y"} and input {redo: ctrl
     * shift R} give undo parsed from "ctrl Z" and redo set to ctrl shift R. Input ids that have no
     * default are kept as well.
     */
    private void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
    {
        Set<String> defaultFuncNames = idToAcceleratorDefaultMap.keySet();
        Map<String, String> defaultsToAdd = new LinkedHashMap<>();
        for (String defName : defaultFuncNames) {
            // containsKey decides, not a null check. An id present in the input with a null
            // keystroke therefore overrides its default and ends up bound to null.
            if(!newKeyStrokeValues.containsKey(defName)) {
                defaultsToAdd.put(defName, idToAcceleratorDefaultMap.get(defName));
            }
        }

        // Clearing first means no binding from an earlier call survives unless this call's
        // defaults or input supply it again.
        idToKeybindMap.clear();
        for(Map.Entry<String, String> kvPair: defaultsToAdd.entrySet()) {
            // KeyStroke.getKeyStroke returns null for a string it cannot parse, so such a default
            // is stored as a null keystroke rather than raising an error.
            KeyStroke ks = KeyStroke.getKeyStroke(kvPair.getValue());
            idToKeybindMap.put(kvPair.getKey(), ks);
        }

        // Input entries go in last. Defaults were only added for ids missing from the input, so no
        // key written here collides with one written above.
        for(Map.Entry<String, KeyStroke> kvPair: newKeyStrokeValues.entrySet()) {
            idToKeybindMap.put(kvPair.getKey(), kvPair.getValue());
        }

        // Sends every binding out in one pass. An id that is in idToKeybindMap but not in
        // idToActionMap, such as SELECT_TOOL, is only read indirectly, by the select-variant
        // branch.
        updateActions();
    }

    /**
     * Walks every id that has actions and routes it by the first category it matches: perspective,
     * select variant, toolbar tool, context (plus CLEAR_SELECTION), otherwise plain menu action.
     * The order matters because the select variants are in both MANIP_ACTIONS and TOOLBAR_ACTIONS.
     */
    private void updateActions()
    {
        for(Map.Entry<String, Collection<Action>> idToActionKV : idToActionMap.entrySet()) {
            String actionStr = idToActionKV.getKey();
            //toolbars
            if(isPerspectiveAction(actionStr)) {
                // The key goes to the toolbars by name; the camera listener actions are not
                // changed. The listeners gathered in initIdToActionMap serve here only to supply
                // that name, and a null ks is passed on unchanged.
                KeyStroke ks = idToKeybindMap.get(actionStr);
                String actionName = getActionNameForID(actionStr);
                //all perspective actions on 2d and 3d toolbars have the same name
                guiUtil.keyboardShortcutUpdate(d_toolBar2d, ks, actionName);
                guiUtil.keyboardShortcutUpdate(d_toolbar3d, ks, actionName);
            }
            // treat manipulation tools specially because they all point to select action
            else if (isManipAction(actionStr)) {
                // Both variants read the SELECT_TOOL entry, so the key set for the generic select
                // tool lands on the 2d and 3d select buttons alike. The button and tool still come
                // from the variant's own props.
                KeyStroke ks = idToKeybindMap.get(NamedActions.SELECT_TOOL);
                ToolManager.ToolProps tp = idToToolbarProps.get(actionStr);
                guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());
            }
            else if(isToolbarAction(actionStr)) {
                KeyStroke ks = idToKeybindMap.get(actionStr);
                ToolManager.ToolProps tp = idToToolbarProps.get(actionStr);
                guiUtil.keyboardShortcutUpdate(tp.toolbarBtn, ks, tp.action.getTool());
            }
            // context menu
            else if(isContextAction(actionStr) || actionStr.equals(NamedActions.CLEAR_SELECTION)){
                // The keystroke reaches each action through setKeyStroke instead of
                // ACCELERATOR_KEY, and a null ks is handed over as is.
                KeyStroke ks = idToKeybindMap.get(actionStr);
                for(Action action : idToActionKV.getValue()) {
                    // With assertions off this check is skipped, and an action of another type
                    // fails at the cast below with ClassCastException.
                    assert(action instanceof ComponentSensitiveAction);
                    ComponentSensitiveAction compSensitive = (ComponentSensitiveAction) action;
                    compSensitive.setKeyStroke(ks);
                }
            }
            //all other menu items
            else{
                KeyStroke ks = idToKeybindMap.get(actionStr);

                for(Action action : idToActionKV.getValue()) {
                    // Menu items built from a Swing action follow changes to ACCELERATOR_KEY, so a
                    // null ks takes an earlier accelerator off them.
                    action.putValue(Action.ACCELERATOR_KEY, ks);
                    // Undo and Redo are on no menu item, so their keys go in the main frame's input map.
                    JFrame frame = EltaBex.getApp().getMainFrame();
                    // The id string serves as the key both for the root pane's action map entry
                    // and for the shortcut update. Without a main frame this step is skipped, and
                    // only ACCELERATOR_KEY is set.
                    if (frame != null && (actionStr.equals(NamedActions.UNDO) || actionStr.equals(NamedActions.REDO))) {
                        frame.getRootPane().getActionMap().put(actionStr, action);
                        guiUtil.keyboardShortcutUpdate(frame.getRootPane(), ks, actionStr);
                    }

                    // case TOP level reusable menu item
                    if(action instanceof guiAction) {
                        guiAction menuAction = (guiAction) action;

                        // Only a guiAction with attached menu items gets the extra per-item
                        // binding. Any other action relies on ACCELERATOR_KEY alone.
                        if (!menuAction.getAttachedMenuItems().isEmpty())
                        {
                            // Computed per action and used as the action-map key on each attached
                            // menu item, so it must be the same name getActionNameForID gives the
                            // dialog.
                            String actionName = getActionNameForID(actionStr);

                            // put any action with the same name onto the menuItem
                            idToActionKV.getValue().forEach(a ->
                                    menuAction.getAttachedMenuItems().forEach( menuItem -> {
                                        // Every action of the id is put under the same name, so
                                        // with several actions each put replaces the previous one
                                        // and the last in iteration order stays. With the usual
                                        // one-element list this runs once per menu item.
                                        menuItem.getActionMap().put(actionName, a);
                                        guiUtil.keyboardShortcutUpdate(menuItem, ks, actionName);
                                    }));
                        }
                    }
                }
            }
        }
    }

    /**
     * Static membership tests against the fixed NamedActions sets. They do not depend on which
     * actions the instance found, and an unknown or null id simply does not match.
     */
    private static boolean isToolbarAction(String action)
    {
        return NamedActions.TOOLBAR_ACTIONS.contains(action);
    }

    private static boolean isPerspectiveAction(String action)
    {
        return NamedActions.PERSPECTIVE_ACTIONS.contains(action);
    }
    private static boolean isManipAction(String action)
    {
        return NamedActions.MANIP_ACTIONS.contains(action);
    }
    private static boolean isContextAction(String action)
    {
        return NamedActions.CONTEXT_ACTIONS.contains(action);
    }

    /**
     * Returns the label the dialog shows, which is also the name used for toolbar and menu
     * shortcut updates. Checks in order: the SELECT_TOOL special case, then the override map, then
     * the single distinct NAME among the id's actions.
     */
    private String getActionNameForID(String namedActionId)
    {
        // the generic select tool is named after the select tool itself
        if(namedActionId.equals(NamedActions.SELECT_TOOL)) {
            return ToolNames.SELECT;
        }

        // An override beats the action's own NAME. For example, DUPLICATE_VIEW yields "Duplicate
        // View" whatever its action is called.
        String overrideName = idToOverrideNameMap.get(namedActionId);
        if(overrideName != null) {
            return overrideName;
        }

        // An id with no entry gives null here, for example one dropped by the null filter or a
        // tool id whose tool was not found, and the stream call then throws NullPointerException.
        Collection<Action> actions = idToActionMap.get(namedActionId);
        // Names are collected into a set, so two camera listeners of one reset id that are both
        // named X collapse to {X}, size one. Each NAME value must be a String, or the cast throws.
        Set<String> actionNames = actions.stream()
                .map(a -> (String) a.getValue(Action.NAME))
                .collect(Collectors.toSet());

        // The assert states that all actions of an id share one name. With assertions off and
        // several names, which one comes back depends on set iteration order.
        assert(actionNames.size() == 1);
        return actionNames.iterator().next();
    }


    /**
     * Takes the first action of the id, falling back to the ToolProps action, and prefers a
     * non-empty LONG_DESCRIPTION over SHORT_DESCRIPTION. Null means no action was found, or the
     * action has no short description.
     */
    private String getTooltipForActionKey(String id) {
        Action action = null;
        if(idToActionMap.get(id) != null) {
            // For an id with several actions, such as a reset-to-side id, only the first in
            // iteration order supplies the text.
            action = idToActionMap.get(id).iterator().next();
        }
        else if(idToToolbarProps.get(id) != null){
            action = idToToolbarProps.get(id).action;
        }
        if(action != null)
        {
            String longDesc = (String) action.getValue(Action.LONG_DESCRIPTION);
            if (longDesc != null && !longDesc.isEmpty()) {
                return longDesc;
            } else {
                return (String) action.getValue(Action.SHORT_DESCRIPTION);
            }
        }
        return null;
    }

    /**
     * Returns the live binding. This is null before the first updateActionMap call, for an id the
     * last merge bound to null, and for an id never seen.
     */
    private KeyStroke getKeyStrokeForID(String namedActionId)
    {
        return idToKeybindMap.get(namedActionId);
    }
    private KeyStroke getDefaultKeyStrokeForID(String namedActionId)
    {
        // An id with no default gives a null string, and KeyStroke.getKeyStroke returns null for a
        // null or unparsable string, so the result is null in both cases.
        String defKSString = idToAcceleratorDefaultMap.get(namedActionId);
        return KeyStroke.getKeyStroke(defKSString);
    }


    /**
     * Mapping between menu, toolbar, and context menu actions and the names they should show up under
     * the keyboard shortcuts menu.
     */
    static public class PyroShortcutUIHelper implements CustomKeyAcceleratorDlg.ICustomKeyUIHelper
    {
        /**
         * Every method of this helper goes through getInstance, so whichever one is called first
         * builds the singleton and must come after the app and its model view exist.
         */
        @Override
        public KeyStroke getKeyStrokeForID(String id)
        {
            return PyroActionMap.getInstance().getKeyStrokeForID(id);
        }

        @Override
        public KeyStroke getDefaultKeyStrokeForID(String id)
        {
            return PyroActionMap.getInstance().getDefaultKeyStrokeForID(id);
        }

        @Override
        public String getActionNameForID(String id)
        {
            return PyroActionMap.getInstance().getActionNameForID(id);
        }

        @Override
        public String getTooltipForID(String id) {
            return PyroActionMap.getInstance().getTooltipForActionKey(id);
        }

        /**
         * Saving replaces all current bindings. Ids absent from keystrokes fall back to their
         * defaults rather than keeping keys from an earlier save or load.
         */
        @Override
        public void saveToActionMap(Map<String, KeyStroke> keystrokes)
        {
            PyroActionMap.getInstance().updateActionMap(keystrokes);
        }

        /**
         * Return list of {tab_name, list_of_menu_items_per_tab}
         */
        @Override
        public Collection<Pair<String, Collection<String>>> getTabStrings()
        {
            // Six tabs in a fixed order, with labels passed through Intl.intl. Each item list is
            // an unmodifiable view of the matching static tab set.
            List<Pair<String, Collection<String>>> tabs = new ArrayList<>();
            tabs.add(new Pair<>(Intl.intl("File"), getFileActionList()));
            tabs.add(new Pair<>(Intl.intl("Edit"), getEditActionList()));
            tabs.add(new Pair<>(Intl.intl("View"), getViewActionList()));
            tabs.add(new Pair<>(Intl.intl("Selection"), getSelectionActionList()));
            tabs.add(new Pair<>(Intl.intl("Context"), getContextActionList()));
            tabs.add(new Pair<>(Intl.intl("Tool"), getToolActionList()));
            return tabs;
        }
    }

    /**
     * Provides the mapping between PyroActionMap and KeyboardAcceleratorIO
     */
    static public class PyroShortcutIOHelper implements KeyboardAcceleratorIO.IKeyboardAcceleratorHelper
    {
        /**
         * Application instance that supplies the app-data folder, set once by the constructor.
         */
        private final EltaBex d_pyroApp;
        public PyroShortcutIOHelper(EltaBex pyro)
        {
            d_pyroApp = pyro;
        }
        @Override
        public String getDefaultFileLocation()
        {
            // The default path is the app-data folder joined with the fixed file name
            // keybindings.json.
            return new File(d_pyroApp.getAppDataDir(), "keybindings.json").getPath();
        }

        @Override
        public void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues)
        {
            // Same entry point as saveToActionMap in the UI helper, so loaded bindings and
            // dialog-edited bindings go through one merge with the defaults.
            PyroActionMap.getInstance().updateActionMap(newKeyStrokeValues);
        }

        @Override
        public Collection<String> getSortedActionList()
        {
            // LinkedHashSet keeps the tab order, File first and Tool last. An id listed on two
            // tabs keeps only its first position.
            Set<String> sorted = new LinkedHashSet<>();
            sorted.addAll(getFileActionList());
            sorted.addAll(getEditActionList());
            sorted.addAll(getViewActionList());
            sorted.addAll(getSelectionActionList());
            sorted.addAll(getContextActionList());
            sorted.addAll(getToolActionList());
            return sorted;
        }

        @Override
        public KeyStroke getKeyStrokeForActionKey(String key)
        {
            // Reads the live binding from the singleton. The result is null if the id is unbound
            // or if updateActionMap has not yet run.
            return PyroActionMap.getInstance().getKeyStrokeForID(key);
        }
    }

    /**
     * Each getter wraps the shared static set in an unmodifiable view, so callers cannot add or
     * remove ids. The view reads the set itself rather than a snapshot of it.
     */
    public static Set<String> getFileActionList()
    {
        return Collections.unmodifiableSet(s_fileActionList);
    }

    public static Set<String> getEditActionList()
    {
        return Collections.unmodifiableSet(s_editActionList);
    }

    public static Set<String> getViewActionList()
    {
        return Collections.unmodifiableSet(s_viewActionList);
    }

    public static Set<String> getSelectionActionList()
    {
        return Collections.unmodifiableSet(s_selectionActionList);
    }

    public static Set<String> getContextActionList()
    {
        return Collections.unmodifiableSet(s_contextActionList);
    }

    public static Set<String> getToolActionList()
    {
        return Collections.unmodifiableSet(s_toolActionList);
    }
}
