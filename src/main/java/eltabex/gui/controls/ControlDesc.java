/*
 * The public fields are the shared state: load or the link setters fill them, validateData checks
 * them, save turns them into new operator objects, and formatMessage words them. load resets the
 * input fields, then walks back from a bridge's input pin through an optional NOT, an optional
 * DELAY, an optional combining operator and an optional NOT on each input, down to the detector
 * pins. save builds the same chain in the opposite order, so saving and reloading a detector
 * network gives back the same fields. Sinks, sink names, the custom record name and the deadband
 * bounds are kept across resetInput, unlike the other input fields.
 */
package eltabex.gui.controls;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.LogicOps;
import eltabex.domain.controls.LogicOps.ALogicOp;
import eltabex.domain.controls.LogicOps.DeadbandOp;
import eltabex.domain.controls.LogicOps.DelayOp;
import eltabex.domain.controls.LogicOps.NOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.TimeOp;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/**
 * The editable description of an activation control: what drives it (input 0 time, 1 detectors,
 * 2 deadband on a measured value, 3 custom FDS records, 4 activation ramp), what it does to its
 * sinks, and the sinks. It reads the control network feeding a bridge (load), builds a new one
 * (save) and words it as a sentence whose links edit the parts (formatMessage).
 */
public class ControlDesc
{
    /**
     * Worded as the time when d_t is null, which stands for time zero.
     */
    public static final String TBEGIN = Intl.intl("the beginning");

    /** The words for one kind of controlled object. */
    public static final class Strings
    {
        public final String defaultDesc;
        public final String on;
        public final String off;
        public final String activate;
        public final String deactivate;

        Strings(String defaultDesc, String on, String off, String activate, String deactivate)
        {
            this.defaultDesc = defaultDesc;
            this.on = on;
            this.off = off;
            this.activate = activate;
            this.deactivate = deactivate;
        }
    }

    /** The kinds of controlled objects, which decide how the actions are worded. */
    public enum SinkType
    {
        ACTIVATE(new Strings(Intl.intl("<Always On>"), Intl.intl("on"), Intl.intl("off"), Intl.intl("Activate"), Intl.intl("Deactivate"))),
        CREATE(new Strings(Intl.intl("<Always Present>"), Intl.intl("present"), Intl.intl("removed"), Intl.intl("Create"), Intl.intl("Remove"))),
        OPEN(new Strings(Intl.intl("<Always Open>"), Intl.intl("open"), Intl.intl("closed"), Intl.intl("Open"), Intl.intl("Close")));

        public final Strings strings;

        SinkType(Strings strings) { this.strings = strings; }
    }

    /** Obstructions are created and removed, holes opened and closed, anything else activated. */
    public static SinkType getSinkType(Collection<?> objs)
    {
        // A mixed set falls through to ACTIVATE; for example, one hole plus one obstruction fails
        // both checks. The second check leaves out holes because a hole may also be an
        // obstruction.
        if (objs == null || objs.isEmpty())
            return SinkType.ACTIVATE;
        if (objs.stream().allMatch(o -> o instanceof IHole))
            return SinkType.OPEN;
        if (objs.stream().allMatch(o -> o instanceof IObstruction && !(o instanceof IHole)))
            return SinkType.CREATE;
        return SinkType.ACTIVATE;
    }

    /** @return the name shown for a sink, a source or an output pin (its source's name) */
    public static String getName(Object obj)
    {
        // For example, pin "T" of a source "Det" that has two output pins gives "Det.T"; with a
        // single pin it gives just "Det".
        if (obj instanceof IOutPin pin)
        {
            ISignalSource src = pin.getAttachedSource();
            String srcName = getName(src);
            // A source with several outputs is told apart by the pin's name.
            if (src != null && src.getOutputPins().size() > 1 && pin.getName() != null)
                return srcName + "." + pin.getName();
            return srcName;
        }
        if (obj instanceof INamed named)
            return String.valueOf(named.getName());
        return String.valueOf(obj);
    }

