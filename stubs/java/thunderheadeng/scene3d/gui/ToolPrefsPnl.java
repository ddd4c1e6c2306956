// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Preferences of the view tools: whether drawing snaps to objects and whether tools show
// dimension labels. Kept and saved; the stand-in view draws no 3D tools.
package thunderheadeng.scene3d.gui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class ToolPrefsPnl extends JPanel {
    private static final long serialVersionUID = 1L;

    public static final TypedProp<Boolean> PREF_SNAP_TO_OBJECTS =
            TypedProps.newProp("Tools.snapToObjects", true, new Object[0]);
    public static final TypedProp<Boolean> PREF_SHOW_DIMENSIONS =
            TypedProps.newProp("Tools.showDimensions", true, new Object[0]);

    private final JCheckBox d_snap = new JCheckBox("Snap to objects while drawing");
    private final JCheckBox d_dims = new JCheckBox("Show dimension labels while drawing");

    public ToolPrefsPnl() {
        super(new GridLayout(0, 1));
        setBorder(BorderFactory.createTitledBorder("Tools"));
        add(d_snap);
        add(d_dims);
    }

    public void load(IPropertySet props) {
        d_snap.setSelected(props.get(PREF_SNAP_TO_OBJECTS));
        d_dims.setSelected(props.get(PREF_SHOW_DIMENSIONS));
    }

    public void save(IPropertySet props) {
        props.set(PREF_SNAP_TO_OBJECTS, d_snap.isSelected());
        props.set(PREF_SHOW_DIMENSIONS, d_dims.isSelected());
    }
}
