package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;

/**
 * Connects signal inputs after all records are read: a record's DEVC_ID, CTRL_ID or INPUT_ID
 * names a device or control that may come later in the file.
 */
public class PinConnParser {
    /**
     * The ids are copied in add, so later changes to the caller's list have no effect.
     */
    private record Pending(FDSParseRecord rec, ISignalSink sink, List<String> ids) {}

    private final FDS6ParsingInfo d_info;
    private final List<Pending> d_pending = new ArrayList<>();
    /** Bridges made to turn a device's value into an on/off signal, by device. */
    private final Map<IDevice, ControlBridge> d_deviceBridges = new IdentityHashMap<>();

    public PinConnParser(FDS6ParsingInfo info) {
        d_info = info;
    }

    /** Remembers that the sink's input is to be connected to the named sources. */
    public void add(FDSParseRecord rec, ISignalSink sink, List<String> ids) {
        // A null sink, or null or empty ids, queues nothing.
        if (sink != null && ids != null && !ids.isEmpty())
            d_pending.add(new Pending(rec, sink, new ArrayList<>(ids)));
    }

    /**
     * Makes the connections; a name that matches no device or control gives a warning.
     * @return the bridges made to connect device values to on/off inputs
     */
    public List<ControlBridge> connectAll() {
        // Bridges from earlier calls are snapshotted, so only the ones made in this call are
        // returned.
        List<ControlBridge> before = new ArrayList<>(d_deviceBridges.values());
        for (Pending p : d_pending) {
            IInPin in = p.sink.getInputPin();
            // A sink without an input pin is skipped with no warning.
            if (in == null)
                continue;
            for (String id : p.ids) {
                ISignalSource src = findSource(id);
                String problem = null;
                if (src == null)
                    problem = String.format(Intl.intl("No device or control named %s."), id);
                else
                    try {
                        if (!connect(in, src))
                            problem = String.format(Intl.intl("%s cannot be used as an input here."), id);
                    } catch (RuntimeException e) {
                        problem = String.format(Intl.intl("%s cannot be used as an input here."), id) + " " + e.getMessage();
                    }
                if (problem != null)
                    d_info.addWarning(new FDSParseWarning(p.rec, problem, Intl.intl("Ignoring the input.")));
            }
        }
        // The queue is cleared, so a second call does not repeat these connections.
        d_pending.clear();
        List<ControlBridge> made = new ArrayList<>(d_deviceBridges.values());
        made.removeAll(before);
        return made;
    }

    private ISignalSource findSource(String id) {
        IDevice dev = d_info.findObject(IDevice.class, id);
        // A device that is not a signal source falls through to a control lookup under the same
        // name.
        if (dev instanceof ISignalSource s)
            return s;
        return d_info.findObject(ControlBridge.class, id);
    }

    private boolean connect(IInPin in, ISignalSource src) {
        // A direct connection is tried first; a bridge is made only when no output pin fits.
        if (connectFirst(in, src))
            return true;
        // a device's value gives an on/off signal through a bridge (written back as DEVC_ID)
        if (src instanceof IDevice dev) {
            ControlBridge bridge = d_deviceBridges.get(dev);
            if (bridge == null) {
                bridge = new ControlBridge(dev.getName());
                // A bridge that cannot take the device's output is dropped and never registered.
                if (!connectFirst(bridge.getInputPin(), src))
                    return false;
                d_deviceBridges.put(dev, bridge);
                // The bridge is added to the controls and registered by name, so findSource and
                // later lookups can find it.
                d_info.getContainer().getControls().add(bridge);
                d_info.register(bridge.getName(), bridge);
            }
            return connectFirst(in, bridge);
        }
        return false;
    }

    private static boolean connectFirst(IInPin in, ISignalSource src) {
        // The first compatible output pin wins, so the order of the pins decides the connection.
        for (IOutPin pin : src.getOutputPins())
            if (in.canConnect(pin)) {
                in.connect(pin);
                return true;
            }
        return false;
    }

}
