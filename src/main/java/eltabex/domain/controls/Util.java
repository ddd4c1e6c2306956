package eltabex.domain.controls;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/** Rules shared by the controls about their inputs. */
public final class Util {
    private Util() {
    }

    /**
     * @return how many connections of the pin come from a complete source: any source but a
     * control, or a control that is itself complete
     */
    public static int countNumCompleteInputs(IInPin pin) {
        // Connections whose output has no attached source are not counted.
        int n = 0;
        for (IOutPin out : pin.getConnections()) {
            ISignalSource src = out.getAttachedSource();
            // A source that is not a control always counts. A control counts only while it reports
            // itself complete.
            if (src != null && (!(src instanceof IControl ctrl) || ctrl.isComplete()))
                n++;
        }
        return n;
    }

    /** @return whether any logic output connected to the pin latches */
    public static boolean inputLatches(IInPin pin) {
        for (IOutPin out : pin.getConnections()) {
            // Only a logic output whose source is latchable is asked. Any other connection never
            // makes the input latch.
            if (out instanceof ILogicOutPin logic && out.getAttachedSource() instanceof ILatchable latchable
                && latchable.latches(logic))
                return true;
        }
        return false;
    }

    /**
     * @return for each control bridge of the model that is driven by a logic operation, the
     * operation mapped to a sink standing for the bridge: activating the sink feeds the operation
     */
    public static Map<AControl, ControlBridgeAsSinkHelper> getValidControlsAsSinks(PyroMod domain) {
        // Keeps bridges in the order the model lists them. If two bridges are driven by the same
        // operation, the later bridge replaces the earlier one.
        Map<AControl, ControlBridgeAsSinkHelper> map = new LinkedHashMap<>();
        // With no model, the result is an empty map.
        if (domain == null)
            return map;
        for (ControlBridge bridge : domain.getControls().flatten(ControlBridge.class)) {
            // Math controls and bridges with nothing connected are left out.
            if (bridge.isMathControl() || bridge.getInputPin().getConnections().isEmpty())
                continue;
            // Only the first connected source is examined. Any further sources of the bridge are
            // ignored.
            ISignalSource src = bridge.getInputPin().getConnectedSources().iterator().next();
            if (src instanceof LogicOps.ALogicOp op)
                map.put(op, new ControlBridgeAsSinkHelper(op, bridge));
        }
        return map;
    }

    /**
     * A control bridge seen as a sink: its name and change events are those of the bridge
     * ({@code end}), its input pin is that of the operation driving the bridge ({@code start}).
     */
    public static final class ControlBridgeAsSinkHelper implements ISignalSink, INamed {
        private static final long serialVersionUID = 1L;

        public final AControl start;
        public final ControlBridge end;

        public ControlBridgeAsSinkHelper(AControl start, ControlBridge end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Connecting to this sink lands on the driving operation's input, not on the bridge's.
         */
        @Override public IInPin getInputPin() { return start.getInputPin(); }
        @Override public String getName() { return end.getName(); }
        @Override public void setName(String name) { end.setName(name); }
        @Override public Collection<? extends IPyroObject> getMembers() { return java.util.List.of(); }
        @Override public boolean isEnabled() { return end.isEnabled(); }
        @Override public void setEnabled(boolean enabled) { end.setEnabled(enabled); }
        @Override public PyroMod getDomain() { return end.getDomain(); }
        /**
         * Ignored: the domain always comes from the bridge.
         */
        @Override public void setDomain(PyroMod domain) { }
        @Override public void setDomain(PyroMod domain, IPyroObject parent) { }
        @Override public IPyroObject getParent() { return end.getParent(); }
        /**
         * Both objects get the change. The bridge's answer is the one returned.
         */
        @Override public boolean changedEvt(Object... changes) { start.changedEvt(changes); return end.changedEvt(changes); }
        /**
         * Returns this same instance, not a copy.
         */
        @Override public Object clone() { return this; }
        @Override public boolean isEquiv(Object obj) { return equals(obj); }
        @Override public long getResultsId() { return 0; }

        @Override
        public boolean equals(Object obj) {
            // Equal only when both ends are the very same objects, so two helpers built for one
            // pair are equal.
            return obj == this || (obj instanceof ControlBridgeAsSinkHelper h && h.start == start && h.end == end);
        }

        @Override
        public int hashCode() { return System.identityHashCode(start) * 31 + System.identityHashCode(end); }

        @Override
        public String toString() { return end.getName(); }
    }
}
