package eltabex.domain.view;

import java.util.List;

import eltabex.Intl;

/**
 * The model's views, with the active one: the view whose section box is applied and whose
 * viewpoint is saved and restored. There is always an active view while the list holds one.
 */
public class ViewMgr extends ViewList {
    static final long serialVersionUID = 1L;

    public static final Object EVT_ACTIVE_VIEW = new Object();

    private View d_active;

    public ViewMgr() {
        super(Intl.intl("Views"));
        View def = new View(Intl.intl("Default View"));
        add(def);
        d_active = def;
    }

    /** @return the active view; the first view if the active one was removed (null if there is none). */
    public View getActiveView() {
        if (d_active != null && containsDeep(d_active))
            return d_active;
        List<View> views = flatten(View.class);
        return views.isEmpty() ? null : views.get(0);
    }

    public void setActiveView(View view) {
        View old = getActiveView();
        if (view == old)
            return;
        d_active = view;
        pauseUpdates();
        if (old != null)
            old.changedEvt(EVT_ACTIVE_VIEW);
        if (view != null)
            view.changedEvt(EVT_ACTIVE_VIEW);
        changedEvt(EVT_ACTIVE_VIEW);
        resumeUpdates();
    }
}
