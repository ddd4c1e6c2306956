package eltabex.gui.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;

/**
 * A checkbox table of every quantity usable in an output (a QuantityUtil.OUT_ mask), those
 * referring to model objects (species, particles, ...) included: column 0 holds whether the
 * quantity is chosen, column 1 its description.
 */
public class MeasurementTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private final String d_quantityHeader;
    private final List<IQuantity> d_quantities;
    private final boolean[] d_enabled;
    private final Map<IQuantity, Integer> d_ixMap = new HashMap<>();

    public MeasurementTableModel(long outputType)
    {
        this(outputType, Intl.intl("Quantity"));
    }

    /** @param measurementType the title of the quantity column */
    public MeasurementTableModel(long outputType, String measurementType)
    {
        d_quantityHeader = measurementType;
        EltaBex app = EltaBex.getApp();
        // With no running application, a null model is passed to generateAllQuantities.
        PyroMod model = app == null ? null : app.getMediator();
        d_quantities = QuantityUtil.generateAllQuantities(model, new QuantityUtil.TypeFilter(outputType), true);
        // d_enabled runs parallel to d_quantities. Both are fixed at construction, so quantities
        // the model gains later appear only in a new table model.
        d_enabled = new boolean[d_quantities.size()];
        for (int i = 0; i < d_quantities.size(); i++)
            d_ixMap.put(d_quantities.get(i), i);
    }

    /** @return the row of each quantity of the table */
    public Map<IQuantity, Integer> getIxMap() { return Collections.unmodifiableMap(d_ixMap); }

    public boolean getEnableStatus(int row) { return d_enabled[row]; }

    public boolean isMsrSelected(IQuantity q)
    {
        Integer ix = d_ixMap.get(q);
        // A quantity the table does not offer counts as not selected.
        return ix != null && d_enabled[ix];
    }

    /** Checks exactly the given quantities (those the table does not offer are ignored). */
    public void loadValues(Collection<IQuantity> quantities)
    {
        for (int i = 0; i < d_enabled.length; i++)
            d_enabled[i] = quantities.contains(d_quantities.get(i));
        fireTableDataChanged();
    }

    /** @return the checked quantities, in table order */
    public List<IQuantity> saveValues()
    {
        List<IQuantity> result = new ArrayList<>();
        for (int i = 0; i < d_enabled.length; i++)
            if (d_enabled[i])
                result.add(d_quantities.get(i));
        return result;
    }

    @Override
    public int getRowCount() { return d_quantities.size(); }

    @Override
    public int getColumnCount() { return 2; }

    @Override
    public String getColumnName(int col) { return col == 0 ? Intl.intl("Output") : d_quantityHeader; }

    @Override
    public Class<?> getColumnClass(int col) { return col == 0 ? Boolean.class : String.class; }

    @Override
    public boolean isCellEditable(int row, int col) { return col == 0; }

    @Override
    public Object getValueAt(int row, int col)
    {
        // Column 0 returns a boxed Boolean to match getColumnClass, so the table draws a checkbox.
        return col == 0 ? (Object) d_enabled[row] : d_quantities.get(row).getDescription();
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
        // Anything other than a Boolean in column 0 is ignored without a change event.
        if (col != 0 || !(value instanceof Boolean b))
            return;
        d_enabled[row] = b;
        fireTableCellUpdated(row, col);
    }
}
