package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.actions.Undo;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.framework.UndoFramework;

/**
 * A dialog that lists the objects of one manager (a group of the model), edits the selected one
 * with an editor panel and offers actions (new, rename, delete...) as buttons beside the list.
 * Edits are committed when the selection moves, on Apply and on Close. An optional pane shows the
 * FDS text of the edited object.
 */
@SuppressWarnings("deprecation")
public class ManagerDlg<T, MgrT> extends guiDialog implements ListSelectionListener, Observer
{
    private static final long serialVersionUID = 1L;

    private final boolean d_showPreview;
    private final ItemList d_list = new ItemList();
    private final JPanel d_actionPnl = new JPanel(new GridLayout(0, 1, 0, 4));
    private final JPanel d_editorHolder = new JPanel(new BorderLayout());
    private FDSRecordPreviewPanel d_previewPnl;
    /**
     * Empty means no filter: every record is shown.
     */
    private Set<String> d_previewTypes = Collections.emptySet();

    private MgrT d_mgr;
    private IEditor<T> d_editor;
    private T d_current;
    /** List index of the object in the editor, or -1. */
    protected int d_edix = -1;
    private Consumer<T> d_selectionHandler;
    private boolean d_minSizeEnabled;
    /**
     * While true, valueChanged neither commits nor loads; set during list changes made in code.
     */
    private boolean d_initializing;

