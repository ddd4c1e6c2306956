/*
 * Edits a record check with a record-type field and a grid of rows; each row holds a field name,
 * an operator, a value and a Remove button. init rebuilds the rows from the check without marking
 * anything modified. addRow and removeRow are user edits, so they go through userChange, which
 * marks the panel modified and raises guiPanel.changed. updateCheck writes the type and the named
 * rows back. RowsPnl joins validateRows to the panel's validation. d_rows and the children of
 * d_rowsPnl must stay in the same order and in step.
 */
package eltabex.gui.auditing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.RecordCheckDesc;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * The rows of the model check editor for a record check: the FDS record type and one row per
 * condition on a field. Each record that keeps every row is reported as a problem.
 */
public class RecordCheckRenderer
{

    /** The widgets of one row. */
    private final class RowPnl
    {
        final guiTextField field = new guiTextField();
        final guiComboBox<RecordCheckDesc.Op> op = new guiComboBox<>(RecordCheckDesc.Op.values());
        final guiTextField value = new guiTextField();
        final JButton remove = new JButton(Intl.intl("Remove"));

        RowPnl(RecordCheckDesc.Row row)
        {
            field.setColumns(10);
            value.setColumns(10);
            if (row != null)
            {
                field.setText(row.field());
                op.setSelectedItem(row.op());
                value.setText(row.value());
            }
            // The value box is enabled only for operators that take a value, and the listener
            // below keeps it in step as the operator changes.
            value.setEnabled(op.getSelectedItem().hasValue());
            op.addItemListener(e -> value.setEnabled(op.getSelectedItem().hasValue()));
            remove.addActionListener(e -> removeRow(this));
        }

        RecordCheckDesc.Row toRow()
        {
            // Takes the text as typed, without trimming.
            return new RecordCheckDesc.Row(field.getText(), op.getSelectedItem(), value.getText());
        }
    }

    /** Holds the row widgets, and checks them when the editor validates. */
    private final class RowsPnl extends guiPanel
    {
        private static final long serialVersionUID = 1L;

        RowsPnl()
        {
            // The four columns hold field, operator, value and Remove; the two text columns grow.
            super(new MigLayout("insets 0, gap 6", "[grow, fill][][grow, fill][]"));
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            // Row checks run only when the base validation passes.
            return super.validateData(showWarn, allowModify) && validateRows(showWarn);
        }
    }

    private final guiLabel d_recordLbl = new guiLabel(Intl.intl("Record:"));
    private final guiTextField d_recordType = new guiTextField();
    private final guiLabel d_rowsLbl = new guiLabel(Intl.intl("Rows:"));
    private final RowsPnl d_rowsPnl = new RowsPnl();
    private final JButton d_addBtn = new JButton(Intl.intl("Add Row"));
    private final guiLabel d_hint = new guiLabel(Intl.intl("Each record for which every row holds is reported as a problem."));
    private final List<RowPnl> d_rows = new ArrayList<>();

    public RecordCheckRenderer()
    {
        d_recordType.setToolTipText(Intl.intl("The FDS namelist group, e.g. OBST; leave empty for all records."));
        d_addBtn.addActionListener(e -> addRow(null));
    }

    /** Adds the rows to the editor panel (whose layout is a two-column MigLayout). */
    public void render(guiPanel editor)
    {
        editor.add(d_recordLbl);
        editor.add(d_recordType, "wrap, width 100");
        editor.add(d_rowsLbl, "aligny top");
        editor.add(d_rowsPnl, "growx, wrap");
        editor.add(d_addBtn, "skip 1, wrap");
        editor.add(d_hint, "skip 1, wrap");
    }

    /** Shows or hides the rows. */
    public void setVisible(boolean visible)
    {
        for (Component c : new Component[] {d_recordLbl, d_recordType, d_rowsLbl, d_rowsPnl, d_addBtn, d_hint})
            c.setVisible(visible);
    }

    /** Shows the check's record type and rows (none if it is not a record check). */
    public void init(ModelCheck mc)
    {
        // The rows are loaded through addRowPnl rather than addRow, so opening a check neither
        // marks it modified nor fires a change.
        clearRows();
        if (mc.getCheckDesc() instanceof RecordCheckDesc desc)
        {
            d_recordType.setText(desc.getRecordType());
            for (RecordCheckDesc.Row row : desc.getRows())
                addRowPnl(new RowPnl(row));
        }
        else
        {
            d_recordType.setText("");
        }
        relayout();
    }