    /**
     * Whether formatMessage wraps the editable parts in anchors and wraps the sentence in html
     * tags.
     */
    private final boolean d_links;
    private final boolean d_displaySinks;

    /**
     * d_input uses the codes in the class comment. d_action 1 means the deactivate wording and an
     * extra NotOp in save; 0 means activate.
     */
    public int d_input = 0;
    public int d_action = 0;
    public boolean d_latches = true;
    /**
     * LinkedHashSet drops duplicate pins and keeps their order, which is the order used both for
     * the wording and for connecting them in saveDetectors.
     */
    public Set<ILogicOutPin> d_srcDetectors = new LinkedHashSet<>();
    public IDoubleOutPin d_srcMeasurer;
    public Set<ISignalSink> d_dstObjs = new LinkedHashSet<>();
    /**
     * When not null, these names replace d_dstObjs in the wording; setSinkNames and setSinks each
     * clear the other field.
     */
    public List<String> d_dstObjNames;
    public String d_customCtrlName;
    public UnitDouble d_delay = new UnitDouble(0.0, SI.SECOND);
    /**
     * d_dbRangeType is the SIUS unit type of both deadband bounds, which start at 20 and 25 in
     * unit type 1.
     */
    public int d_dbRangeType = 1;
    public UnitDouble[] d_dbRange = newRange(1, 20.0, 25.0);
    public boolean d_dbUpper = true;
    /**
     * 0 any (OrOp), 1 all (AndOp), 2 at least, 3 at most, 4 exactly; d_n is used only for 2 to 4.
     */
    public int d_logicType = 0;
    public boolean d_sourceActivates = true;
    public int d_n = 1;
    /**
     * Null means time zero, both when wording and when saving.
     */
    public UnitDouble d_t;

    /**
     * @param links whether the message has links that edit its parts
     * @param displaySinks whether the message names the sinks
     */
    public ControlDesc(boolean links, boolean displaySinks)
    {
        d_links = links;
        d_displaySinks = displaySinks;
    }

    private static UnitDouble[] newRange(int unitType, double lower, double upper)
    {
        Unit unit = SIUS.unit(unitType);
        return new UnitDouble[] { new UnitDouble(lower, unit), new UnitDouble(upper, unit) };
    }

    // --- setters used by the statement links

    public void setData(int action, int input, boolean latch)
    {
        d_action = action;
        d_input = input;
        d_latches = latch;
    }

    public void setSinkNames(Collection<String> names)
    {
        d_dstObjNames = new ArrayList<>(names);
        d_dstObjs = new LinkedHashSet<>();
    }

    public void setSinks(Collection<? extends ISignalSink> sinks)
    {
        d_dstObjNames = null;
        d_dstObjs = new LinkedHashSet<>(sinks);
    }

    /**
     * Copies the pins into a new set, so later changes to the caller's collection do not reach
     * this object.
     */
    public void setSources(Collection<? extends ILogicOutPin> pins)
    {
        d_srcDetectors = new LinkedHashSet<>(pins);
        // Keeps d_n within the new count. For example, d_n 3 and two pins gives 2; an empty set
        // gives 1.
        if (d_n > Math.max(1, d_srcDetectors.size()))
            d_n = Math.max(1, d_srcDetectors.size());
    }

    public void setSourceMeasurer(IDoubleOutPin pin)
    {
        d_srcMeasurer = pin;
        // The unit changes only when the pin has a different unit type that SIUS can map. For
        // example, bounds of 20 and 25 stay at 20 and 25 in the new unit, with no conversion.
        if (pin != null && pin.getUnitType() != d_dbRangeType && SIUS.unit(pin.getUnitType()) != null)
        {
            // The bounds keep their numbers but take the unit of the new measurement.
            d_dbRangeType = pin.getUnitType();
            d_dbRange = newRange(d_dbRangeType, d_dbRange[0].getValueNoUnit(), d_dbRange[1].getValueNoUnit());
        }
    }

