package eltabex.mv.tools;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.gui.MouseSelectionLogic;

import thunderheadeng.gui.tool.Tool;

/**
 * The select tool of the model view, also used under the move, rotate and mirror names (moving
 * with handles needs a rendering surface that picks; without one these act as selection). A click selects
 * what the picker finds under the mouse (Ctrl toggles, Alt picks the parent), a double-click edits
 * the selection and a right-click shows its context menu (rules in MouseSelectionLogic). The 2D
 * and 3D views each have their own instance, told apart by threeDim.
 */
public class ManipulationTool implements Tool {
    public final boolean threeDim;
    private final Component d_comp;
    private final MouseSelectionLogic d_selLogic;
    private final Function<MouseEvent, Collection<?>> d_picker;
    private final MouseAdapter d_mouse = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only the left button acts here, so a right click is handled once, through the popup
            // trigger, and not a second time as a click.
            if (e.getButton() == MouseEvent.BUTTON1) handle(e);
        }

        // the popup trigger comes with the press on some platforms and the release on others
        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) handle(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) handle(e);
        }

        private void handle(MouseEvent e) {
            // The picker runs per event, so what is selected is what lies under the mouse at that
            // moment.
            d_selLogic.handleSelectionSingle(e, pressedKeys(e), d_picker.apply(e));
        }
    };

    /**
     * @param picker the objects under the mouse of an event, nearest first
     */
    public ManipulationTool(PyroMod md, Component comp, boolean threeDim,
            Function<MouseEvent, Collection<?>> picker) {
        this.threeDim = threeDim;
        d_comp = comp;
        d_picker = picker;
        d_selLogic = new MouseSelectionLogic(md, comp);
    }

    @Override
    public void activate() {
        // AWT keeps duplicate listeners, so a second activate without a deactivate would handle
        // each click twice.
        d_comp.addMouseListener(d_mouse);
    }

    @Override
    public void deactivate() {
        d_comp.removeMouseListener(d_mouse);
    }

    /**
     * Returns the held modifiers as key codes in the order Ctrl, Shift, Alt; the list is empty
     * when none is held.
     */
    private static Collection<Integer> pressedKeys(MouseEvent e) {
        List<Integer> keys = new ArrayList<>(3);
        if (e.isControlDown()) keys.add(KeyEvent.VK_CONTROL);
        if (e.isShiftDown()) keys.add(KeyEvent.VK_SHIFT);
        if (e.isAltDown()) keys.add(KeyEvent.VK_ALT);
        return keys;
    }
}
