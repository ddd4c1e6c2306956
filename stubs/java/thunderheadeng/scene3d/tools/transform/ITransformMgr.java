// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Runs a move/rotate/mirror of the selection for the transform tools.
package thunderheadeng.scene3d.tools.transform;

import java.util.function.IntFunction;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;

public interface ITransformMgr {
    boolean isTransforming();
    boolean isTransforming(Object obj);
    Object getProxySource(Object obj);
    boolean isTransformValid();
    IDOF getDOF();
    void setCopyMode(boolean copyMode);
    boolean getCopyMode();
    void modify(IntFunction<ITransform> gen);
    void cancel();
    void inputChanged();
    void commit(Runnable postOp);
}
