/*
 * Turns each CTRL record into a ControlBridge named by its ID and driven by an operation chosen
 * from FUNCTION_TYPE. process builds the operation and applies LATCH and INITIAL_STATE when the
 * operation is a logic one. It connects the operation's output pins to the bridge's input pin and
 * hands the operation and its INPUT_ID names to the shared PinConnParser, which joins them after
 * all records are read. CUSTOM controls read the RAMP records of their RAMP_ID through the parsing
 * info, which marks that ramp as used.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.LogicOps;
import eltabex.domain.controls.MathOps;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;

/**
 * Reads CTRL records: each becomes a control (a bridge named by the ID) over a logic, math or
 * custom (RAMP_ID) operation whose inputs (INPUT_ID) are connected once all records are read.
 */
public class CtrlParser extends AFDSObjParser {
    /**
     * Shared with the other parsers of one reading; it queues operation inputs so they can be
     * connected after every record is read.
     */
    private final PinConnParser d_pinConns;

    public CtrlParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns) {
        super(parsingInfo);
        d_pinConns = pinConns;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("CTRL");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // FUNCTION_TYPE is required, and trimming and upper-casing it lets the switch match
        // whatever the case or padding.
        String type = rec.getString("FUNCTION_TYPE", true).trim().toUpperCase();
        List<String> inputs = strings(rec, "INPUT_ID");
        AControl op;
        switch (type) {
            case "ALL" -> {
                // An ALL with exactly one input and INITIAL_STATE true becomes a NotOp, and every
                // other ALL an AndOp: INPUT_ID='D1' with INITIAL_STATE=T gives NotOp, while two
                // inputs give AndOp whatever INITIAL_STATE says.
                boolean not = inputs.size() == 1 && rec.getBoolean("INITIAL_STATE", false);
                op = not ? new LogicOps.NotOp() : new LogicOps.AndOp();
            }
            case "ANY" -> op = new LogicOps.OrOp();
            case "ONLY" -> op = new LogicOps.XorOp();
            case "AT_LEAST", "AT_MOST", "EXACTLY" -> {
                Integer n = rec.getInteger("N", false);
                // The type name is used as the Count constant's name, and N defaults to 1, so
                // AT_LEAST without N means at least one input.
                op = new LogicOps.NOp(LogicOps.Count.valueOf(type), n == null ? 1 : n);
            }
            case "TIME_DELAY" -> {
                Double d = rec.getDouble("DELAY", false);
                // A missing DELAY gives a delay of 0 s.
                op = new LogicOps.DelayOp(new UnitDouble(d == null ? 0 : d, SI.SECOND));
            }
            case "SUM" -> op = new MathOps.SumOp();
            case "SUBTRACT" -> op = new MathOps.SubtractOp();
            case "MULTIPLY" -> op = new MathOps.MultiplyOp();
            case "DIVIDE" -> op = new MathOps.DivideOp();
            case "CUSTOM" -> op = custom(rec);
            default -> {
                // An unknown function type makes no control, and the record is reported as not
                // taken.
                return false;
            }
        }
        // LATCH and INITIAL_STATE are set only when present, so otherwise the logic operation
        // keeps its own values.
        if (op instanceof LogicOps.ALogicOp l) {
            if (rec.contains("LATCH"))
                l.setLatch(rec.getBoolean("LATCH", true));
            if (rec.contains("INITIAL_STATE"))
                l.setInitialState(rec.getBoolean("INITIAL_STATE", false));
        }
        ControlBridge bridge = new ControlBridge(rec.getString("ID", true));
        // Only output pins the bridge's input accepts are connected, and any other pin is skipped
        // without error.
        for (IOutPin pin : op.getOutputPins())
            if (bridge.getInputPin().canConnect(pin))
                bridge.getInputPin().connect(pin);
        // Inputs are queued instead of connected here because INPUT_ID may name controls whose
        // records come later.
        d_pinConns.add(rec, op, inputs);
        addUnsupportedCustomFDSProps(bridge, rec);
        addObject(bridge);
        return true;
    }

    /** A custom control: on/off changes where the RAMP_ID's F changes sign (F &lt; 0 is off). */
    private CustomCtrl custom(FDSParseRecord rec) throws FDSRecordFormatException {
        String rampId = rec.getString("RAMP_ID", true);
        List<FDSParseRecord> points = getParsingInfo().useRampRecords(rampId);
        if (points == null)
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("RAMP %s is not defined."), rampId));
        List<UnitDouble> trips = new ArrayList<>();
        // Both stay null until the first point, so the first point can never add a trip.
        Double lastT = null, lastF = null;
        for (FDSParseRecord p : points) {
            Double t = p.getDouble("T", true), f = p.getDouble("F", true);
            // A trip is added at each change of F's sign between consecutive points, at the
            // earlier point's T. Points (0,-1),(10,-1),(20,1),(30,-1) give trips 10 and 20.
            // Because signum of 0 is 0, a move between 0 and a nonzero F also counts as a change.
            if (lastF != null && Math.signum(f) != Math.signum(lastF))
                trips.add(new UnitDouble(lastT, Unit.ONE));
            lastT = t;
            lastF = f;
        }
        // Points are used in the order the ramp records were read, not sorted by T, and
        // INITIAL_STATE defaults to false.
        return new CustomCtrl(rec.getBoolean("INITIAL_STATE", false), trips);
    }
}
