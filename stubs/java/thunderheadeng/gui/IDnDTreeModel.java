// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeModel;

/** A tree model whose nodes can be dragged and dropped within the tree. */
public interface IDnDTreeModel extends TreeModel {

    /** What is being dragged. */
    interface IDragPacket {
        List<TreePath> getPaths();
    }

    /** A packet holding the dragged paths. */
    class DefaultDragPacket implements IDragPacket {
        private final List<TreePath> d_paths;

        public DefaultDragPacket(List<? extends TreePath> paths) {
            d_paths = Collections.unmodifiableList(new ArrayList<>(paths));
        }

        @Override
        public List<TreePath> getPaths() {
            return d_paths;
        }
    }

    IDragPacket preparePacket(List<? extends TreePath> dragPaths);

    boolean canDrop(IDragPacket packet, Object target);

    /** Drops the packet into the target at the child index. */
    void drop(IDragPacket packet, Object target, int insertPos);

    /** Drops the packet onto the target node. */
    void drop(IDragPacket packet, Object target);

    void setDragging(boolean dragging);

    boolean isDragging();

    /** @return true if things may be dropped onto this leaf */
    boolean isLeafDroppable(Object leaf);
}
