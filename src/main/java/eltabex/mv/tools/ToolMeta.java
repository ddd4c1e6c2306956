package eltabex.mv.tools;

/** What a drawing tool makes; kept as the tool's meta object in the tool manager. */
public class ToolMeta {
    /** The kind of object the tool's geometry becomes, or null if it makes none. */
    public final DrawProps.ObjType objCreateType;

    /**
     * Takes null for a tool that makes nothing.
     */
    public ToolMeta(DrawProps.ObjType objCreateType) {
        this.objCreateType = objCreateType;
    }
}
