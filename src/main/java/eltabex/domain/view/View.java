package eltabex.domain.view;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;

/**
 * A named view of the model: its saved viewpoint (camera), navigation tool and section box, held
 * as properties. Properties that are model objects (viewpoint, section box) are the view's
 * children. Setting a property raises a change event keyed by the property.
 */
public class View extends NamedPyroObject implements IPropertySet {
    static final long serialVersionUID = 1L;

    /** The navigation tools a view can be saved with. */
    public enum NavTool {
        ORBIT, ROAM, PAN, ZOOM, ZOOM_BOX
    }

    /** A view property, identified by its key. */
    public record ViewProp<T>(String key, T def) implements IPropertySet.Prop<T>, Serializable {
        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public T getDefault() {
            return def;
        }
    }

    public static final ViewProp<Viewpoint> PROP_CAMERA = new ViewProp<>("camera", null);
    public static final ViewProp<NavTool> PROP_NAV_TOOL = new ViewProp<>("navTool", NavTool.ORBIT);
    public static final ViewProp<SectionBox> PROP_SECTION_BOX = new ViewProp<>("sectionBox", null);

    private Map<Object, Object> d_props = new LinkedHashMap<>();

    public View(String name) {
        super(name);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (IPyroObject m : getMembers())
            m.setDomain(null, this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        Object key = prop.getKey();
        return d_props.containsKey(key) ? (T) d_props.get(key) : prop.getDefault();
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
        Object key = prop.getKey();
        if (d_props.containsKey(key) && d_props.get(key) == value)
            return;
        pauseUpdates();
        Object old = d_props.put(key, value);
        detach(old);
        attach(value);
        changedEvt(changes(prop, old, value));
        resumeUpdates();
    }

    @Override
    public boolean isDefined(Prop<?> prop) {
        return d_props.containsKey(prop.getKey());
    }

    @Override
    public void remove(Prop<?> prop) {
        Object key = prop.getKey();
        if (!d_props.containsKey(key))
            return;
        pauseUpdates();
        Object old = d_props.remove(key);
        detach(old);
        changedEvt(changes(prop, old, null));
        resumeUpdates();
    }

    /** @return the change keys: the property, and the child events when a child object left or joined. */
    private static Object[] changes(Prop<?> prop, Object old, Object value) {
        List<Object> keys = new ArrayList<>(3);
        keys.add(prop);
        if (old instanceof IPyroObject)
            keys.add(PyroMod.EVT_CHILDREN_REMOVED);
        if (value instanceof IPyroObject)
            keys.add(PyroMod.EVT_CHILDREN_ADDED);
        return keys.toArray();
    }

    private void attach(Object value) {
        if (value instanceof IPyroObject obj) {
            PyroMod domain = getDomain();
            obj.setDomain(domain, this);
            if (domain != null)
                domain.getEvents().added(obj);
        }
    }

    private void detach(Object value) {
        if (value instanceof IPyroObject obj) {
            PyroMod domain = getDomain();
            if (domain != null)
                domain.getEvents().removed(obj);
            obj.setDomain(null, null);
        }
    }

    /** @return the properties that are model objects: the viewpoint and the section box. */
    @Override
    public List<IPyroObject> getMembers() {
        List<IPyroObject> members = new ArrayList<>(2);
        for (Object v : d_props.values())
            if (v instanceof IPyroObject obj)
                members.add(obj);
        return members;
    }

    /** @return the mode of the saved viewpoint, if there is one. */
    public Optional<ViewMode> getViewMode() {
        return Optional.ofNullable(get(PROP_CAMERA)).map(Viewpoint::getViewMode);
    }

    /** @return whether the events change which camera the active view shows. */
    public static boolean isCamChanged(PyroMod domain, Events events) {
        if (events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW))
            return true;
        View active = domain.getViews().getActiveView();
        return active != null && events.isChanged(active, PROP_CAMERA, PROP_NAV_TOOL);
    }

    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent) {
        super.addToDomain(domain, parent);
        for (IPyroObject m : getMembers())
            m.setDomain(domain, this);
    }

    @Override
    protected void removeFromDomain(PyroMod domain) {
        for (IPyroObject m : getMembers())
            m.setDomain(null, this);
        super.removeFromDomain(domain);
    }

    /** @return a detached copy; the viewpoint and section box are copied too. */
    @Override
    public View clone() {
        View copy = (View) super.clone();
        copy.d_props = new LinkedHashMap<>();
        for (Map.Entry<Object, Object> e : d_props.entrySet()) {
            Object v = e.getValue();
            if (v instanceof IPyroObject obj) {
                IPyroObject c = (IPyroObject) obj.clone();
                c.setDomain(null, copy);
                v = c;
            }
            copy.d_props.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && ((View) obj).d_props.equals(d_props);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