    public void setCustomCtrlName(String name) { d_customCtrlName = name; }

    public void setDelay(UnitDouble delay) { d_delay = delay == null ? new UnitDouble(0.0, SI.SECOND) : delay; }

    /** Sets the sink state below the lower bound (lower) or above the upper bound; they are opposite. */
    public void setDBLogic(boolean on, boolean lower)
    {
        // d_dbUpper true means on above the upper bound and off below the lower bound. So on at
        // lower gives false, off at lower gives true, and on at upper gives true.
        d_dbUpper = lower ? !on : on;
    }

    public void setDBBound(UnitDouble value, boolean lower)
    {
        // The value is stored as it is; its unit is neither checked against d_dbRangeType nor
        // converted.
        d_dbRange[lower ? 0 : 1] = value;
    }

    public void setLogicType(int type) { d_logicType = type; }

    public void setSourceActivates(boolean activates) { d_sourceActivates = activates; }

    public void setN(int n) { d_n = n; }

    public void setT(UnitDouble t) { d_t = t; }

    // --- reading and building the control network

    private void resetInput()
    {
        // Clears only the input side; sinks, sink names, the custom record name and the deadband
        // bounds keep their values.
        d_input = 0;
        d_action = 0;
        d_latches = true;
        d_srcDetectors = new LinkedHashSet<>();
        d_srcMeasurer = null;
        d_delay = new UnitDouble(0.0, SI.SECOND);
        d_logicType = 0;
        d_sourceActivates = true;
        d_n = 1;
        d_t = null;
    }

    /**
     * Returns the first connected logic output; otherwise the last connection of any kind; null if
     * nothing is connected.
     */
    private static IOutPin firstLogic(IInPin pin)
    {
        IOutPin any = null;
        for (IOutPin out : pin.getConnections())
        {
            if (out instanceof ILogicOutPin)
                return out;
            any = out;
        }
        return any;
    }

    /**
     * Null unless the source is also a sink with exactly one incoming connection, so each step
     * back through the chain is unambiguous.
     */
    private static IOutPin singleInput(ISignalSource src)
    {
        if (!(src instanceof ISignalSink sink) || sink.getInputPin().getConnections().size() != 1)
            return null;
        return sink.getInputPin().getConnections().iterator().next();
    }

    private static boolean isCombination(ISignalSource src)
    {
        // NOT and DELAY pass a single signal through; every other logic operator combines several
        // inputs.
        return src instanceof ALogicOp && !(src instanceof NotOp) && !(src instanceof DelayOp);
    }

