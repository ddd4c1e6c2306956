// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;

/**
 * A text field holding one typed value, parsed and shown through a ValueFields.Format. The typed
 * text is committed (parsed, checked and stored, firing the "value" property change) when the user
 * presses Enter or leaves the field, or on every valid edit with setCommitOnValidEdit(true).
 * Text that does not parse, is out of range, or is empty while null is not allowed stays in the
 * field and makes validateData fail.
 */
public class ValueField<T> extends JTextField implements guiPanel.Tracked {
    private static final long serialVersionUID = 1L;

    public static final String VALUE_PROPERTY = "value";

    private final ValueFields.Format<T> format;
    private T value;
    private boolean nullAllowed;
    private boolean commitOnValidEdit;
    private boolean modified;
    private boolean settingText;

    public ValueField(ValueFields.Format<T> format, T initial) {
        super(8);
        this.format = format;
        setHorizontalAlignment(RIGHT);
        this.value = initial;
        showValue();
        addActionListener(e -> commit());
        addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commit(); }
        });
        getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { edited(); }
            @Override public void removeUpdate(DocumentEvent e) { edited(); }
            @Override public void changedUpdate(DocumentEvent e) { edited(); }
        });
    }

    ValueFields.Format<T> getFormat() { return format; }

    private void edited() {
        if (settingText) return;
        modified = true;
        guiPanel.changed(this);
        if (commitOnValidEdit) SwingUtilities.invokeLater(() -> {
            ValueFields.Parsed<T> p = parse();
            if (p.error == null) store(p.value, false);
        });
    }

    /** The value of the text in the field if it is valid, otherwise the last committed value. */
    public T getValue() {
        ValueFields.Parsed<T> p = parse();
        return p.error == null ? p.value : value;
    }

    public void setValue(T newValue) {
        store(newValue, true);
    }

    /** Sets a bare number: for a unit field it is read in the unit the field shows. */
    public void setValue(double number) {
        store(format.fromNumber(number), true);
    }

    /** True if the field holds no text. */
    public boolean isEmpty() { return getText().trim().isEmpty(); }

    public void setNullAllowed(boolean allowed) { nullAllowed = allowed; }

    public void setCommitOnValidEdit(boolean commit) { commitOnValidEdit = commit; }

    public void addValueChangeListener(PropertyChangeListener l) { addPropertyChangeListener(VALUE_PROPERTY, l); }

    /** Only integers in range are valid from now on. */
    public void setFilter(IntVR range) {
        format.setRange(v -> range.contains((Integer) v), range.toString());
    }

    /** Only numbers in range are valid from now on. */
    public void setFilter(DoubleVR range) {
        format.setRange(v -> range.contains(((Number) v).doubleValue()), range.toString());
    }

    /** Only unit values in range are valid from now on. */
    public void setFilter(UnitDoubleVR range) {
        format.setRange(v -> range.contains((UnitDouble) v), range.toString());
    }

    /** Only unit values whose number in unit lies in range are valid from now on. */
    public void setFilter(DoubleVR range, Unit<?> unit) {
        format.setRange(v -> range.contains(((UnitDouble) v).getValue(unit)), range + " " + unit);
    }

    /** Parses and stores the typed text if it is valid; returns whether it was. */
    public boolean commit() {
        ValueFields.Parsed<T> p = parse();
        if (p.error != null) return false;
        store(p.value, true);
        return true;
    }

    public boolean validateData(boolean showWarn, boolean allowModify) {
        ValueFields.Parsed<T> p = parse();
        if (p.error == null) {
            store(p.value, false);
            return true;
        }
        if (showWarn) guiDialog.showInvalidEntryMessage(this, p.error);
        requestFocusInWindow();
        selectAll();
        return false;
    }

    /** Shows the current value again (for example after the unit changed). */
    public void refresh() { showValue(); }

    ValueFields.Parsed<T> parse() {
        String text = getText().trim();
        if (text.isEmpty()) {
            return nullAllowed ? new ValueFields.Parsed<>(null, null)
                               : new ValueFields.Parsed<>(null, "A value is required.");
        }
        ValueFields.Parsed<T> p = format.parse(text);
        if (p.error == null && p.value == null && !nullAllowed && !format.isAlias(text))
            return new ValueFields.Parsed<>(null, "A value is required.");
        return p;
    }

    private void store(T newValue, boolean reformat) {
        T old = value;
        value = newValue;
        if (reformat) showValue();
        if (!Objects.equals(old, newValue)) firePropertyChange(VALUE_PROPERTY, old, newValue);
    }

    private void showValue() {
        String text = format.format(value);
        if (Objects.equals(text, getText())) return;
        settingText = true;
        try {
            setText(text);
        } finally {
            settingText = false;
        }
    }

    @Override public boolean isModified() { return modified; }
    @Override public void setModified(boolean modified) { this.modified = modified; }
}