    public ManagerDlg(Window owner, String title, boolean showPreview) {
        super(owner, title, APPLY | CLOSE);
        d_showPreview = showPreview;

        JPanel left = new JPanel(new BorderLayout(0, 6));
        JScrollPane sp = new JScrollPane(d_list.d_jlist);
        sp.setPreferredSize(new Dimension(180, 300));
        left.add(sp, BorderLayout.CENTER);
        left.add(d_actionPnl, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, d_editorHolder);
        split.setBorder(BorderFactory.createEmptyBorder());
        // Weight 0: extra width goes to the editor, not the list.
        split.setResizeWeight(0.0);
        getDialogPane().setLayout(new BorderLayout(0, 6));
        getDialogPane().add(split, BorderLayout.CENTER);

        d_list.d_jlist.addListSelectionListener(this);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // When enabled, a resize below the minimum is set back to it.
                if (!d_minSizeEnabled)
                    return;
                Dimension min = getMinimumSize();
                Dimension cur = getSize();
                if (cur.width < min.width || cur.height < min.height)
                    setSize(Math.max(cur.width, min.width), Math.max(cur.height, min.height));
            }
        });
    }

    /** Same as the five-argument form with no extra component. */
    public void init(MgrT mgr, IEditor<T> editor, Action[] actions, T init) {
        init(mgr, editor, null, actions, init);
    }

    /**
     * Fills the list from the manager, places the editor (and an optional extra component under
     * it) and the action buttons, then selects init (or the first item).
     */
    public void init(MgrT mgr, IEditor<T> editor, Component extra, Action[] actions, T init) {
        // The guard stops the list reload below from committing into, or loading, objects halfway
        // through setup.
        d_initializing = true;
        try {
            d_mgr = mgr;
            // Detached so a replaced editor no longer calls update on this dialog.
            if (d_editor != null)
                d_editor.getEditorPanel().deleteObserver(this);
            d_editor = editor;
            d_editorHolder.removeAll();
            if (editor != null) {
                d_editorHolder.add(editor.getEditorPanel(), BorderLayout.CENTER);
                editor.getEditorPanel().addObserver(this);
            }
            if (extra != null)
                d_editorHolder.add(extra, BorderLayout.SOUTH);

            d_actionPnl.removeAll();
            if (actions != null)
                for (Action a : actions)
                    if (a != null)
                        d_actionPnl.add(new JButton(a));

            // Built once, and only when a domain is available; later init calls keep the same
            // pane.
            if (d_showPreview && d_previewPnl == null) {
                PyroMod domain = getDomain();
                if (domain != null) {
                    FDSRenderer renderer = FDS.newRenderer(domain, new FDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
                    d_previewPnl = new FDSRecordPreviewPanel(renderer,
                            rec -> d_previewTypes.isEmpty() || d_previewTypes.contains(rec.getType().toUpperCase()));
                    d_previewPnl.setPreferredSize(new Dimension(400, 90));
                    getDialogPane().add(d_previewPnl, BorderLayout.SOUTH);
                }
            }

            // Cleared so the following selection loads its object without committing the old
            // editor's edits.
            d_current = null;
            d_list.updateModelView(mgr);
        }
        finally {
            d_initializing = false;
        }
        // Outside the guard, so the selection goes through valueChanged and loads the object. An
        // empty list clears the editor instead.
        if (init != null && d_list.indexOf(init) >= 0)
            d_list.select(init);
        else if (d_list.size() > 0)
            d_list.select(0);
        else
            initItem(null);
        pack();
    }

    /** The objects the list shows; by default the members of a Composite manager. */
    @SuppressWarnings("unchecked")
    protected Collection<? extends T> getModelColl(MgrT manager) {
        // Nested members of a Composite are listed flat.
        if (manager instanceof Composite<?> c)
            return (Collection<? extends T>) c.flatten();
        if (manager instanceof Collection<?> c)
            return (Collection<? extends T>) c;
        // Any other manager shows an empty list unless this is overridden.
        return Collections.emptyList();
    }

    public ItemList getList() {
        return d_list;
    }

    public T getSelectedInList() {
        // With no selection the index is -1 and the result is null.
        return d_list.getItem(d_list.getSelectedIx());
    }

    public IEditor<T> getEditor() {
        return d_editor;
    }

    public MgrT getManager() {
        return d_mgr;
    }

    /** Called after every selection change with the newly selected object (or null). */
    public void setSelectionHandler(Consumer<T> handler) {
        d_selectionHandler = handler;
        // Called at once with the current selection, so the handler starts in step.
        if (handler != null)
            handler.accept(getSelectedInList());
    }

    /** Limits the FDS preview to records of these namelists (e.g. "REAC", "SPEC"), besides the object's own. */
    public void setPreviewTypes(String... types) {
        d_previewTypes = new HashSet<>();
        for (String t : types)
            d_previewTypes.add(t.toUpperCase());
    }

    public FDSRecordPreviewPanel getPreviewPnl() {
        return d_previewPnl;
    }

    /** When enabled, the dialog cannot be resized below its minimum size. */
    public void setMinimumSizeEnabled(boolean enabled) {
        d_minSizeEnabled = enabled;
        // The minimum is the preferred size at the time of the call, so call this after init has
        // packed.
        if (enabled)
            setMinimumSize(getPreferredSize());
    }

    /** Shows obj's FDS text in the preview pane; showDiff marks what differs from the saved object. */
    public void setPreview(T obj, boolean showDiff) {
        if (d_previewPnl == null)
            return;
        d_previewPnl.setRecord(obj instanceof IPyroObject p ? p : null, showDiff);
    }

    /** Loads obj into the editor (and the preview). */
    public void initItem(T obj) {
        d_current = obj;
        // -1 when obj is null or not in the list, compared by identity.
        d_edix = d_list.indexOf(obj);
        if (d_editor != null) {
            d_editor.init(obj);
            // Loading alone must not count as an edit to commit.
            d_editor.getEditorPanel().setModified(false);
        }
        // With nothing to show the preview is emptied; a null object is not rendered.
        if (obj != null)
            setPreview(obj, false);
        else if (d_previewPnl != null)
            d_previewPnl.setRecord((IPyroObject) null, false);
    }

    /**
     * Commits the edits of the current object. False (and nothing committed) when they do not
     * validate; the caller must then not move on.
     */
    public boolean preSave() {
        // Nothing to commit counts as success.
        if (d_editor == null || d_current == null || !d_editor.isModified())
            return true;
        if (!d_editor.validateData(true, true))
            return false;
        d_editor.commit(d_current);
        d_editor.getEditorPanel().setModified(false);
        // Repainted because the edit may have changed the name the list shows.
        d_list.d_jlist.repaint();
        return true;
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        // Events from a selection still being dragged are skipped.
        if (evt != null && evt.getValueIsAdjusting())
            return;
        T sel = getSelectedInList();
        // Compared by identity; picking the object already in the editor commits nothing.
        if (!d_initializing && sel != d_current) {
            if (!preSave()) {
                // Invalid edits keep the old object selected.
                d_list.selectSilently(d_current);
                return;
            }
            initItem(sel);
        }
        if (d_selectionHandler != null)
            d_selectionHandler.accept(sel);
    }

    /** Editor changes refresh the preview with the edits applied to a scratch copy. */
    @Override
    public void update(Observable o, Object evt) {
        if (d_editor == null || d_current == null || d_previewPnl == null)
            return;
        // The edits go to a copy so the preview never changes the real object.
        T scratch = scratchCopy(d_current);
        if (scratch == null)
            return;
        // The scratch copy is not in the model: the model's listeners must not hear of its changes.
        PyroMod domain = ((IPyroObject) scratch).getDomain();
        if (domain != null)
            domain.pauseUpdates(false);
        try {
            T preview = d_editor.preview(scratch);
            if (preview != null)
                setPreview(preview, true);
        }
        finally {
            // The scratch copy was attached only to render; detach it so it leaves no observers.
            ((IPyroObject) scratch).setDomain(null, null);
            if (domain != null)
                domain.resumeUpdates();
        }
    }

    @SuppressWarnings("unchecked")
    private T scratchCopy(T obj) {
        if (obj instanceof IPyroObject p) {
            IPyroObject copy = (IPyroObject) p.clone();
            // Given the same domain and parent as the original so it renders with the same
            // references.
            copy.setDomain(p.getDomain(), p.getParent());
            return (T) copy;
        }
        return null;
    }

    /** Deletes the selected object (asking about objects that use it), then selects a neighbour. */
    public void doDeleteCurrentItem() {
        int ix = d_list.getSelectedIx();
        T obj = d_list.getItem(ix);
        // Only IPyroObject items are deleted; anything else is ignored.
        if (!(obj instanceof IPyroObject pyObj))
            return;
        PyroMod domain = pyObj.getDomain() != null ? pyObj.getDomain() : getDomain();
        if (domain == null)
            return;
        IActionOp op = Actions.prepareDeleteTask(domain, Arrays.asList(pyObj));
        // A null op ends here with nothing changed.
        if (op == null)
            return;
        domain.getTaskManager().exec(() -> {
            // One undo session, so the delete is undone as one step.
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("Delete"))) {
                op.accept(undo);
            }
        });
        // Cleared so the next selection does not commit into the deleted object.
        d_current = null;
        d_list.updateModelView(d_mgr);
        if (d_list.size() > 0)
            d_list.select(Math.min(ix, d_list.size() - 1));
        else {
            initItem(null);
            if (d_selectionHandler != null)
                d_selectionHandler.accept(null);
        }
    }

    protected PyroMod getDomain() {
        if (d_mgr instanceof IPyroObject p && p.getDomain() != null)
            return p.getDomain();
        // Otherwise the application's mediator, or null without an application.
        return EltaBex.getAppOpt().map(EltaBex::getMediator).orElse(null);
    }

    @Override
    protected void applyPressed() {
        // The result is ignored: invalid edits simply stay in the editor.
        preSave();
    }

    @Override
    protected void close(int result) {
        // Result 0 and CANCEL close without committing. Any other result commits first and keeps
        // the dialog open if the edits do not validate.
        if (result != 0 && result != CANCEL && !preSave())
            return;
        // Detached so the closed dialog gets no more editor updates.
        if (d_editor != null)
            d_editor.getEditorPanel().deleteObserver(this);
        super.close(result);
    }

    /** The "Delete" button: deletes the selected object. */
    public class DeleteAction extends guiAction {
        private static final long serialVersionUID = 1L;

        public DeleteAction() {
            super(Intl.intl("Delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doDeleteCurrentItem();
        }
    }

    /**
     * The "Rename..." button: renames the selected object (see {@link eltabex.gui.RenameAction}).
     * {@link #init} must be given the manager before use.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static class RenameAction<E> extends guiAction {
        private static final long serialVersionUID = 1L;
        private final eltabex.gui.RenameAction d_impl;

        public RenameAction(ManagerDlg<?, ?> owner) {
            super(Intl.intl("Rename") + "...");
            d_impl = new eltabex.gui.RenameAction(owner);
        }

        public void init(Object mgr) {
            // mgr must be a Composite; anything else throws ClassCastException.
            d_impl.init((Composite) mgr);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            d_impl.actionPerformed(e);
        }
    }

    /** The "Library..." button: opens the object library on the given type, then reloads the list. */
    public class LibraryAction extends guiAction {
        private static final long serialVersionUID = 1L;
        private final Class<? extends IPyroObject> d_type;

        @SuppressWarnings("unchecked")
        public LibraryAction(Class<?> type) {
            super(Intl.intl("Library") + "...");
            d_type = (Class<? extends IPyroObject>) type;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Edits are committed first, since the library dialog may change the model.
            if (!preSave())
                return;
            T sel = getSelectedInList();
            EltaBex app = EltaBex.getApp();
            new FDSLibraryDlg(app.getMainFrame(), app, d_type).doModal();
            // Cleared so reselecting loads the reloaded object without committing stale edits.
            d_current = null;
            d_list.updateModelView(d_mgr);
            if (sel != null && d_list.indexOf(sel) >= 0)
                d_list.select(sel);
            else if (d_list.size() > 0)
                d_list.select(0);
            else
                initItem(null);
        }
    }

    /** The object list on the left of the dialog. */
    public class ItemList {
        private final DefaultListModel<T> d_model = new DefaultListModel<>();
        private final JList<T> d_jlist = new JList<>(d_model);

        ItemList() {
            d_jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_jlist.setCellRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // INamed items show their name, others String.valueOf, so a null item shows
                    // "null".
                    setText(value instanceof INamed n ? n.getName() : String.valueOf(value));
                    return this;
                }
            });
        }

        public JList<T> getJList() {
            return d_jlist;
        }

        public int getSelectedIx() {
            return d_jlist.getSelectedIndex();
        }

        public T getItem(int ix) {
            return ix >= 0 && ix < d_model.size() ? d_model.get(ix) : null;
        }

        public int size() {
            return d_model.size();
        }

        /**
         * Identity, not equals: two equal objects are separate entries.
         */
        public int indexOf(Object obj) {
            for (int i = 0; i < d_model.size(); i++)
                if (d_model.get(i) == obj)
                    return i;
            return -1;
        }

        public List<T> getItems() {
            List<T> l = new ArrayList<>();
            for (int i = 0; i < d_model.size(); i++)
                l.add(d_model.get(i));
            return l;
        }

        /** Reloads the items from the manager, keeping the selection when the object is still there. */
        public void updateModelView(MgrT mgr) {
            // Remembered before the model is cleared. Clearing fires selection events, which the
            // guard keeps from loading anything.
            T sel = getItem(getSelectedIx());
            boolean wasInit = d_initializing;
            d_initializing = true;
            try {
                d_model.clear();
                if (mgr != null)
                    for (T t : getModelColl(mgr))
                        d_model.addElement(t);
                int ix = indexOf(sel);
                if (ix >= 0)
                    d_jlist.setSelectedIndex(ix);
                else
                    d_jlist.clearSelection();
            }
            finally {
                // Restored rather than set to false, because init calls this inside its own guard.
                d_initializing = wasInit;
            }
            // The object in the editor is gone from the list. The editor is emptied so its edits
            // are not committed into a removed object.
            if (sel != null && indexOf(sel) < 0 && d_current == sel)
                initItem(null);
        }

        public void select(Object obj) {
            int ix = indexOf(obj);
            if (ix >= 0)
                select(ix);
        }

        public void select(int ix) {
            if (ix < 0 || ix >= d_model.size()) {
                d_jlist.clearSelection();
                return;
            }
            // Selecting the index already selected fires no event, so reload by hand.
            if (d_jlist.getSelectedIndex() == ix) {
                // Already selected: reload it, the object may have changed underneath.
                if (!d_initializing)
                    initItem(d_model.get(ix));
                return;
            }
            // Fires valueChanged, which commits the old object and loads the new one.
            d_jlist.setSelectedIndex(ix);
            d_jlist.ensureIndexIsVisible(ix);
        }

        /**
         * Moves the selection without committing or loading anything.
         */
        void selectSilently(T obj) {
            boolean wasInit = d_initializing;
            d_initializing = true;
            try {
                int ix = indexOf(obj);
                if (ix >= 0)
                    d_jlist.setSelectedIndex(ix);
            }
            finally {
                d_initializing = wasInit;
            }
        }
    }
}
