/*
 * Asks for a new floor's name and elevation in a modal dialog and hands the accepted floor to a
 * callback. open blocks in setVisible until the dialog is disposed, then passes on d_result if one
 * was set. The constructor suggests an elevation and a free name, and each edit refreshes a
 * preview label. accept checks the input and only sets d_result and closes when the name is
 * non-empty, unused and the elevation is valid.
 */
package eltabex.gui.floorview;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jscience.physics.units.SI;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Asks for the name and elevation of a new floor. The suggested elevation is one storey (3 m) above
 * the highest existing floor; names must be unique among the floors.
 */
public class NewFloorDlg extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * In metres; the elevation field holds metres internally.
     */
    private static final double STOREY_HEIGHT = 3.0;

    private final List<Floor> d_floors;
    private final JTextField d_name = new JTextField(16);
    private final ValueField<UnitDouble> d_elevation;
    private final JLabel d_preview = new JLabel();
    /**
     * Set only by accept, so it stays null on Cancel or when the window is closed.
     */
    private Floor d_result;

    /** Opens the dialog; onAdd receives the new floor if the user accepts. */
    public static void open(Frame owner, List<Floor> floors, Consumer<Floor> onAdd) {
        NewFloorDlg dlg = new NewFloorDlg(owner, floors);
        // The dialog is modal, so this call returns only after accept or Cancel has disposed it.
        dlg.setVisible(true);
        if (dlg.d_result != null)
            onAdd.accept(dlg.d_result);
    }

    private NewFloorDlg(Frame owner, List<Floor> floors) {
        super(owner, Intl.intl("New Floor"), true);
        d_floors = floors;

        // NaN marks that no floor with an elevation has been seen yet. For example, floors at 0 m
        // and 3.5 m suggest 6.5 m, while no floors with an elevation suggest 0 m.
        double top = Double.NaN;
        for (Floor f : floors) {
            UnitDouble e = f.getElevation();
            if (e != null) top = Double.isNaN(top) ? e.getValue(SI.METER) : Math.max(top, e.getValue(SI.METER));
        }
        double elev = Double.isNaN(top) ? 0 : top + STOREY_HEIGHT;
        // The field shows lengths in the application's length unit, or in metres when there is no
        // application or unit system.
        IUnitSrc lengthSrc = () -> EltaBex.getApp() != null && EltaBex.getApp().getUnitSystem() != null
                ? EltaBex.getApp().getUnitSystem().getLengthUnit() : SI.METER;
        d_elevation = ValueFields.udFld(elev, SI.METER, lengthSrc);
        d_name.setText(uniqueName());

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0; c.gridy = 0;
        form.add(new JLabel(Intl.intl("Name:")), c);
        // The fill and weight let the field stretch with the dialog, and they are reset for the
        // next label so labels keep their natural width.
        c.gridx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        form.add(d_name, c);
        c.gridx = 0; c.gridy = 1; c.fill = GridBagConstraints.NONE; c.weightx = 0;
        form.add(new JLabel(Intl.intl("Elevation:")), c);
        c.gridx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        form.add(d_elevation, c);
        // The preview spans both columns under the fields.
        c.gridx = 0; c.gridy = 2; c.gridwidth = 2;
        form.add(d_preview, c);

        JButton ok = new JButton(Intl.intl("OK"));
        JButton cancel = new JButton(Intl.intl("Cancel"));
        ok.addActionListener(e -> accept());
        cancel.addActionListener(e -> dispose());
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btns.add(ok);
        btns.add(cancel);

        d_name.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updatePreview(); }
            @Override public void removeUpdate(DocumentEvent e) { updatePreview(); }
            @Override public void changedUpdate(DocumentEvent e) { updatePreview(); }
        });
        // The elevation field is watched through its value property, so the preview follows
        // committed values.
        d_elevation.addPropertyChangeListener("value", e -> updatePreview());
        updatePreview();

        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(btns, BorderLayout.SOUTH);
        // Pressing Enter runs accept.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    private String uniqueName() {
        // Starts from the floor count plus one and counts up until a name is free. For example,
        // with two floors it tries Floor 3, then Floor 4 if that is taken. The loop always ends
        // because the list is finite.
        for (int i = d_floors.size() + 1;; i++) {
            String name = Intl.intl("Floor") + " " + i;
            if (!nameTaken(name)) return name;
        }
    }

    private boolean nameTaken(String name) {
        // Case-insensitive, so a name differing only in case counts as taken; a floor with a null
        // name never matches.
        return d_floors.stream().anyMatch(f -> name.equalsIgnoreCase(f.getName()));
    }

    private void updatePreview() {
        UnitDouble elev = d_elevation.getValue();
        String name = d_name.getText().trim();
        // A single space rather than empty text keeps the label's height, so the dialog does not
        // jump as the preview appears or disappears.
        d_preview.setText(elev == null || name.isEmpty() ? " " : TVEntryPoints.FloorEP.getName(name, elev));
    }

    private void accept() {
        String name = d_name.getText().trim();
        UnitDouble elev = d_elevation.getValue();
        // The checks run in order, and only the first failing one is reported.
        String err = name.isEmpty() ? Intl.intl("Enter a name for the floor.")
                : nameTaken(name) ? Intl.intl("A floor with this name already exists.")
                : elev == null ? Intl.intl("Enter a valid elevation.") : null;
        if (err != null) {
            JOptionPane.showMessageDialog(this, err, Intl.intl("New Floor"), JOptionPane.ERROR_MESSAGE);
            // On an error the dialog stays open with the input intact.
            return;
        }
        // The stored name is trimmed, the same form that nameTaken checked.
        d_result = new Floor(name, elev);
        dispose();
    }
}
