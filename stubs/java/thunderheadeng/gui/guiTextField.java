// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that records edits as modifications of its panel. With the range check on,
 * validateData requires at least minChars characters (blank text counts as empty).
 */
public class guiTextField extends JTextField implements guiPanel.Tracked {
    private static final long serialVersionUID = 1L;

    private boolean modified;
    private boolean rangeCheck;
    private int minChars;

    public guiTextField() { this(""); }

    public guiTextField(String text) {
        super(text);
        getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { edited(); }
            @Override public void removeUpdate(DocumentEvent e) { edited(); }
            @Override public void changedUpdate(DocumentEvent e) { edited(); }
        });
    }

    private void edited() {
        modified = true;
        guiPanel.changed(this);
    }

    public String getValue() { return getText(); }
    public void setValue(String value) { setText(value == null ? "" : value); }

    public void setMinChars(int minChars) { this.minChars = minChars; }
    public void setRangeCheck(boolean rangeCheck) { this.rangeCheck = rangeCheck; }

    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (rangeCheck && isEnabled() && getText().trim().length() < minChars) {
            if (showWarn)
                guiDialog.showInvalidEntryMessage(this, minChars == 1
                        ? "A value is required." : "At least " + minChars + " characters are required.");
            requestFocusInWindow();
            return false;
        }
        return true;
    }

    @Override public boolean isModified() { return modified; }
    @Override public void setModified(boolean modified) { this.modified = modified; }
}
