package eltabex.domain.view;

import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

/** A group of views. */
public class ViewList extends Composite<View> {
    static final long serialVersionUID = 1L;

    public ViewList(String name) {
        super(name, View.class);
    }

    @Override
    public ViewList newGroup(String name) {
        return new ViewList(name);
    }

    /** @return the views and groups directly in this group. */
    public List<IPyroObject> getChildren() {
        return getMembers();
    }
}
