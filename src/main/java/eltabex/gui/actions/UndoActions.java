/*
 * Every lookup of the model goes through mod(), so the actions keep working after the application
 * switches models. The four shared StackActions register as observers of the model's events and
 * refresh their enabled state and tooltip on each event. The submenus and drop-down popups are
 * rebuilt by fill each time they open. Choosing an entry calls perform, which undoes or redoes
 * through that entry as one task.
 */
package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Undo and redo: the Edit menu and shortcut actions, the "recent" submenus that undo or redo
 * several steps at once, and the toolbar buttons with a history drop-down. Each follows the
 * model's undo stack, so its name and enabled state show what would be undone or redone.
 */
public final class UndoActions
{
    private UndoActions() {
    }

    private static PyroMod mod() {
        EltaBex app = EltaBex.getApp();
        return app == null ? null : app.getMediator();
    }

    /**
     * Null when there is no application or no model.
     */
    private static Undo undo() {
        PyroMod m = mod();
        return m == null ? null : m.undoStack();
    }

    /** An action whose name and state follow the undo stack. */
    private static final class StackAction extends guiAction implements IEventObserver {
        private static final long serialVersionUID = 1L;
        /**
         * True for an undo action, false for a redo action; chooses the stack and the label.
         */
        private final boolean d_undo;
        /**
         * Major actions call undoMajor or redoMajor, and they never get an entry tooltip.
         */
        private final boolean d_major;
        /**
         * The model this action last registered with, so calling hook again on the same model does
         * not add a second observer.
         */
        private transient PyroMod d_hooked;

        StackAction(boolean undo, boolean major) {
            super(label(undo, major, null));
            d_undo = undo;
            d_major = major;
            setEnabled(false);
        }

        /**
         * For example, undo, not major, with entry "Move" gives "&Undo Move"; a null or empty
         * entry gives the base label alone.
         */
        private static String label(boolean undo, boolean major, String entry) {
            String base = undo ? (major ? Intl.intl("Undo Edit") : Intl.intl("&Undo")) : (major ? Intl.intl("Redo Edit") : Intl.intl("&Redo"));
            return entry == null || entry.isEmpty() ? base : base + " " + entry;
        }

        /** Starts following the current model's undo stack (again, after the model changed). */
        void hook() {
            PyroMod m = mod();
            // Registers only with a model it has not hooked yet, but refreshes in every case.
            if (m != null && m != d_hooked) {
                d_hooked = m;
                m.getEvents().addObserver(this);
            }
            refresh();
        }

        @Override
        public void update(Events events) {
            refresh();
        }

        /**
         * Enabled exactly when the chosen stack exists and is not empty. A non-major action also
         * gets a tooltip such as "Undo Move", with the mnemonic "&" removed, and the tooltip is
         * cleared when nothing is left.
         */
        private void refresh() {
            Undo u = undo();
            UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoStack stack = u == null ? null
                    : (d_undo ? u.getUndoStack() : u.getRedoStack());
            boolean can = stack != null && !stack.isEmpty();
            setEnabled(can);
            if (!d_major)
                putValue(SHORT_DESCRIPTION, can ? label(d_undo, false, stack.peek().map(UndoFramework.Entry::getName).orElse(null)).replace("&", "") : null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Hooks first, so an action used before the deferred hookAll ran, or after a model
            // change, still follows the current stack. The enabled check below then relies on the
            // state refresh just set.
            hook();
            Undo u = undo();
            if (u == null || !isEnabled())
                return;
            if (d_undo) {
                if (d_major)
                    u.undoMajor();
                else
                    u.undo();
            }
            else if (d_major)
                u.redoMajor();
            else
                u.redo();
        }
    }

    public static final Action UNDO_ACTION = new StackAction(true, false);
    public static final Action REDO_ACTION = new StackAction(false, false);
    public static final Action UNDO_MAJOR_ACTION = new StackAction(true, true);
    public static final Action REDO_MAJOR_ACTION = new StackAction(false, true);

    static {
        // Hooks on the Swing event thread once the class is loaded, rather than during class
        // initialisation.
        SwingUtilities.invokeLater(UndoActions::hookAll);
    }

    private static void hookAll() {
        for (Action a : new Action[] { UNDO_ACTION, REDO_ACTION, UNDO_MAJOR_ACTION, REDO_MAJOR_ACTION })
            ((StackAction) a).hook();
    }

    /** Undoes (or redoes) the first count entries of the history. */
    private static void perform(PyroMod m, boolean undo, int count) {
        // Count is 1-based from the most recent entry. For example, count 3 undoes through
        // entries.get(2), which covers the three newest steps.
        Undo u = m.undoStack();
        List<UndoFramework.Entry> entries = (undo ? u.getUndoStack() : u.getRedoStack()).getEntries();
        // A count from a stale menu that no longer fits the history is ignored.
        if (count <= 0 || count > entries.size())
            return;
        UndoFramework.Entry last = entries.get(count - 1);
        Task t = () -> {
            if (undo)
                u.performUndoThrough(last);
            else
                u.performRedoThrough(last);
        };
        m.getTaskManager().exec(t, undo ? Intl.intl("Undo") : Intl.intl("Redo"), 0);
    }

