// Stand-in for the outside library thunderheadeng.gui.tool (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.tool;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import thunderheadeng.gui.guiAction;

/** Holds the tools of a view and which one is current; listeners hear about each switch. */
public class ToolManager {

    /** Told just before the current tool changes. */
    public interface ToolChangeListener {
        void toolWillChanged(Tool oldTool, Tool newTool);
    }

    /** The action that makes a tool current. */
    public class ToolAction extends guiAction {
        private static final long serialVersionUID = 1L;
        private final transient Tool d_tool;

        public ToolAction(String name, Icon icon, Tool tool) {
            super(name, icon);
            d_tool = tool;
        }

        public Tool getTool() {
            return d_tool;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setCurrentTool(d_tool);
        }
    }

    /** A registered tool's action, toolbar button and caller data. */
    public static class ToolProps {
        public final ToolAction action;
        public final AbstractButton toolbarBtn;
        public final Object meta;

        public ToolProps(ToolAction action, AbstractButton toolbarBtn, Object meta) {
            this.action = action;
            this.toolbarBtn = toolbarBtn;
            this.meta = meta;
        }
    }

    private final Map<Tool, ToolProps> d_tools = new LinkedHashMap<>();
    private final List<ToolChangeListener> d_listeners = new ArrayList<>();
    private Tool d_current;

    /** Registers a tool with a toggle button for its action. */
    public ToolProps addTool(Tool tool, String name, Icon icon, Object meta) {
        ToolAction action = new ToolAction(name, icon, tool);
        JToggleButton btn = new JToggleButton(action);
        btn.setFocusable(false);
        if (icon != null) {
            btn.setHideActionText(true);
            btn.setToolTipText(name);
        }
        ToolProps props = new ToolProps(action, btn, meta);
        d_tools.put(tool, props);
        return props;
    }

    public List<Tool> getTools() {
        return Collections.unmodifiableList(new ArrayList<>(d_tools.keySet()));
    }

    public ToolProps getProps(Tool tool) {
        return d_tools.get(tool);
    }

    public Tool getCurrentTool() {
        return d_current;
    }

    public void setCurrentTool(Tool tool) {
        if (tool == d_current) {
            return;
        }
        Tool old = d_current;
        for (ToolChangeListener l : new ArrayList<>(d_listeners)) {
            l.toolWillChanged(old, tool);
        }
        if (old != null) {
            old.deactivate();
        }
        d_current = tool;
        for (Map.Entry<Tool, ToolProps> e : d_tools.entrySet()) {
            e.getValue().toolbarBtn.setSelected(e.getKey() == tool);
        }
        if (tool != null) {
            tool.activate();
        }
    }

    public void addToolChangeListener(ToolChangeListener l) {
        d_listeners.add(l);
    }

    public void removeToolChangeListener(ToolChangeListener l) {
        d_listeners.remove(l);
    }
}
