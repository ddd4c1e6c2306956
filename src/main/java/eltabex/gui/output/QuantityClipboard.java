package eltabex.gui.output;

import java.util.List;
import java.util.function.Predicate;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.gui.table.guiTable;

/**
 * Copies a quantity cell as its description and pastes text back as the quantity of the current
 * model (passing the filter) with that description, or else with that FDS name.
 */
public class QuantityClipboard implements guiTable.ColumnClipboard
{
    private final Predicate<Quantity> d_filter;

    public QuantityClipboard(Predicate<Quantity> filter)
    {
        d_filter = filter;
    }

    @Override
    public String toClipboard(Object value)
    {
        return value instanceof IQuantity q ? q.getDescription() : "";
    }

    @Override
    public Object fromClipboard(String text)
    {
        // Null or blank text pastes no quantity.
        if (text == null || text.isBlank())
            return null;
        String t = text.trim();
        EltaBex app = EltaBex.getApp();
        PyroMod model = app == null ? null : app.getMediator();
        // The list is regenerated on each paste, so it reflects the model as it is now.
        List<IQuantity> quantities = QuantityUtil.generateAllQuantities(model, d_filter, false);
        for (IQuantity q : quantities)
            if (q.getDescription().equalsIgnoreCase(t))
                return q;
        // A description match, case-insensitive and first found, always takes precedence. Only
        // quantities with no arguments are matched by FDS name.
        for (IQuantity q : quantities)
            if (q.get().getNumArgs() == 0 && q.get().fdsName.equalsIgnoreCase(t))
                return q;
        return null;
    }
}