    /** Reads the control network connected to the input pin of a bridge. */
    public void load(IInPin pin)
    {
        // Resets first so that fields from an earlier load cannot leak into a network read now.
        resetInput();
        IOutPin top = firstLogic(pin);
        if (top == null)
            return;
        ISignalSource src = top.getAttachedSource();
        if (src instanceof ManualCtrl)
        {
            d_input = 3;
            return;
        }
        if (src instanceof CustomCtrl)
        {
            d_input = 4;
            return;
        }
        if (src instanceof TimeOp time)
        {
            d_input = 0;
            // A zero time is stored as null, so it is worded as the beginning; save turns null
            // back into zero seconds.
            d_t = time.getTime() == null || time.getTime().getValue(SI.SECOND) == 0.0 ? null : time.getTime();
            // An initially true time operator is read as the deactivate action, matching save,
            // which passes d_action == 1 as the initial state.
            d_action = time.getInitialState() ? 1 : 0;
            return;
        }
        if (src instanceof DeadbandOp db)
        {
            d_input = 2;
            IOutPin in = singleInput(db);
            if (in instanceof IDoubleOutPin dpin)
                setSourceMeasurer(dpin);
            // The bounds are taken from the operator after setSourceMeasurer, so they replace any
            // range that call rebuilt.
            d_dbRange = new UnitDouble[] { db.getLower(), db.getUpper() };
            d_dbUpper = db.isOnUpper();
            return;
        }

        // Detector chain: [NOT (action remove)] <- [DELAY] <- [ANY/ALL/count op] <- [NOT each] <- detectors
        boolean invert = false;
        // A leading NOT is peeled off first and later becomes d_action 1, because saveDetectors
        // adds that NotOp last, outermost.
        if (src instanceof NotOp && singleInput(src) != null)
        {
            invert = true;
            top = singleInput(src);
            src = top.getAttachedSource();
        }
        // A delay is only recognised below the optional NOT, mirroring save, which wraps the delay
        // before the NOT.
        if (src instanceof DelayOp delay && singleInput(src) != null)
        {
            d_delay = delay.getDelay();
            top = singleInput(src);
            src = top.getAttachedSource();
        }
        Collection<? extends IOutPin> inputs;
        if (isCombination(src))
        {
            ALogicOp op = (ALogicOp) src;
            d_latches = op.getLatch();
            if (op instanceof LogicOps.AndOp)
                d_logicType = 1;
            else if (op instanceof NOp nop)
            {
                // The switch covers all three count kinds, so each NOp maps to one of the types 2
                // to 4.
                d_logicType = switch (nop.getCount()) {
                    case AT_LEAST -> 2;
                    case AT_MOST -> 3;
                    case EXACTLY -> 4;
                };
                d_n = nop.getN();
            }
            inputs = op.getInputPin().getConnections();
        }
        else
        {
            // With no combining operator the top pin itself is the one detector, and its latch
            // setting comes from the detector when that detector is latchable.
            inputs = Collections.singletonList(top);
            if (src instanceof ILatchable latchable && top instanceof ILogicOutPin logic)
                d_latches = latchable.latches(logic);
        }

        // Only when every input of a combining operator is a NOT with a single input are the NOTs
        // unwrapped and the sources read as deactivating.
        if (!inputs.isEmpty() && isCombination(src)
            && inputs.stream().allMatch(in -> in.getAttachedSource() instanceof NotOp && singleInput(in.getAttachedSource()) != null))
        {
            d_sourceActivates = false;
            List<IOutPin> inner = new ArrayList<>();
            for (IOutPin in : inputs)
                inner.add(singleInput(in.getAttachedSource()));
            inputs = inner;
        }

        // Every remaining input must be a logic output of something that is not a logic operator.
        // For example, an OrOp fed by an AndOp fails this and is shown as input 3.
        if (inputs.stream().allMatch(in -> in instanceof ILogicOutPin && !(in.getAttachedSource() instanceof LogicOps.ALogicOp)))
        {
            d_input = 1;
            d_action = invert ? 1 : 0;
            for (IOutPin in : inputs)
                d_srcDetectors.add((ILogicOutPin) in);
        }
        else
        {
            // Not a network this description can word: it is shown as FDS records.
            resetInput();
            // resetInput sets d_input to 0, so 3 must be set after it.
            d_input = 3;
        }
    }

    /**
     * Builds a new control network for input 0 to 2 and returns its output, to be connected to
     * the bridge. Null for the custom inputs (3, 4) and for incomplete detector input.
     */
    public IOutPin save()
    {
        switch (d_input)
        {
        case 0:
        {
            // A null time becomes zero seconds, and the deactivate action makes the operator start
            // in the true state.
            TimeOp op = new TimeOp(d_t == null ? new UnitDouble(0.0, SI.SECOND) : d_t, d_action == 1);
            return op.getOutputPins().get(0);
        }
        case 1:
            return saveDetectors();
        case 2:
        {
            // Without a measuring device there is nothing to connect, so no network is built.
            if (d_srcMeasurer == null)
                return null;
            DeadbandOp op = new DeadbandOp(d_dbRange[0], d_dbRange[1], d_dbUpper);
            op.getInputPin().connect(d_srcMeasurer);
            return op.getOutputPins().get(0);
        }
        default:
            return null;
        }
    }

