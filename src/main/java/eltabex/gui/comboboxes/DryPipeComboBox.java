package eltabex.gui.comboboxes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.sprayers.DryPipe;

/** Chooses the dry pipe of sprinklers; the first row, {@link #NONE_ENTRY}, stands for no pipe. */
public class DryPipeComboBox extends PyroComboBox<DryPipe>
{
    private static final long serialVersionUID = 1L;

    /** The "no pipe" row; matched by identity. */
    public static final DryPipe NONE_ENTRY = new DryPipe(Intl.intl("None"));

    public DryPipeComboBox(DeviceManager devices)
    {
        super(devices, DryPipe.class);
        // Selecting the "no pipe" row and then clearing the modified flag lets the box start
        // unmodified.
        setSelectedItem(NONE_ENTRY);
        setModified(false);
    }

    @Override
    protected Collection<?> getObjList()
    {
        List<Object> list = new ArrayList<>();
        // NONE_ENTRY is an ordinary DryPipe row, so getSelectedItem returns it rather than null.
        list.add(NONE_ENTRY);
        list.addAll(getDefaultList());
        return list;
    }

    /**
     * Shows the pipe shared by several sprinklers ({@link #NONE_ENTRY} if they share none); when
     * they differ, nothing is selected.
     */
    public void setSelectedforMultipleDevices(Collection<DryPipe> pipes)
    {
        // An empty collection leaves first null and so selects NONE_ENTRY.
        DryPipe first = pipes.isEmpty() ? null : pipes.iterator().next();
        for (DryPipe p : pipes)
        {
            // Compared by identity. If nulls and pipes are mixed, nothing is selected.
            if (p != first)
            {
                setSelectedIndex(-1);
                return;
            }
        }
        setSelectedItem(first == null ? NONE_ENTRY : first);
    }
}
