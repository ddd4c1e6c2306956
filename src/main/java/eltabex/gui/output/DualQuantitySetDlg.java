/*
 * Provides a resizable dialog with two quantity selection tables, each backed by its own
 * QuantitySetUIModel built from a measurement set, a description and a maximum count. Most methods
 * forward the same call to the upper model and then the lower one, so subclasses lay out the
 * exposed scroll panes, labels and tables and save through taskSave. The reset button either opens
 * a popup holding Clear Selection plus the supplied actions, or clears both tables directly when
 * no actions are supplied. The window size is loaded from the two preference keys on construction
 * and stored back after each modal run.
 */
package eltabex.gui.output;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.TypedProp;

public class DualQuantitySetDlg extends guiDialog {
    private static final long serialVersionUID = 927491129375483009L;

    /**
     * The model that subclasses reach through getPyroMod and getFileOutput.
     */
    private final PyroMod               d_domain;
    private final QuantitySetUIModel    d_quantSetModelUpper;
    private final QuantitySetUIModel    d_quantSetModelLower;
    private final JButton               d_resetButton;
    /**
     * Preference properties whose key strings name where the dialog width and height are loaded
     * from and saved to.
     */
    private final TypedProp<Integer>    d_prefSizeX;
    private final TypedProp<Integer>    d_prefSizeY;

    public static final String          DLG     = "QuantityDlg";                // GUIComponent Key

    public DualQuantitySetDlg(PyroMod domain, JFrame owner, String title, String topTableDesc, String botTableDesc, AMeasurementSet msetTop,
            AMeasurementSet msetBot, int maxTopQuantities, int maxBotQuantities, TypedProp<Integer> prefSizeX, TypedProp<Integer> prefSizeY,
            Action... actions) {
        super(owner, title, 9);
        d_domain = domain;

        d_quantSetModelUpper = new QuantitySetUIModel(msetTop, topTableDesc, maxTopQuantities);
        d_quantSetModelLower = new QuantitySetUIModel(msetBot, botTableDesc, maxBotQuantities);

        d_prefSizeX = prefSizeX;
        d_prefSizeY = prefSizeY;

        // Each supplied action receives this dialog under the DLG key so its actionPerformed can
        // find the dialog through getValue(DLG); Clear Selection is always the first menu entry.
        if (actions.length > 0) {

            JPopupMenu resetMenu = new JPopupMenu();
            resetMenu.add(new ClearAction(Intl.intl("Clear Selection")));
            for (Action a : actions) {
                a.putValue(DLG, this);
                resetMenu.add(a);
            }
            d_resetButton = new JButton(Intl.intl("Reset..."));
            d_resetButton.addActionListener(evt -> {
                // The popup opens at x = 1 and y equal to the button's height, which places it
                // just below the button's bottom edge.
                final int x = 1;
                final int y = d_resetButton.getSize().height;
                resetMenu.show(d_resetButton, x, y);
            });
        }
        else {
            // No reset actions, simply create a clear all quantities button
            d_resetButton = new JButton(Intl.intl("Clear Selection"));
            d_resetButton.addActionListener(evt -> clearSelection());
        }

        // Allow the dialog to be resized
        setResizable(true);
        setMinimumSizeEnabled(true);
        // Restores the last stored size under the key strings of the two preference properties;
        // doModal saves under the same keys.
        loadPreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
    }

    protected String getTaskDesc() { return Intl.intl("Save Quantities"); }

    @Override
    public int doModal() {
        // The size is saved after the modal run returns, whatever its result, so the next dialog
        // opens at the size it was left at.
        int result = super.doModal();
        savePreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
        return result;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The upper table is checked first and the method stops at the first count over its limit,
        // returning false without reaching the superclass check; with showWarn false no message
        // appears but the result is still false. For a limit of 3 the untranslated message reads
        // "Please choose no more than 3 quantities."
        String baseWarnString = Intl.intl("Please choose no more than %d quantities.");
        if (!d_quantSetModelUpper.isValidSelCount()) {
            if (showWarn) {
                JOptionPane.showMessageDialog(this, String.format(baseWarnString, d_quantSetModelUpper.getMaxAllowedQuants()),
                        Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        if (!d_quantSetModelLower.isValidSelCount()) {
            if (showWarn) {
                JOptionPane.showMessageDialog(this, String.format(baseWarnString, d_quantSetModelLower.getMaxAllowedQuants()), Intl.intl("Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        return super.validateData(showWarn, allowModify);
    }

    /**
     * Both tables receive the whole set; which quantities each one applies is left to its
     * QuantitySetUIModel.
     */
    public void selectQuantities(Set<IQuantity> quantities) {
        d_quantSetModelUpper.selectQuantities(quantities);
        d_quantSetModelLower.selectQuantities(quantities);
    }

    public void updateUI() {
        d_quantSetModelUpper.updateUI();
        d_quantSetModelLower.updateUI();
    }

    /**
     * Saves the upper selection and then the lower one into the same undo session.
     */
    protected void taskSave(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
        d_quantSetModelUpper.taskSave(undo);
        d_quantSetModelLower.taskSave(undo);
    }

    protected void updateNumQuantsSelected() {
        d_quantSetModelUpper.updateNumQuantsSelected();
        d_quantSetModelLower.updateNumQuantsSelected();
    }

    /**
     * True when either table's model contains the quantity.
     */
    public boolean containsQauntity(IQuantity quantity) { return d_quantSetModelUpper.containsQauntity(quantity)
            || d_quantSetModelLower.containsQauntity(quantity); }

    protected void updateMeasurementTableModel() {
        d_quantSetModelUpper.updateMeasurementTableModel();
        d_quantSetModelLower.updateMeasurementTableModel();
    }

    public PyroMod getPyroMod() { return d_domain; }

    public SimParams.FileOutput getFileOutput() { return d_domain.getSimParams().getFileOutput(); }

    public JScrollPane getspEnabledQuantitiesTop() { return d_quantSetModelUpper.getspEnabledQuantities(); }

    public JScrollPane getspEnabledQuantitiesBot() { return d_quantSetModelLower.getspEnabledQuantities(); }

    public guiLabel getNumberTopQuantsChosen() { return d_quantSetModelUpper.getNumberQuantsChosen(); }

    public guiLabel getNumberBotQuantsChosen() { return d_quantSetModelLower.getNumberQuantsChosen(); }

    public guiTable getQuantitiesTableTop() { return d_quantSetModelUpper.getQuantitiesTable(); }

    public guiTable getQuantitiesTableBot() { return d_quantSetModelLower.getQuantitiesTable(); }

    public JButton getResetButton() { return d_resetButton; }

    /**
     * Menu entry placed first in the reset popup; it clears both tables.
     */
    protected class ClearAction extends guiAction {
        private static final long serialVersionUID = -384756182938888273L;

        public ClearAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            clearSelection();
        }
    }

    /**
     * Clears both tables; used by the plain Clear Selection button and by ClearAction.
     */
    protected void clearSelection() {
        d_quantSetModelUpper.clearSelection();
        d_quantSetModelLower.clearSelection();
    }
}