    /** Fills a menu with the history entries, most recent first; item i undoes (redoes) i+1 steps. */
    private static void fill(JMenu menu, JPopupMenu popup, PyroMod m, boolean undo) {
        Undo u = m.undoStack();
        List<UndoFramework.Entry> entries = (undo ? u.getUndoStack() : u.getRedoStack()).getEntries();
        // Lists at most 20 entries. Item i performs i+1 steps.
        int max = Math.min(entries.size(), 20);
        for (int i = 0; i < max; i++) {
            final int count = i + 1;
            String name = entries.get(i).getName();
            JMenuItem item = new JMenuItem(name == null || name.isEmpty() ? Intl.intl("(unnamed)") : name);
            item.addActionListener(e -> perform(m, undo, count));
            // Exactly one of menu and popup is expected; when menu is null, the popup receives the
            // items.
            if (menu != null)
                menu.add(item);
            else
                popup.add(item);
        }
        // An empty history shows one disabled "(empty)" item, so the menu never opens blank.
        if (max == 0) {
            JMenuItem none = new JMenuItem(Intl.intl("(empty)"));
            none.setEnabled(false);
            if (menu != null)
                menu.add(none);
            else
                popup.add(none);
        }
    }

    /** Edit > Recent Undos: a submenu listing the undo history. */
    public static class RecentUndosAction {
        private final JMenu d_menu;

        public RecentUndosAction(PyroMod mod) {
            this(mod, true, Intl.intl("Recent Undos"));
        }

        RecentUndosAction(PyroMod mod, boolean undo, String title) {
            d_menu = new JMenu(title);
            d_menu.addMenuListener(new javax.swing.event.MenuListener() {
                @Override
                public void menuSelected(javax.swing.event.MenuEvent e) {
                    // Rebuilt each time the menu opens, so it shows the history as it is now.
                    d_menu.removeAll();
                    // Prefers the application's current model and falls back to the model given at
                    // construction when the application has none.
                    PyroMod m = mod() != null ? mod() : mod;
                    fill(d_menu, null, m, undo);
                }

                @Override
                public void menuDeselected(javax.swing.event.MenuEvent e) {
                }

                @Override
                public void menuCanceled(javax.swing.event.MenuEvent e) {
                }
            });
        }

        public JMenu getMenu() {
            return d_menu;
        }
    }

    /** Edit > Recent Redos: a submenu listing the redo history. */
    public static class RecentRedosAction extends RecentUndosAction {
        public RecentRedosAction(PyroMod mod) {
            super(mod, false, Intl.intl("Recent Redos"));
        }
    }

    /** A toolbar button for undo (or redo) with an arrow that drops down the history. */
    public static class UndoDropdownButton extends JPanel {
        private static final long serialVersionUID = 1L;

        public UndoDropdownButton(PyroMod mod) {
            this(mod, true);
        }

        UndoDropdownButton(PyroMod mod, boolean undo) {
            super(new BorderLayout(0, 0));
            setOpaque(false);
            // Hooks at once, so the button starts with the right enabled state.
            Action a = undo ? UNDO_ACTION : REDO_ACTION;
            ((StackAction) a).hook();
            JButton main = new JButton(a);
            Icon icon = Actions.createIcon(undo ? "eltabex/icons/undo16.gif" : "eltabex/icons/redo16.gif");
            if (icon != null) {
                main.setIcon(icon);
                // With an icon the button hides the action's name; without one, the name remains
                // as its text.
                main.setHideActionText(true);
            }
            main.setFocusable(false);
            BasicArrowButton arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
            arrow.setFocusable(false);
            arrow.setBorder(BorderFactory.createEmptyBorder());
            arrow.addActionListener(e -> {
                JPopupMenu popup = new JPopupMenu();
                PyroMod m = mod() != null ? mod() : mod;
                fill(null, popup, m, undo);
                // Opens the freshly filled history just below the whole panel.
                popup.show(this, 0, getHeight());
            });
            // The arrow mirrors the action's enabled state. It is synced once below, because the
            // listener only sees later changes.
            a.addPropertyChangeListener(evt -> {
                if ("enabled".equals(evt.getPropertyName()))
                    arrow.setEnabled(a.isEnabled());
            });
            arrow.setEnabled(a.isEnabled());
            add(main, BorderLayout.CENTER);
            add(arrow, BorderLayout.EAST);
            // The maximum size is capped at the preferred size, so a toolbar layout does not
            // stretch the button.
            setMaximumSize(getPreferredSize());
        }
    }

    /** The redo counterpart of {@link UndoDropdownButton}. */
    public static class RedoDropdownButton extends UndoDropdownButton {
        private static final long serialVersionUID = 1L;

        public RedoDropdownButton(PyroMod mod) {
            super(mod, false);
        }
    }
}
