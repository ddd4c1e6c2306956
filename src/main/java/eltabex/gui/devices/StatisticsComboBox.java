package eltabex.gui.devices;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;

import thunderheadeng.gui.guiComboBox;

/**
 * A choice of statistic (null for none, shown by the null name). Statistics that may not suit the
 * current quantity or the other statistic show greyed with a note; they can still be chosen.
 */
public class StatisticsComboBox extends guiComboBox<QuantityStat>
{
    /**
     * Serial version kept fixed because the class inherits Serializable through Swing.
     */
    private static final long serialVersionUID = 1L;

    private String d_nullName;
    private Quantity d_quantity;
    private QuantityStat d_otherStat;

    public StatisticsComboBox(List<QuantityStat> options)
    {
        this(Intl.intl("None"), options);
    }

    public StatisticsComboBox(String nullName, List<QuantityStat> options)
    {
        d_nullName = nullName;
        for (QuantityStat s : options)
            addItem(s);
        setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
            {
                // Let the default renderer set colours, font and border first, so only the text
                // and grey foreground below are changed.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof QuantityStat stat)
                {
                    boolean ok = isCompatible(stat);
                    setText(ok ? stat.displayName : stat.displayName + " " + Intl.intl("(may be incompatible)"));
                    // A selected row keeps the selection foreground so it stays readable against
                    // the selection background.
                    if (!ok && !isSelected)
                        setForeground(Color.GRAY);
                }
                else
                    setText(d_nullName);
                return this;
            }
        });
        // With an empty option list nothing is selected.
        if (getItemCount() > 0)
            setSelectedIndex(0);
    }

    public void setNullName(String nullName)
    {
        d_nullName = nullName;
        // Repaint so the row showing no statistic redraws with the new name.
        repaint();
    }

    /** @return whether the statistic suits the current quantity and the other statistic */
    public boolean isCompatible(QuantityStat stat)
    {
        if (stat == null)
            return true;
        if (d_quantity != null && !d_quantity.isCompatible(stat))
            return false;
        // With no other statistic, or one of the same type, only the quantity check above applies.
        if (d_otherStat == null || d_otherStat.type == stat.type)
            return true;
        // The compatibility test is asked of the spatial statistic when the candidate is spatial;
        // otherwise of the other statistic.
        return stat.isSpatial() ? stat.isCompatibleWith(d_otherStat) : d_otherStat.isCompatibleWith(stat);
    }

    /** Marks the options that do not suit the quantity and the other statistic. */
    public void updateSelectedObjs(Quantity quantity, QuantityStat otherStat)
    {
        d_quantity = quantity;
        d_otherStat = otherStat;
        // Only the marking changes: the current selection is kept even if it is now incompatible.
        repaint();
    }
}