    /** Writes the record type and the rows into the check. */
    public void updateCheck(ModelCheck mc)
    {
        mc.setCheckDesc(new RecordCheckDesc(d_recordType.getText(), getRows()));
    }

    /** @return the rows that name a field */
    public List<RecordCheckDesc.Row> getRows()
    {
        // Rows with an empty field name are dropped silently. For example, a blank row added and
        // left empty never reaches the check.
        return d_rows.stream().map(RowPnl::toRow).filter(r -> !r.field().isEmpty()).toList();
    }

    /** Removes every row. */
    public void clearRows()
    {
        d_rows.clear();
        d_rowsPnl.removeAll();
        relayout();
    }

    /** Adds a row as the user does; with null, an empty one. */
    public void addRow(RecordCheckDesc.Row row)
    {
        RowPnl pnl = new RowPnl(row);
        addRowPnl(pnl);
        userChange();
        // Focus moves to the new row's field so the user can type the name at once.
        pnl.field.requestFocusInWindow();
    }

    private void addRowPnl(RowPnl pnl)
    {
        d_rows.add(pnl);
        d_rowsPnl.add(pnl.field);
        d_rowsPnl.add(pnl.op);
        d_rowsPnl.add(pnl.value);
        // "wrap" ends the grid line after the Remove button, so each row takes one line.
        d_rowsPnl.add(pnl.remove, "wrap");
    }

    private void removeRow(RowPnl pnl)
    {
        d_rows.remove(pnl);
        d_rowsPnl.remove(pnl.field);
        d_rowsPnl.remove(pnl.op);
        d_rowsPnl.remove(pnl.value);
        d_rowsPnl.remove(pnl.remove);
        userChange();
    }

    private void userChange()
    {
        relayout();
        d_rowsPnl.setModified(true);
        guiPanel.changed(d_rowsPnl, d_rowsPnl);
    }

    private void relayout()
    {
        // Revalidate is needed after adding or removing children, or the grid keeps its old
        // layout.
        d_rowsPnl.revalidate();
        d_rowsPnl.repaint();
    }

    /** A row needs a field name, and a number where it compares sizes; the record type is a name. */
    private boolean validateRows(boolean showWarn)
    {
        for (RowPnl pnl : d_rows)
        {
            RecordCheckDesc.Row row = pnl.toRow();
            String msg = null;
            guiTextField bad = null;
            // The checks run in order: a value without a field name, then the field-name pattern,
            // then a numeric value for an ordering operator. "SURF_ID" and "XB(2)" pass the
            // pattern, while "surf_id" fails because only uppercase letters are allowed. With GT,
            // "1.5" passes and "abc" fails.
            if (row.field().isEmpty() && !row.value().isEmpty())
            {
                msg = Intl.intl("Please enter the field name of each row, e.g. SURF_ID.");
                bad = pnl.field;
            }
            else if (!row.field().isEmpty() && !row.field().matches("[A-Z_][A-Z0-9_]*(\\(.*\\))?"))
            {
                msg = String.format(Intl.intl("\"%s\" is not a field name."), row.field());
                bad = pnl.field;
            }
            else if (!row.field().isEmpty() && isOrder(row.op()) && !isNumber(row.value()))
            {
                msg = String.format(Intl.intl("The value of %s must be a number."), row.field());
                bad = pnl.value;
            }
            if (msg != null)
            {
                if (showWarn)
                {
                    guiDialog.showInvalidEntryMessage(d_rowsPnl, msg);
                    bad.requestFocusInWindow();
                }
                // The first invalid row stops validation, so only one message is shown.
                return false;
            }
        }
        // The type is trimmed and "&" removed before matching, so " &OBST" passes as OBST. Only
        // letters and underscores are allowed, and an empty type passes.
        String type = d_recordType.getText().trim().replace("&", "");
        if (!type.isEmpty() && !type.matches("[A-Za-z_]+"))
        {
            if (showWarn)
            {
                guiDialog.showInvalidEntryMessage(d_rowsPnl, String.format(Intl.intl("\"%s\" is not a record type."), type));
                d_recordType.requestFocusInWindow();
            }
            return false;
        }
        return true;
    }

    private static boolean isOrder(RecordCheckDesc.Op op)
    {
        return switch (op)
        {
            // The four ordering operators; every other operator is false.
            case LT, LE, GT, GE -> true;
            default -> false;
        };
    }

    private static boolean isNumber(String s)
    {
        try
        {
            Double.parseDouble(s.trim());
            return true;
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }
}
