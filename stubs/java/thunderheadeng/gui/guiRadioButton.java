// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

/** A radio button that records user clicks as modifications of its panel. */
public class guiRadioButton extends JRadioButton implements guiPanel.Tracked {
    private static final long serialVersionUID = 1L;

    private boolean modified;

    public guiRadioButton() { this("", false); }
    public guiRadioButton(String text) { this(text, false); }

    public guiRadioButton(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> {
            modified = true;
            guiPanel.changed(this);
        });
    }

    @Override public boolean isModified() { return modified; }
    @Override public void setModified(boolean modified) { this.modified = modified; }
}
