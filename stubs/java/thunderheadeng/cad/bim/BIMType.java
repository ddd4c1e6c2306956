// Stand-in for the outside library thunderheadeng.cad (not served by any registry): a plain
// stand-in written from its callers in EltaBex. It only names building-element categories; it does
// not read BIM/IFC files or classify geometry.
package thunderheadeng.cad.bim;

/** The building-element category of imported geometry; UNKNOWN when none was given. */
public enum BIMType
{
    UNKNOWN,
    WALL,
    SLAB,
    ROOF,
    CEILING,
    COLUMN,
    BEAM,
    DOOR,
    WINDOW,
    STAIR,
    RAILING,
    FURNITURE,
    SPACE,
    OTHER
}
