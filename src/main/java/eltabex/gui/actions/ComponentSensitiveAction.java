package eltabex.gui.actions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import eltabex.PyroMod;

import thunderheadeng.gui.guiAction;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

/**
 * An action for the selection (context menus and their shortcuts). Its enabled state follows the
 * model: every model event batch reaches {@link #updateEnabled(PyroMod, Events, boolean)}. Its
 * keystroke is bound on each UI component registered with {@link #registerUIComponent}, so the
 * shortcut works while that component's window is focused.
 */
public abstract class ComponentSensitiveAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    /** Every action made so far; model events are forwarded to each. */
    private static final List<WeakReference<ComponentSensitiveAction>> s_all = new ArrayList<>();

    /**
     * Each component keeps its binding in its own InputMap. This list lets setKeyStroke rebind the
     * shortcut on every one of them.
     */
    private final transient List<JComponent> d_components = new ArrayList<>();
    private KeyStroke d_keyStroke;

    protected ComponentSensitiveAction(String name) {
        super(name);
        // Registering in the constructor means every subclass gets model events with no further
        // setup. The weak reference lets a discarded action be garbage collected.
        register(this);
    }

    protected ComponentSensitiveAction(String name, Icon icon) {
        super(name, icon);
        register(this);
    }

    private static synchronized void register(ComponentSensitiveAction a) {
        s_all.add(new WeakReference<>(a));
    }

    /** The live actions, pruning collected ones. */
    static synchronized List<ComponentSensitiveAction> all() {
        List<ComponentSensitiveAction> out = new ArrayList<>();
        // Drops entries whose action has been collected. Synchronized with register, so the list
        // does not change during the scan.
        s_all.removeIf(r -> r.get() == null);
        for (WeakReference<ComponentSensitiveAction> r : s_all)
            out.add(r.get());
        return out;
    }

    /** Forwards a model event batch to every action. */
    static void fireModelEvents(PyroMod mod, Events events) {
        // Worked out once per batch, not once per action.
        boolean selChanged = isSelectionChanged(events);
        // Loops over the fresh list from all(), so an action created during these updates does not
        // disturb the iteration.
        for (ComponentSensitiveAction a : all()) {
            try {
                a.updateEnabled(mod, events, selChanged);
            }
            catch (RuntimeException ex) {
                // One action's state must not stop the others from updating.
                ex.printStackTrace();
            }
        }
    }

    @SuppressWarnings("rawtypes")
    static boolean isSelectionChanged(Events events) {
        // A missing batch counts as a selection change, so every action recomputes its state.
        if (events == null)
            return true;
        for (EventChannel ch : events.getChannels())
            if (ch.containsChange(PyroMod.EVT_SEL))
                return true;
        return false;
    }

    /** Called for each model event batch; by default the state is recomputed on selection changes. */
    public void updateEnabled(PyroMod mod, Events events, boolean selChanged) {
        if (selChanged)
            updateEnabled();
    }

    /** Recomputes the enabled state; subclasses decide from the current selection. */
    @Override
    public void updateEnabled() {
        super.updateEnabled();
    }

    /** Binds this action's keystroke on the component (now and whenever the keystroke changes). */
    public void registerUIComponent(JComponent comp) {
        // A null component is ignored, and registering the same one twice does nothing.
        if (comp == null || d_components.contains(comp))
            return;
        d_components.add(comp);
        // The InputMap maps the keystroke to this action as a key. This ActionMap entry resolves
        // that key back to the action.
        comp.getActionMap().put(this, this);
        bind(comp, null, d_keyStroke);
    }

    public KeyStroke getKeyStroke() {
        return d_keyStroke;
    }

    /** Sets the shortcut: shown as the accelerator in menus and bound on every registered component. */
    public void setKeyStroke(KeyStroke ks) {
        KeyStroke old = d_keyStroke;
        // A null keystroke clears both the menu accelerator and the bindings on every component.
        d_keyStroke = ks;
        putValue(Action.ACCELERATOR_KEY, ks);
        for (JComponent c : d_components)
            bind(c, old, ks);
    }

    private void bind(JComponent comp, KeyStroke old, KeyStroke ks) {
        // WHEN_IN_FOCUSED_WINDOW fires the shortcut while any component in comp's window has
        // focus, not only comp itself.
        InputMap im = comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The old keystroke is removed only if it still maps to this action. A binding that
        // another action has since taken is left in place.
        if (old != null && im.get(old) == this)
            im.remove(old);
        if (ks != null)
            im.put(ks, this);
    }
}