    private IOutPin saveDetectors()
    {
        if (d_srcDetectors.isEmpty())
            return null;
        List<IOutPin> inputs = new ArrayList<>();
        for (ILogicOutPin det : d_srcDetectors)
        {
            // When sources deactivate, each detector gets its own NotOp, which load later
            // recognises and unwraps.
            if (d_sourceActivates)
                inputs.add(det);
            else
            {
                NotOp not = new NotOp();
                not.getInputPin().connect(det);
                inputs.add(not.getOutputPins().get(0));
            }
        }

        IOutPin out;
        // The detector pin is returned directly only for one activating detector with the any
        // logic whose latch setting already matches (or which cannot latch). For example, a single
        // latching detector with d_latches false gets a one-input OrOp that carries the latch.
        ILogicOutPin single = d_srcDetectors.size() == 1 ? d_srcDetectors.iterator().next() : null;
        boolean singleLatchMatches = single != null && (!(single.getAttachedSource() instanceof ILatchable l) || l.latches(single) == d_latches);
        if (d_sourceActivates && d_logicType == 0 && singleLatchMatches)
            out = single;
        else
        {
            ALogicOp op = switch (d_logicType) {
                case 1 -> new LogicOps.AndOp();
                case 2 -> new NOp(LogicOps.Count.AT_LEAST, d_n);
                case 3 -> new NOp(LogicOps.Count.AT_MOST, d_n);
                case 4 -> new NOp(LogicOps.Count.EXACTLY, d_n);
                default -> new LogicOps.OrOp();
            };
            op.setLatch(d_latches);
            for (IOutPin in : inputs)
                op.getInputPin().connect(in);
            out = op.getOutputPins().get(0);
        }

        // A null or zero delay adds no DelayOp.
        if (d_delay != null && d_delay.getValue(SI.SECOND) > 0.0)
        {
            DelayOp delay = new DelayOp(d_delay);
            delay.getInputPin().connect(out);
            out = delay.getOutputPins().get(0);
        }
        // The NOT is added last so it is outermost, which is where load looks for it first.
        if (d_action == 1)
        {
            NotOp not = new NotOp();
            not.getInputPin().connect(out);
            out = not.getOutputPins().get(0);
        }
        return out;
    }

    /**
     * Returns true when the fields can be saved; with showWarn false a failure returns false
     * without a dialog. For example, three detectors, "at least" and d_n 4 fail. Equal deadband
     * bounds also fail, because compareTo must be negative.
     */
    public boolean validateData(Component parent, SinkType sinkType, boolean showWarn, boolean allowModify)
    {
        String msg = null;
        if (d_input == 1)
        {
            if (d_srcDetectors.isEmpty())
                msg = Intl.intl("Select at least one detector.");
            else if (d_logicType >= 2 && (d_n < 1 || d_n > d_srcDetectors.size()))
                msg = String.format(Intl.intl("n must be between 1 and the number of detectors (%d)."), d_srcDetectors.size());
        }
        else if (d_input == 2)
        {
            if (d_srcMeasurer == null)
                msg = Intl.intl("Select the device whose value drives the deadband.");
            else if (d_dbRange[0] == null || d_dbRange[1] == null || d_dbRange[0].compareTo(d_dbRange[1]) >= 0)
                msg = Intl.intl("The lower bound of the deadband must be below the upper bound.");
        }
        if (msg == null)
            return true;
        if (showWarn)
            guiDialog.showInvalidEntryMessage(parent, msg);
        return false;
    }

    // --- wording

    private String link(String id, String text)
    {
        // The text is escaped before it is wrapped; the ids are fixed words that the link handlers
        // match.
        String esc = escape(text);
        return d_links ? "<a href=\"" + id + "\">" + esc + "</a>" : esc;
    }

