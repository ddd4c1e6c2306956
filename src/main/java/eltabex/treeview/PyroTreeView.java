package eltabex.treeview;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.gui.actions.Actions;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The model tree. Names, fonts, icons, renaming and drag and drop follow the TVEntryPoints rules;
 * the tree and model selections are kept in step by PyroTreeSelectionHandler. A double-click edits
 * the selection, a right-click shows its context menu.
 */
public class PyroTreeView extends JTree {
    private static final long serialVersionUID = 1L;

    private final PyroMod d_md;
    private final PyroTreeModel d_model;
    private final PyroTreeSelectionHandler d_selHandler;
    private final JToggleButton d_autoExpand = new JToggleButton(Intl.intl("Auto"), true);
    private final JButton d_collapseAll = new JButton(Intl.intl("Collapse"));
    private final JButton d_expandAll = new JButton(Intl.intl("Expand"));
    private final transient IEventObserver d_observer = this::modelChanged;

    public PyroTreeView(PyroMod md) {
        d_md = md;
        d_model = new PyroTreeModel(md);
        setModel(d_model);
        setRootVisible(false);
        setShowsRootHandles(true);
        setEditable(true);
        setLargeModel(false);
        setCellRenderer(new Renderer());
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        ToolTipManager.sharedInstance().registerComponent(this);

        d_selHandler = new PyroTreeSelectionHandler(md, getSelectionModel(), d_model);
        md.getEvents().addObserver(d_observer);

        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new DnDHandler());

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouse(e);
            }
        });

        d_autoExpand.setToolTipText(Intl.intl("Expand the tree to show selected objects"));
        d_autoExpand.addActionListener(e -> {
            if (d_autoExpand.isSelected()) expandToSelection();
        });
        d_collapseAll.setToolTipText(Intl.intl("Collapse All"));
        d_collapseAll.addActionListener(e -> collapseAll());
        d_expandAll.setToolTipText(Intl.intl("Expand All"));
        d_expandAll.addActionListener(e -> expandAll());
        for (AbstractButton b : Arrays.asList(d_autoExpand, d_collapseAll, d_expandAll))
            b.setFocusable(false);

        // the top level categories start expanded
        expandAll(new TreePath(d_model.getRoot()), 2);
    }

    public AbstractButton getAutoExpandButton() {
        return d_autoExpand;
    }

    public AbstractButton getCollapseAllButton() {
        return d_collapseAll;
    }

    public AbstractButton getExpandAllButton() {
        return d_expandAll;
    }

    @Override
    public boolean isPathEditable(TreePath path) {
        Object obj = path.getLastPathComponent();
        TVEntryPoint<Object> ep = TVEntryPoints.ep(obj);
        return ep != null && ep.canRename(d_md, obj);
    }

    @Override
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
        TVEntryPoint<Object> ep = TVEntryPoints.ep(value);
        if (ep == null) return String.valueOf(value);
        // the editor starts from the plain name, the tree shows the display name
        return isEditing() && getEditingPath() != null && getEditingPath().getLastPathComponent() == value
                ? ep.getName(value) : ep.getDisplayName(value);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path == null) return null;
        Object obj = path.getLastPathComponent();
        TVEntryPoint<Object> ep = TVEntryPoints.ep(obj);
        String tip = ep == null ? null : ep.getTooltip(obj);
        return tip == null || tip.isEmpty() ? null : tip;
    }

    private void modelChanged(Events events) {
        d_selHandler.preUpdate(events);
        List<TreePath> expanded = getExpandedPaths();
        d_model.update(events);
        restoreExpanded(expanded);
        d_selHandler.update(events);
        if (d_autoExpand.isSelected()) expandToSelection();
    }

    private List<TreePath> getExpandedPaths() {
        List<TreePath> paths = new ArrayList<>();
        var en = getExpandedDescendants(new TreePath(d_model.getRoot()));
        if (en != null)
            while (en.hasMoreElements()) paths.add(en.nextElement());
        return paths;
    }

    /** Expands the same objects again after the model rebuilt its paths. */
    private void restoreExpanded(List<TreePath> paths) {
        for (TreePath p : paths) {
            TreePath now = d_model.pathForObject(p.getLastPathComponent());
            if (now != null) expandPath(now);
        }
    }

    private void expandToSelection() {
        TreePath[] sel = getSelectionPaths();
        if (sel == null) return;
        for (TreePath p : sel) {
            if (p.getParentPath() != null) expandPath(p.getParentPath());
        }
        if (sel.length > 0) scrollPathToVisible(sel[0]);
    }

    private void collapseAll() {
        TreePath root = new TreePath(d_model.getRoot());
        for (int i = getRowCount() - 1; i >= 0; i--) {
            TreePath p = getPathForRow(i);
            if (p != null && !p.equals(root)) collapsePath(p);
        }
    }

    private void expandAll() {
        expandAll(new TreePath(d_model.getRoot()), Integer.MAX_VALUE);
    }

    private void expandAll(TreePath path, int depth) {
        Object node = path.getLastPathComponent();
        if (depth <= 0 || d_model.isLeaf(node)) return;
        expandPath(path);
        int n = d_model.getChildCount(node);
        for (int i = 0; i < n; i++)
            expandAll(path.pathByAddingChild(d_model.getChild(node, i)), depth - 1);
    }

    private void handleMouse(MouseEvent e) {
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (e.isPopupTrigger()) {
            if (path != null && !isPathSelected(path)) setSelectionPath(path);
            EventQueue.invokeLater(() -> {
                JPopupMenu menu = Actions.getContextMenu(d_md.getSelectionModel().getSelection());
                if (menu != null) menu.show(this, e.getX(), e.getY());
            });
        } else if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2 && path != null
                && e.getButton() == MouseEvent.BUTTON1 && d_model.isLeaf(path.getLastPathComponent())) {
            EventQueue.invokeLater(Actions::doEditSelectedNode);
        }
    }

    /** Draws each node with its entry point's font and icons, greyed when hidden. */
    private class Renderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            TVEntryPoint<Object> ep = TVEntryPoints.ep(value);
            if (ep == null) return this;
            setFont(ep.getFont(d_md, value));
            Icon[] icons = ep.getIcons(d_md, value, done -> EventQueue.invokeLater(tree::repaint));
            if (icons != null && icons.length > 0) {
                Icon open = icons[0];
                Icon closed = icons.length > 1 && icons[1] != null ? icons[1] : open;
                Icon icon = leaf || expanded ? open : closed;
                if (icon != null) setIcon(icon);
            }
            if (!sel && !ep.isVisible(d_md, value)) setForeground(Color.GRAY);
            return this;
        }
    }

    private static final DataFlavor NODES_FLAVOR = new DataFlavor(IDnDTreeModel.IDragPacket.class, "Tree Nodes");

    /** Moves nodes within the tree; the model decides where they may go. */
    private class DnDHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            TreePath[] paths = getSelectionPaths();
            if (paths == null || paths.length == 0) return null;
            IDnDTreeModel.IDragPacket packet = d_model.preparePacket(Arrays.asList(paths));
            d_model.setDragging(true);
            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] {NODES_FLAVOR};
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return NODES_FLAVOR.equals(flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) {
                    return packet;
                }
            };
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            d_model.setDragging(false);
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (!support.isDrop() || !support.isDataFlavorSupported(NODES_FLAVOR)) return false;
            IDnDTreeModel.IDragPacket packet = packet(support);
            JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
            if (packet == null || loc.getPath() == null) return false;
            Object target = loc.getPath().getLastPathComponent();
            if (loc.getChildIndex() < 0 && d_model.isLeaf(target) && !d_model.isLeafDroppable(target))
                return false;
            try {
                return d_model.canDrop(packet, target);
            } catch (RuntimeException e) {
                return false;
            }
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) return false;
            IDnDTreeModel.IDragPacket packet = packet(support);
            JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
            Object target = loc.getPath().getLastPathComponent();
            d_model.setDragging(false);
            if (loc.getChildIndex() < 0) d_model.drop(packet, target);
            else d_model.drop(packet, target, loc.getChildIndex());
            return true;
        }

        private IDnDTreeModel.IDragPacket packet(TransferSupport support) {
            try {
                return (IDnDTreeModel.IDragPacket) support.getTransferable().getTransferData(NODES_FLAVOR);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
