package eltabex.gui.output;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;

/**
 * Non-dialog counterpart of QuantitySetDlg that holds the quantity table, count label and
 * velocity-sign controls for embedding elsewhere.
 */
public class QuantitySetUIModel
{
  private final AMeasurementSet d_measurementSet;
  private MeasurementTableModel d_model;

  private final guiTable d_tEnabledQuantities;
  private final JScrollPane d_spEnabledQuantities;
  private final guiLabel d_lNumberQuantsChosen;
  private final guiLabel d_velSignLbl;
  private final guiComboBox<VelocitySign> d_velSignCB;
  private final int d_maxQuantities;

  /**
   * UI model for choosing the quantities of a measurement set.
   *
   * @param mset AMeasurementSet  The measurement set that is being changed
   * @param measurementType String  Passed on to the table model
   * @param maxQuantities int  The maximum number of quantities that can be chosen.
   */
  public QuantitySetUIModel(final AMeasurementSet mset,
      final String measurementType, final int maxQuantities)
  {
    super();
    d_measurementSet = mset;
    d_maxQuantities = maxQuantities;

    //set up the model and table
    d_model = new MeasurementTableModel(d_measurementSet.getOutputType(),
        measurementType);
    d_tEnabledQuantities = new guiTable(d_model, 0);
    d_tEnabledQuantities.setCellSelectionEnabled(false);
    d_tEnabledQuantities.setShowVerticalLines(false);
    d_spEnabledQuantities = new JScrollPane(d_tEnabledQuantities);

    d_lNumberQuantsChosen = new guiLabel(Intl.intl("0 Quantities Chosen"));
    d_lNumberQuantsChosen.setForeground(Color.BLUE);

    // Column widths are capped at 200 and the checkbox column is pinned to its preferred width.
    d_tEnabledQuantities.autoSizeColumns(true, 200);
    final TableColumn checkCol = d_tEnabledQuantities.getColumnModel()
        .getColumn(0);
    checkCol.setMaxWidth(checkCol.getPreferredWidth());

    d_velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
    d_velSignCB = new guiComboBox<VelocitySign>(VelocitySign.values());
    d_velSignLbl.setToolTipText("PLOT3D_VELO_INDEX");

    //add the change listeners
    loadValues();
    d_model.addTableModelListener(e -> {
      updateNumQuantsSelected();
      updateVelSign();
    });
  }

  public void loadValues()
  {
    d_model.loadValues(d_measurementSet.getQuantities());
    // The velocity sign is taken from the set only when the set holds Velocity, found through
    // equality with a new instance.
    if (d_measurementSet.getQuantities()
        .contains(Quantity.VELOCITY.create()))
    {
      d_velSignCB.setSelectedItem(d_measurementSet.getVelocitySign());
    }
    updateNumQuantsSelected();
    updateVelSign();
  }

  /**
   * Select the given set of quantities.
   * 
   * @param quants Quantities to be selected.
   */
  public void selectQuantities(final Set<IQuantity> quants)
  {
    for (final IQuantity quant : quants)
    {
      // A quantity not in the table (one for the other table of a DualQuantitySetDlg, which
      // gives both tables the same set) is skipped.
      final Integer ix = d_model.getIxMap().get(quant);
      if (ix != null)
        d_tEnabledQuantities.setValueAt(Boolean.TRUE, ix, 0);
    }
  }

  /** Returns the list of selected quantities in the table. */
  public Collection<IQuantity> getSelectedQuantities()
  {
    return d_model.saveValues();
  }

  /** Force the table to redraw. */
  public void updateUI()
  {
    d_tEnabledQuantities.updateUI();
  }