    private static String escape(String text)
    {
        // The ampersand is replaced first so that the entities added afterwards are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String join(Collection<String> names)
    {
        return names.isEmpty() ? Intl.intl("<none>") : String.join(", ", names);
    }

    private String sinksText()
    {
        // When sinks are not displayed, a fixed phrase is used; names from setSinkNames are
        // escaped but never linked, and only real sink objects get the SINKS link.
        if (!d_displaySinks)
            return Intl.intl("the object");
        if (d_dstObjNames != null)
            return escape(join(d_dstObjNames));
        List<String> names = new ArrayList<>();
        for (ISignalSink sink : d_dstObjs)
            names.add(getName(sink));
        return link("SINKS", join(names));
    }

    private static String lower(String s) { return s.toLowerCase(); }

    /** @return the description as HTML (a sentence; with links when made with links) */
    public String formatMessage(SinkType sinkType)
    {
        Strings str = sinkType.strings;
        // The action verb is lowercased because it appears mid-sentence after a comma.
        String action = lower(d_action == 1 ? str.deactivate : str.activate);
        StringBuilder sb = new StringBuilder();
        switch (d_input)
        {
        case 0:
            sb.append(Intl.intl("At ")).append(link("T", d_t == null ? TBEGIN : PyroGuiUtil.format(d_t, 3)))
                .append(", ").append(action).append(' ').append(sinksText()).append('.');
            break;
        case 1:
        {
            String[] logic = { Intl.intl("any"), Intl.intl("all"), Intl.intl("at least"), Intl.intl("no more than"), Intl.intl("exactly") };
            List<String> names = new ArrayList<>();
            for (ILogicOutPin pin : d_srcDetectors)
                names.add(getName(pin));
            // The index is clamped to 0 to 4, so for example a d_logicType of 7 is worded as
            // "exactly" and -1 as "any".
            sb.append(Intl.intl("When ")).append(link("LOGIC", logic[Math.max(0, Math.min(4, d_logicType))]));
            if (d_logicType >= 2)
                sb.append(' ').append(link("N", Integer.toString(d_n)));
            sb.append(Intl.intl(" of ")).append(link("DETSOURCES", join(names))).append(' ')
                .append(link("ACTIVATE", d_sourceActivates ? Intl.intl("activate") : Intl.intl("deactivate")))
                .append(", ").append(action).append(' ').append(sinksText());
            // The delay is worded even when it is zero, unlike save, which then adds no DelayOp.
            sb.append(Intl.intl(" after a delay of ")).append(link("DELAY", PyroGuiUtil.format(d_delay, 3)));
            if (d_latches)
                sb.append(Intl.intl(" (once)"));
            sb.append('.');
            break;
        }
        case 2:
        {
            String src = d_srcMeasurer == null ? Intl.intl("<none>") : getName(d_srcMeasurer);
            // The lower link always shows the opposite state of the upper one. For example, with
            // d_dbUpper true: below the lower bound the sink is off, above the upper bound it is
            // on.
            sb.append(Intl.intl("When ")).append(link("MSRSOURCES", src)).append(Intl.intl(" is below "))
                .append(link("DBLOWERV", PyroGuiUtil.format(d_dbRange[0], 3))).append(", ")
                .append(sinksText()).append(Intl.intl(" is ")).append(link("DBLOWERL", !d_dbUpper ? str.on : str.off))
                .append(Intl.intl("; when it is above ")).append(link("DBUPPERV", PyroGuiUtil.format(d_dbRange[1], 3)))
                .append(Intl.intl(", it is ")).append(link("DBUPPERL", d_dbUpper ? str.on : str.off)).append('.');
            break;
        }
        case 3:
            sb.append(Intl.intl("Control ")).append(sinksText()).append(Intl.intl(" with the record "))
                .append(link("CUSTOMINPUT", d_customCtrlName == null ? Intl.intl("<none>") : d_customCtrlName)).append('.');
            break;
        default:
            // Covers input 4 and any other code.
            sb.append(Intl.intl("Control ")).append(sinksText()).append(Intl.intl(" with the activation ramp."));
            break;
        }
        // The html wrapper is added only when the sentence has links.
        return d_links ? "<html><body>" + sb + "</body></html>" : sb.toString();
    }
}
