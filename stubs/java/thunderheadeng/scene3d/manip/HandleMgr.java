// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Holds the drag handles of the single selected editable object and runs a drag through them:
// beginModify, modify, endModify. Listeners hear when a drag starts and ends. The stand-in view
// draws no handles; their group is handed to the handle display manager.
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;

public class HandleMgr implements IEventObserver {
    /** The display type under which handle displays are filtered. */
    public static final Class<HandleGroup> FILTER_TYPE = HandleGroup.class;

    /** What the manager needs from the program. */
    public interface IAppHook {
        void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr);
        void addSearch(IDisplayableGeomSrc val);
        void removeSearch(IDisplayableGeomSrc val);
        <T> boolean isSelectionEvent(IEventRecord<T> pevts);
        boolean isResetEvent(Events events);
        <T> Set<T> getSelected(Class<T> type);
    }

    private final IDisplayMgr<HandleGroup> d_handleDispMgr;
    private final IAppHook d_hook;
    private final List<IHandleListener> d_listeners = new CopyOnWriteArrayList<>();
    private HandleGroup d_current;
    private IHandle d_dragHandle;
    private Object d_lastMod;

    public HandleMgr(Events events, IPropertySet prefs, IDisplayMgr<?> dispMgr,
            IDisplayMgr<HandleGroup> handleDispMgr, IAppHook hook) {
        d_handleDispMgr = handleDispMgr;
        d_hook = hook;
        events.addObserver(this);
    }

    public void addListener(IHandleListener l) { d_listeners.add(l); }
    public void removeListener(IHandleListener l) { d_listeners.remove(l); }

    @Override
    public void update(Events events) {
        if (d_hook.isResetEvent(events) || d_hook.isSelectionEvent(events.getEvents(Object.class)))
            refresh();
        d_hook.updateVisibilityIfNeeded(events, d_handleDispMgr);
    }

    /** Rebuilds the handles: one group for the selected object, when exactly one editable object is selected. */
    public void refresh() {
        if (d_current != null) {
            d_handleDispMgr.remove(d_current);
            d_current = null;
        }
        Set<IMutableGeomSrc> sel = d_hook.getSelected(IMutableGeomSrc.class);
        if (sel.size() != 1) return;
        IMutableGeomSrc src = sel.iterator().next();
        IGeomNode node = src.getGeom();
        if (node == null || !(node.getLocalGeom() instanceof IManipulatable m)) return;
        List<IHandle> handles = new ArrayList<>();
        m.generateManipHandles(handles::add);
        d_current = new HandleGroup(src, handles);
        d_handleDispMgr.add(d_current);
    }

    public Collection<IHandle> getCurrentHandles() {
        return d_current == null ? List.of() : d_current.getHandles();
    }

    public IMutableGeomSrc getCurrentSourceObj() {
        return d_current == null ? null : d_current.getSource();
    }

    public boolean isModifying() {
        return d_dragHandle != null;
    }

    public void beginModify(IHandle handle, Point3d handleLoc) {
        d_dragHandle = handle;
        d_lastMod = null;
        handle.begin(handleLoc, handle.getConstraint(handleLoc));
        fire(new HandleEvent(this, HandleEvent.Type.MOD_STARTED, false, null));
    }

    public void modify(IsectInfo info, Point3d newLoc) throws ManipException {
        if (d_dragHandle != null)
            d_lastMod = d_dragHandle.modify(info, newLoc);
    }

    /** Ends the drag; when committed, listeners get the geometry the handle produced. */
    public void endModify(boolean commit) {
        if (d_dragHandle == null) return;
        Object result = d_dragHandle.end();
        if (result == null) result = d_lastMod;
        d_dragHandle = null;
        d_lastMod = null;
        IGeomNode node = result instanceof IGeomNode n ? n : result instanceof IGeom g ? GeomNodeUtil.newNode(g) : null;
        fire(new HandleEvent(this, HandleEvent.Type.MOD_ENDED, commit && node != null, node));
    }

    private void fire(HandleEvent evt) {
        for (IHandleListener l : d_listeners)
            l.handleChanged(evt);
    }
}
