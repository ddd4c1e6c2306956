/*
 * Holds the display names of the model view's tools as string constants, grouped as drawing,
 * measure and surfaces, manipulation and navigation. Each value is computed once by Intl.intl when
 * the class is initialized and stays fixed afterwards.
 */
package eltabex.mv.tools;

import eltabex.Intl;

/** The names of the model view's tools; each is also the name of the tool's action. */
public final class ToolNames {
    /**
     * A private constructor keeps the class from being instantiated; only the static fields are
     * used.
     */
    private ToolNames() {
    }

    // drawing
    public static final String NEW_MESH = Intl.intl("New Mesh");
    /**
     * Each constant below is computed through Intl.intl like the others, so its value is the
     * translated text and not the English literal.
     */
    public static final String NEW_MESH_REFINEMENT = Intl.intl("New Mesh Refinement");
    public static final String SPLIT_MESH = Intl.intl("Split Mesh");
    public static final String NEW_SLAB = Intl.intl("New Slab Obstruction");
    public static final String NEW_SLAB_HOLE = Intl.intl("New Slab Hole");
    public static final String NEW_WALL = Intl.intl("New Wall Obstruction");
    public static final String NEW_WALL_HOLE = Intl.intl("New Wall Hole");
    public static final String NEW_BLOCK = Intl.intl("New Block Obstruction");
    public static final String NEW_BLOCK_HOLE = Intl.intl("New Block Hole");
    public static final String NEW_ROOM = Intl.intl("New Room");
    public static final String NEW_ZONE = Intl.intl("New Zone");
    public static final String NEW_VENT = Intl.intl("New Vent");
    public static final String NEW_INIT = Intl.intl("New Initial Region");
    public static final String NEW_PARTICLE_CLOUD = Intl.intl("New Particle Cloud");
    public static final String NEW_PARTICLE_LOCATION = Intl.intl("New Particle");
    public static final String NEW_PLANAR_SLICE = Intl.intl("New 2D Slice");
    public static final String NEW_3D_SLICE = Intl.intl("New 3D Slice");
    public static final String NEW_DEVICE = Intl.intl("New Device");
    public static final String NEW_HVAC_NODE = Intl.intl("New HVAC Node");
    public static final String NEW_HVAC_DUCT = Intl.intl("New HVAC Duct");

    // measure and surfaces
    public static final String MEASURE = Intl.intl("Measure");
    /**
     * The text is the same as the undo title SurfaceTool gives a paint edit, so the tool and its
     * undo step read alike.
     */
    public static final String SURFACE_PAINTER = Intl.intl("Paint Surface");
    /**
     * The picker and the painter are both SurfaceTool instances; the constructor's pick flag tells
     * them apart, not this name.
     */
    public static final String SURFACE_PICKER = Intl.intl("Pick Surface");

    // manipulation
    public static final String MOVE = Intl.intl("Move Objects");
    public static final String ROTATE = Intl.intl("Rotate Objects");
    public static final String MIRROR = Intl.intl("Mirror Objects");
    public static final String SELECT = Intl.intl("Select Objects");

    // navigation
    public static final String ORBIT = Intl.intl("Orbit");
    public static final String ROAM = Intl.intl("Roam");
    public static final String PAN = Intl.intl("Pan");
    public static final String ZOOM = Intl.intl("Zoom");
    /**
     * Zoom Box is a navigation tool of its own, separate from Zoom.
     */
    public static final String ZOOM_BOX = Intl.intl("Zoom Box");
}
