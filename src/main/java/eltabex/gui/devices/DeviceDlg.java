package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.sprayers.ASprayer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.gui.FDSRecordPreviewPanel;
import eltabex.gui.actions.Undo;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiDialog;

/**
 * The dialog that creates or edits devices of one kind: the {@link DevicePnl} of the kind's
 * editor, and a preview of the FDS records the devices will write.
 *
 * @param <T> the kind of device
 */
public class DeviceDlg<T extends IDevice> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final IDevcEditor<T> d_editor;
    private final DevicePnl<T> d_pnl;
    private FDSRecordPreviewPanel d_preview;
    /**
     * Null until load is called; null means the dialog creates devices rather than edits them.
     */
    private Collection<T> d_loaded;

    public DeviceDlg(Window owner, PyroMod pyMod, Class<T> type, IDevcEditor<T> editor)
    {
        super(owner, editor.getDesc());
        d_editor = editor;
        d_pnl = new DevicePnl<>(pyMod, type, editor, DevicePnl.OPT_ALL);

        JScrollPane scroll = new JScrollPane(d_pnl);
        scroll.setBorder(null);
        if (editor.getPreviewEnabled())
        {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(Intl.intl("Properties"), scroll);
            // Only record types the editor names, DEVC and PROP by default, are shown.
            d_preview = new FDSRecordPreviewPanel(newRenderer(pyMod),
                rec -> editor.getFDSPreviewTypes().contains(rec.getType()));
            tabs.addTab(Intl.intl("FDS Preview"), d_preview);
            // The preview is rebuilt only when its tab is selected, not on each edit.
            tabs.addChangeListener(e -> {
                if (tabs.getSelectedComponent() == d_preview)
                    updatePreview();
            });
            getDialogPane().add(tabs, BorderLayout.CENTER);
        }
        else
            getDialogPane().add(scroll, BorderLayout.CENTER);
        setMinimumSizeEnabled(true);
    }

    private static FDSRenderer newRenderer(PyroMod pyMod)
    {
        return new FDS6Renderer(pyMod, EltaBex.getFdsRenderPropsNullSafe(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
    }

    /** Shows the records of copies of the devices made with the dialog's current values. */
    private void updatePreview()
    {
        try
        {
            // In edit mode the values are saved into the devices' restore objects, not into the
            // loaded devices. In create mode, null makes save build new devices.
            List<T> copies = new ArrayList<>();
            if (d_loaded != null)
                for (T d : d_loaded)
                    copies.add(castCopy(d));
            d_preview.setRecord(d_pnl.save(d_loaded == null ? null : copies), false, "");
        }
        catch (RuntimeException ex)
        {
            d_preview.setRecord(List.of(), false, Intl.intl("The preview is not available for the current values."));
        }
    }

    @SuppressWarnings("unchecked")
    private T castCopy(T devc)
    {
        // getRestoreObject is not typed as T, so the result is cast.
        return (T) devc.getRestoreObject();
    }

    /** Shows the values of devices to edit. */
    public void load(Collection<T> devices)
    {
        // Kept so the preview and validateData know this is an edit.
        d_loaded = devices;
        d_pnl.load(devices);
    }

    /**
     * Writes the dialog's values into the devices; with null (or only nulls) new devices are made.
     *
     * @return the devices written
     */
    public Collection<T> save(Collection<T> devices)
    {
        return d_pnl.save(devices);
    }

    /** Records the changes that need the undo session (the devices' tags). */
    public void taskBundledUpdates(PyroMod domain,
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, Collection<T> devices)
    {
        d_pnl.taskBundledUpdates(domain, undo, devices);
    }

    public DevicePnl<T> getDevicePnl()
    {
        return d_pnl;
    }

    /** @return what a new device lacks of the model (PROP) its kind needs, or null when it has it */
    private static String missingModel(IDevice devc)
    {
        if (devc instanceof HeatDetector h && h.getModel() == null)
            return Intl.intl("Select the heat detector link model (Edit... makes one).");
        if (devc instanceof SprinklerLink l && l.getModel() == null)
            return Intl.intl("Select the sprinkler link model (Edit... makes one).");
        if (devc instanceof ASprayer s && s.getSprayModel() == null)
            return Intl.intl("Select the spray model (Edit... makes one).");
        return null;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // Checks run in order (base dialog, device panel, name panel) and stop at the first
        // failure.
        if (!super.validateData(showWarn, allowModify) || !d_pnl.validateData(showWarn, allowModify)
            || !d_pnl.getNamePnl().validateData(showWarn, allowModify))
            return false;
        // When editing, only the panel checks above apply; the editor's own check runs only for
        // new devices.
        if (d_loaded == null)
        {
            // A new measuring device needs a quantity.
            for (T devc : d_editor.create())
                if (devc instanceof IMeasurer m && m.getNumMeasurements() > 0 && m.getQuantity(0) == null)
                {
                    if (showWarn)
                        JOptionPane.showMessageDialog(this, Intl.intl("Select the quantity the device measures."),
                            Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                else if (missingModel(devc) != null)
                {
                    if (showWarn)
                        JOptionPane.showMessageDialog(this, missingModel(devc), Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            return d_editor.validateData(this, null, showWarn, allowModify);
        }
        return true;
    }
}
