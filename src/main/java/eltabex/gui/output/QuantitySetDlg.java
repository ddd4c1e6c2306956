package eltabex.gui.output;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.SplitButton;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.TypedProp;

/**
 * Dialog that edits the quantities of one measurement set through a checkbox table, capping the
 * count at a maximum and saving through an undoable task.
 */
public class QuantitySetDlg extends guiDialog
{
  private static final long serialVersionUID = 6869169854791368907L;

  private final PyroMod d_pyromod;

  private final AMeasurementSet d_measurementSet;
  private MeasurementTableModel d_model;

  private final guiTable d_tEnabledQuantities;
  private final JScrollPane d_spEnabledQuantities;
  private final guiLabel d_lNumberQuansChosen;
  private final guiLabel d_velSignLbl;
  private final guiComboBox<VelocitySign> d_velSignCB;
  private final int d_maxQuantities;
  private final JButton d_resetButton;

  private final TypedProp<Integer> d_prefSizeX;
  private final TypedProp<Integer> d_prefSizeY;

  public final static String DLG = "QuantityDlg";

  /**
   * Dlg for selecting the quantities of a measurement set.
   *
   * @param owner JFrame
   * @param title String
   * @param mset AMeasurementSet  The measurement set that is being changed
   * @param maxQuantities int  The maximum number of quantities that can be chosen.  validateData() returns false if the number is exceeded
   * @param prefSizeX TypedProp  Preference holding the dialog width
   * @param prefSizeY TypedProp  Preference holding the dialog height
   * @param actions  Actions  These actions are put into the reset button's
   *   popup menu as shortcuts
   */
  public QuantitySetDlg(final JFrame owner, final String title,
      final AMeasurementSet mset, final int maxQuantities,
      final TypedProp<Integer> prefSizeX, final TypedProp<Integer> prefSizeY,
      final Action... actions)
  {
    // The edits only reach the measurement set through taskSaveValues, so closing without saving
    // leaves it as it was.
    super(owner, title, 9);
    d_pyromod = ((EltaBex) Application.getApp()).getMediator();
    d_measurementSet = mset;
    d_maxQuantities = maxQuantities;
    d_prefSizeX = prefSizeX;
    d_prefSizeY = prefSizeY;

    //set up the model and table
    d_model = new MeasurementTableModel(d_measurementSet.getOutputType());
    d_tEnabledQuantities = new guiTable(d_model, 0);
    d_tEnabledQuantities.setCellSelectionEnabled(false);
    d_tEnabledQuantities.setShowVerticalLines(false);
    d_spEnabledQuantities = new JScrollPane(d_tEnabledQuantities);

    d_lNumberQuansChosen = new guiLabel(Intl.intl("0 Quantities Chosen"));
    getNumberQuansChosen().setForeground(Color.BLUE);

    // Column widths are capped at 200 and the checkbox column is then pinned to its preferred
    // width so it never grows when the dialog is resized.
    d_tEnabledQuantities.autoSizeColumns(true, 200);
    TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
    checkCol.setMaxWidth(checkCol.getPreferredWidth());

    d_velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
    d_velSignCB = new guiComboBox<VelocitySign>(VelocitySign.values());
    getVelSignLbl().setToolTipText("PLOT3D_VELO_INDEX");

    // With extra actions the button opens a popup holding Clear plus those actions; with none it
    // clears directly.
    if (actions.length > 0)
    {
      final JPopupMenu resetMenu = new JPopupMenu();
      resetMenu.add(new ClearAction(Intl.intl("Clear Selection")));

      // Add all the actions to the popup
      for (final Action action : actions)
      {
        // Each action gets this dialog stored under the DLG key so it can find the dialog it was
        // invoked from.
        action.putValue(DLG, this);
        resetMenu.add(action);
      }

      d_resetButton = new JButton(Intl.intl("Reset..."));

      // The button brings up the popup menu.
      d_resetButton.addActionListener(evt -> {
        // The popup opens just below the button, offset one pixel from its left edge.
        final int x = 1;
        final int y = d_resetButton.getSize().height;
        resetMenu.show(d_resetButton, x, y);
      });
    }
    else
    {
      d_resetButton = new JButton(Intl.intl("Clear Selection"));
      d_resetButton.addActionListener(evt -> clearSelection());
    }

    //add the change listeners
    loadValues();
    d_model.addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(final TableModelEvent e)
      {
        updateNumQuansSelected();
        updateVelSign();
      }
    });

    setResizable(true);
    setMinimumSizeEnabled(true);
    // The saved width and height preferences are looked up by the keys of the two TypedProps.
    loadPreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
  }

  protected String getTaskDesc()
  {
    return Intl.intl("Save Quantities");
  }

  /**
   * Display the dlg.  When the dlg is closed remember the new preferred size.
   */
  @Override
  public int doModal()
  {
    final int result = super.doModal();
    // The size is saved however the dialog closes, OK or cancel.
    savePreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
    return result;
  }

  /**
   * Check if count is exceeded before allowing handling of OK.
   */
  @Override
  public boolean validateData(final boolean showWarn, final boolean allowModify)
  {
    final int count = countSelQuantities();
    // Exceeding the maximum shows an error and blocks OK; reaching it exactly is allowed.
    if (count > d_maxQuantities)
    {
      JOptionPane.showMessageDialog(
          this,
          String.format(Intl
              .intl("Please choose no more than %d quantities."),
              d_maxQuantities),
          Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return super.validateData(showWarn, allowModify);
  }

  public void loadValues()
  {
    d_model.loadValues(d_measurementSet.getQuantities());
    // The velocity sign is copied into the combo box only when the set holds Velocity, which is
    // looked up by a freshly created instance, so this relies on quantity equality rather than
    // identity.
    if (d_measurementSet.getQuantities()
        .contains(Quantity.VELOCITY.create()))
    {
      getVelSignCB().setSelectedItem(d_measurementSet.getVelocitySign());
    }
    updateNumQuansSelected();
    updateVelSign();
  }

  /**
   * Select the given set of quantities.
   * 
   * @param quantities Quantities to be selected.
   */
  public void selectQuantities(final Set<IQuantity> quantities)
  {
    for (final IQuantity quantity : quantities)
    {
      // A quantity not present in the table gives a null index here, which fails when it is
      // unboxed for setValueAt.
      final Integer idx = d_model.getIxMap().get(quantity);
      d_tEnabledQuantities.setValueAt(Boolean.TRUE, idx, 0);
    }
  }

  public void updateUI()
  {
    d_tEnabledQuantities.updateUI();
  }

  /** Returns the list of selected quantities in the dialog. */
  protected Collection<IQuantity> getSelectedQuantities()
  {
    return d_model.saveValues();
  }

  /** Method for subclasses to save values to unod session task. */
  protected void taskSaveValues(
      final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo)
  {
    final Collection<IQuantity> measurements = getSelectedQuantities();
    // Captures the old quantities and velocity sign inside run so that undo restores exactly what
    // this save replaced.
    final var quantitySetSaver = new Object()
    {
      private List<IQuantity> d_oldMeasurements;
      private VelocitySign d_oldVelocitySign;

      public void undo()
      {
        d_measurementSet.setQuantities(d_oldMeasurements);
        d_measurementSet.setVelocitySign(d_oldVelocitySign);
      }

      public void run()
      {
        // The old list is copied because the live list may be replaced or changed by
        // setQuantities.
        d_oldMeasurements = new ArrayList<IQuantity>(
            d_measurementSet.getQuantities());
        d_measurementSet.setQuantities(measurements);

        // The old sign is recorded even when the new set lacks Velocity, so undo always restores
        // it.
        d_oldVelocitySign = d_measurementSet.getVelocitySign();
        if (d_measurementSet.getQuantities()
            .contains(Quantity.VELOCITY.create()))
        {
          d_measurementSet.setVelocitySign(
              (VelocitySign) getVelSignCB().getSelectedItem());
        }
      }
    };
    // run is performed immediately and recorded, with undo, in the given session.
    Tasks.taskConvertToUndoOpAndPerform(undo, quantitySetSaver::run,
        quantitySetSaver::undo);
  }

  /** Return the number of quantities that are selected. */
  private int countSelQuantities()
  {
    int count = 0;
    for (int row = 0; row < d_tEnabledQuantities.getRowCount(); row++)
    {
      // Column 0 holds a Boolean for every row; a null there would fail on unboxing.
      final boolean selected = ((Boolean) d_tEnabledQuantities.getValueAt(
          row, 0)).booleanValue();
      if (selected)
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Sets the text label that indicates how many measurements have been chosen
   * by the user. If the number of measurements is excessive the text will show
   * in red. Otherwise it is blue. The text lable will show "n quantities
   * chosen" if no max has been set or "n/m quantities chosen" if it has.
   */
  protected void updateNumQuansSelected()
  {
    final int count = countSelQuantities();
    final Color color = (count > d_maxQuantities) ? Color.RED : Color.BLUE;
    getNumberQuansChosen().setForeground(color);
    // Integer.MAX_VALUE as the maximum means no limit, so the "n/m" form is dropped; for example a
    // maximum of 5 with 6 checked shows "6/5" in red.
    final String text = (d_maxQuantities < Integer.MAX_VALUE)
        ? String.format(Intl.intl("%d/%d Quantities Chosen"),
            count, d_maxQuantities)
        : String.format(Intl.intl("%d Quantities Chosen"), count);
    getNumberQuansChosen().setText(text);
  }

  /**
   * Enable or disable the velocity sign options depending on whether Velocity
   * is selected or not.
   */
  protected void updateVelSign()
  {
    final Integer ix = d_model.getIxMap().get(Quantity.VELOCITY.create());
    // When Velocity is not a row in the table, the controls keep whatever enabled state they had.
    if (ix != null)
    {
      final boolean enabled = d_model.getEnableStatus(ix);
      getVelSignCB().setEnabled(enabled);
      getVelSignLbl().setEnabled(enabled);
    }
  }

  /**
   * Detemine if the quantity is selected.
   * 
   * @param msr IQuantity to check.
   * @return True if selected.
   */
  protected boolean isMsrSelected(final IQuantity msr)
  {
    return d_model.isMsrSelected(msr);
  }

  /**
   * Check if the list of quantities contains THIS quantity.
   * 
   * @param quantity the quantity to check for.
   * @return True if it is in list.
   */
  public boolean containsQauntity(final IQuantity quantity)
  {
    return d_model.getIxMap().containsKey(quantity);
  }

  /** Rebuild the table model, keeping the current selection. */
  protected void updateMeasurementTableModel()
  {
    // The selection is read from the old model before it is replaced, because the new model starts
    // out empty.
    final Collection<IQuantity> quantities = d_model.saveValues();
    final int maxColWidth = 200;

    // Unlike the constructor, the new model is built from the output type only.
    d_model = new MeasurementTableModel(d_measurementSet.getOutputType());
    d_tEnabledQuantities.setModel(d_model);

    //calc column widths and limit the check column to its preferred width
    d_tEnabledQuantities.autoSizeColumns(true, maxColWidth);
    TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
    checkCol.setMaxWidth(checkCol.getPreferredWidth());

    //add the change listeners
    d_model.addTableModelListener(new TableModelListener()
    {
      @Override
      public void tableChanged(final TableModelEvent e)
      {
        updateNumQuansSelected();
        updateVelSign();
      }
    });

    // Update with saved values.
    d_model.loadValues(new HashSet<IQuantity>(quantities));
  }

  /**
   * @return PyroMod the base pyro object.
   */
  public PyroMod getPyroMod()
  {
    return d_pyromod;
  }

  /**
   * Get the general file output params.
   * 
   * @return SimParams.FileOutput The general file output params.
   */
  public SimParams.FileOutput getFileOutput()
  {
    return d_pyromod.getSimParams().getFileOutput();
  }

  /** Return the scroller for the EnableQuantities table. */
  public JScrollPane getspEnabledQuantities()
  {
    return d_spEnabledQuantities;
  }

  /** Return the label with the num quantities chosen. */
  public guiLabel getNumberQuansChosen()
  {
    return d_lNumberQuansChosen;
  }

  /** Return the Velocity sign label. */
  public guiLabel getVelSignLbl()
  {
    return d_velSignLbl;
  }

  /** Return the Velocity Sign CB. */
  public guiComboBox<VelocitySign> getVelSignCB()
  {
    return d_velSignCB;
  }

  /** Return the quantities table. */
  public guiTable getQuantitiesTable()
  {
    return d_tEnabledQuantities;
  }

  /** Return the reset button */
  public JButton getResetButton()
  {
    return d_resetButton;
  }

  /**
   * Opens a SplitButton's menu just below it; events from any other source do nothing.
   */
  protected class ResetAction extends guiAction
  {
    private static final long serialVersionUID = -5099678688259771817L;

    public ResetAction(final String name)
    {
      super(name);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
      if (e.getSource() instanceof SplitButton)
      {
        final SplitButton btn = (SplitButton) e.getSource();
        final JPopupMenu menu = btn.getMenu();
        final int x = 0;
        final int y = btn.getPreferredSize().height;
        menu.show(btn, x, y);
      }
    }
  }

  /**
   * Clear the current quantity selection. This method should only be called
   * from actions executed from the UI thread.
   */
  protected void clearSelection()
  {
    for (int row = 0; row < d_tEnabledQuantities.getRowCount(); row++)
    {
      d_tEnabledQuantities.setValueAt(Boolean.FALSE, row, 0);
    }
    // The label is refreshed explicitly, while the velocity controls follow only through the model
    // listener.
    d_tEnabledQuantities.updateUI();
    updateNumQuansSelected();
  }

  protected class ClearAction extends guiAction
  {
    private static final long serialVersionUID = -2553535237002728307L;

    public ClearAction(final String name)
    {
      super(name);
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
      clearSelection();
    }
  }

}
