// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

/** A check box that records user clicks as modifications of its panel. */
public class guiCheckBox extends JCheckBox implements guiPanel.Tracked {
    private static final long serialVersionUID = 1L;

    private boolean modified;

    public guiCheckBox() { this("", false); }
    public guiCheckBox(String text) { this(text, false); }

    public guiCheckBox(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> {
            modified = true;
            guiPanel.changed(this);
        });
    }

    @Override public boolean isModified() { return modified; }
    @Override public void setModified(boolean modified) { this.modified = modified; }
}
