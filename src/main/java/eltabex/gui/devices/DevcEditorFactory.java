package eltabex.gui.devices;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.BeamDetector;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.statistics.StatisticsDevc;

/**
 * Finds the editor of each kind of device. A kind is the class an editor is written for; its
 * subclasses (a thermocouple is a gas point device) share that editor.
 */
public final class DevcEditorFactory
{
    /**
     * Builds the editor for one kind of device; each factory uses only the arguments its editor
     * needs.
     */
    private interface IFactory
    {
        IDevcEditor<?> create(PyroMod mod, IDevcEditor.Mode mode, int hvacType);
    }

    /**
     * Lookup goes in insertion order and stops at the first key the class is assignable to. If one
     * key is a superclass of another, the subclass must be registered first or it gets the
     * superclass's editor.
     */
    private static final Map<Class<? extends IDevice>, IFactory> s_editors = new LinkedHashMap<>();

    /**
     * The order of these lines is the lookup order.
     */
    static
    {
        s_editors.put(GasPointMeasurer.class, (m, mode, h) -> new GasPointDevcEditor(m, mode));
        s_editors.put(SolidPointMeasurer.class, (m, mode, h) -> new SolidPointDeviceEditor(mode));
        s_editors.put(StatisticsDevc.class, (m, mode, h) -> new StatisticsDevcEditor(m, mode));
        s_editors.put(FlowMeasurer.class, (m, mode, h) -> new FlowMeasurerEditor(m));
        s_editors.put(LayerMeasurer.class, (m, mode, h) -> new LayerMeasurerEditor());
        s_editors.put(BeamDetector.class, (m, mode, h) -> new BeamDetectorEditor());
        s_editors.put(HeatDetector.class, (m, mode, h) -> new HeatDetectorEditor(m));
        s_editors.put(SmokeDetector.class, (m, mode, h) -> new SmokeDetectorEditor(m));
        s_editors.put(SprinklerLink.class, (m, mode, h) -> new SprinklerLinkEditor(m));
        s_editors.put(Sprinkler.class, (m, mode, h) -> new SprinklerEditor(m, mode));
        s_editors.put(Nozzle.class, (m, mode, h) -> new NozzleEditor(m, mode));
        s_editors.put(DryPipe.class, (m, mode, h) -> new DryPipeEditor());
        s_editors.put(ASimCtrlDevice.class, (m, mode, h) -> new SimControlEditor());
        // Only the HVAC editor uses hvacType.
        s_editors.put(HvacDevice.class, (m, mode, h) -> new HvacDevcEditor(m, mode, h));
        s_editors.put(Aspirator.class, (m, mode, h) -> new AspiratorEditor(m));
        s_editors.put(AspiratorSampler.class, (m, mode, h) -> new AspiratorSamplerEditor());
    }

    private DevcEditorFactory() { }

    /** @return the kind (editor class key) of a device class, or null if no editor handles it */
    public static Class<? extends IDevice> getEditorType(Class<?> type)
    {
        // Example: a subclass of GasPointMeasurer matches the GasPointMeasurer key and gets the
        // gas point editor.
        for (Class<? extends IDevice> key : s_editors.keySet())
            if (key.isAssignableFrom(type))
                return key;
        return null;
    }

    /** @return the kind the devices share, or null when they need different editors (or none) */
    public static Class<? extends IDevice> getEditorType(Collection<? extends IDevice> devices)
    {
        // Stays null for an empty collection, so no devices also returns null.
        Class<? extends IDevice> common = null;
        for (IDevice d : devices)
        {
            Class<? extends IDevice> t = getEditorType(d.getClass());
            // Any device without an editor, or one of a different kind, means there is no shared
            // editor.
            if (t == null || (common != null && common != t))
                return null;
            common = t;
        }
        return common;
    }

    /**
     * @param hvacType for HVAC devices, {@link HvacDevcEditor#DUCT} or {@link HvacDevcEditor#NODE}
     * @return the editor of the kind of device, or null if there is none
     */
    @SuppressWarnings("unchecked")
    public static <T extends IDevice> IDevcEditor<T> create(PyroMod mod, Class<T> type, IDevcEditor.Mode mode, int hvacType)
    {
        Class<? extends IDevice> key = getEditorType(type);
        // The cast is unchecked and erased at run time. It holds only while each factory builds
        // the editor for its own key's kind.
        return key == null ? null : (IDevcEditor<T>) s_editors.get(key).create(mod, mode, hvacType);
    }

    /** @return every kind of device that has an editor */
    public static List<Class<? extends IDevice>> getAllDevcTypes()
    {
        // An unmodifiable snapshot in registration order; changing it does not affect lookup.
        return List.copyOf(s_editors.keySet());
    }
}
