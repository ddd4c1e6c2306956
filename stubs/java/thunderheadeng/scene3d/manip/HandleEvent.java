// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A handle drag starting or ending; an ended drag says whether it was committed and gives the new geometry.
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.objs.node.IGeomNode;

public class HandleEvent {
    public enum Type { MOD_STARTED, MOD_ENDED }

    private final HandleMgr d_source;
    private final Type d_type;
    private final boolean d_committed;
    private final IGeomNode d_newNode;

    public HandleEvent(HandleMgr source, Type type, boolean committed, IGeomNode newNode) {
        d_source = source;
        d_type = type;
        d_committed = committed;
        d_newNode = newNode;
    }

    public HandleMgr getSource() { return d_source; }
    public Type getType() { return d_type; }
    public boolean isCommitted() { return d_committed; }
    public IGeomNode getNewNode() { return d_newNode; }
}
