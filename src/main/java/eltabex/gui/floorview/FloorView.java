package eltabex.gui.floorview;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;

import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The floor tool bar above the model tree: the floor chooser (which sets the active floor, shows
 * all floors or adds one) and the command that edits the active floor's background image.
 */
public class FloorView extends JToolBar {
    private static final long serialVersionUID = 1L;

    private final PyroMod d_md;
    private final EditBGImageAction d_editImage;
    private final JButton d_bgImage = new JButton(Intl.intl("Background") + "...");
    /**
     * Kept in a field so the same observer instance is registered; transient because it is not
     * serializable.
     */
    private final transient IEventObserver d_observer = this::update;

    public FloorView(PyroMod md, RenderComponent renderComp) {
        super(JToolBar.HORIZONTAL);
        d_md = md;
        d_editImage = new EditModelImageAction(md, renderComp);
        setFloatable(false);

        add(new JLabel(Intl.intl("Floor") + ": "));
        add(new FloorComboBox(md));
        addSeparator();
        d_bgImage.setToolTipText(Intl.intl("Edit the background image of the active floor"));
        // Not focusable, so a click leaves keyboard focus where it was.
        d_bgImage.setFocusable(false);
        d_bgImage.addActionListener(e -> {
            Floor f = d_md.getFloorManager().getActive();
            // Nothing is done without an active floor; the button is disabled then anyway.
            if (f != null) d_editImage.editFloor(f);
        });
        add(d_bgImage);

        md.getEvents().addObserver(d_observer);
        // Sets the initial enabled state before any event arrives.
        updateEnabled();
    }

    private void update(Events events) {
        // Refresh when the model is replaced or any floor, or the floor list, changes, since each
        // can change the active floor.
        if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)
                || events.getEvents(FloorManager.class).isModified()
                || events.getEvents(Floor.class).isModified())
            updateEnabled();
    }

    /** The background image belongs to one floor, so it needs an active floor. */
    private void updateEnabled() {
        FloorManager mgr = d_md.getFloorManager();
        d_bgImage.setEnabled(mgr != null && mgr.getActive() != null);
    }
}