  /** Method for subclasses to save values to unod session task. */
  protected void taskSave(
      final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo)
  {
    final Collection<IQuantity> measurements = getSelectedQuantities();
    // Records the prior quantities and velocity sign during run so that undo restores what this
    // save replaced.
    final var saver = new Object()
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
        // The old list is copied before setQuantities replaces the contents.
        d_oldMeasurements = new ArrayList<IQuantity>(
            d_measurementSet.getQuantities());
        d_measurementSet.setQuantities(measurements);

        // The old sign is always kept so undo can restore it even if the new set drops Velocity.
        d_oldVelocitySign = d_measurementSet.getVelocitySign();
        if (d_measurementSet.getQuantities()
            .contains(Quantity.VELOCITY.create()))
        {
          d_measurementSet.setVelocitySign(d_velSignCB.getSelectedItem());
        }
      }
    };
    Tasks.taskConvertToUndoOpAndPerform(undo, saver::run, saver::undo);
  }

  /**
   * Check that no more than the maximum number of quantities are selected.
   * 
   * @return True if table is in valid state.
   */
  public boolean isValidSelCount()
  {
    // Reaching the maximum exactly counts as valid.
    return countSelQuantities() <= d_maxQuantities;
  }

  /** Return the number of quantities that are selected. */
  public int countSelQuantities()
  {
    int count = 0;
    for (int row = 0; row < d_tEnabledQuantities.getRowCount(); row++)
    {
      final boolean selected = 
          ((Boolean) d_tEnabledQuantities.getValueAt(row, 0))
              .booleanValue();
      if (selected)
        count++;
    }
    return count;
  }

  /** Return the maximum number of allowed quantities. */
  public int getMaxAllowedQuants()
  {
    return d_maxQuantities;
  }

  /**
   * Sets the text label that indicates how many measurements have been chosen
   * by the user. If the number of measurements is excessive the text will show
   * in red. Otherwise it is blue. The text lable will show "n quantities
   * chosen" if no max has been set or "n/m quantities chosen" if it has.
   */
  public void updateNumQuantsSelected()
  {
    final int count = countSelQuantities();
    final Color color = (count > d_maxQuantities) ? Color.RED : Color.BLUE;
    d_lNumberQuantsChosen.setForeground(color);
    // Integer.MAX_VALUE means no limit and shows only "n Quantities Chosen"; over the limit the
    // text turns red.
    final String text = (d_maxQuantities < Integer.MAX_VALUE)
        ? String.format(Intl.intl("%d/%d Quantities Chosen"), count,
            d_maxQuantities)
        : String.format(Intl.intl("%d Quantities Chosen"), count);
    d_lNumberQuantsChosen.setText(text);
  }

  /**
   * Enable or disable the velocity sign options depending on whether Velocity
   * is selected or not.
   */
  public void updateVelSign()
  {
    final Integer ix = d_model.getIxMap().get(Quantity.VELOCITY.create());
    // If Velocity is not a row, the controls keep their current enabled state.
    if (ix != null)
    {
      final boolean enabled = d_model.getEnableStatus(ix);
      d_velSignLbl.setEnabled(enabled);
      d_velSignCB.setEnabled(enabled);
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
    // The selection is saved from the old model before it is replaced by a new, empty one.
    final Collection<IQuantity> quantities = d_model.saveValues();
    final int maxColWidth = 200;

    // This rebuild omits the measurement type that the constructor passed.
    d_model = new MeasurementTableModel(d_measurementSet.getOutputType());
    d_tEnabledQuantities.setModel(d_model);

    //calc column widths and limit the check column to its preferred width
    d_tEnabledQuantities.autoSizeColumns(true, maxColWidth);
    final TableColumn checkCol = d_tEnabledQuantities.getColumnModel()
        .getColumn(0);
    checkCol.setMaxWidth(checkCol.getPreferredWidth());

    //add the change listeners
    d_model.addTableModelListener(e -> {
      updateNumQuantsSelected();
      updateVelSign();
    });

    // Update with saved values.
    d_model.loadValues(new HashSet<IQuantity>(quantities));
  }

  /** Return the scroller for the EnableQuantities table. */
  public JScrollPane getspEnabledQuantities()
  {
    return d_spEnabledQuantities;
  }

  /** Return the label with the num quantities chosen. */
  public guiLabel getNumberQuantsChosen()
  {
    return d_lNumberQuantsChosen;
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

  /**
   * Clear the current quantity selection. This method should only be called
   * from actions executed from the UI thread.
   */
  public void clearSelection()
  {
    for (int i = 0; i < d_tEnabledQuantities.getRowCount(); i++)
    {
      d_tEnabledQuantities.setValueAt(Boolean.FALSE, i, 0);
    }
    d_tEnabledQuantities.updateUI();
    updateNumQuantsSelected();
  }
}
