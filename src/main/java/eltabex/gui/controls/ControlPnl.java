/*
 * Edits one control through a card layout that holds a logic editor and a math editor. The card is
 * chosen by whether the control is a math control, and every editor call is forwarded to whichever
 * card is showing. The panel also builds, on first request, the model's logic and numeric output
 * pins from the flattened signal sources of the domain, and caches them. The editors read these
 * lists through getLogicPins and getDblSrcPins. Committing clears the caches, so lists gathered
 * before the commit are not reused. The math editor rewires the control's input to a freshly built
 * operation and applies the change inside an undo session.
 */
package eltabex.gui.controls;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.MathOps;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * The editor of one control: activation and custom controls are edited as a logic statement
 * ({@link LogicControlPnl}), math controls as an operation on measured values. It also collects,
 * once, the model's signal outputs the statements can pick from.
 */
public class ControlPnl extends guiPanel implements IEditor<ControlBridge>
{
    private static final long serialVersionUID = 1L;
    private static final String LOGIC = "logic";
    private static final String MATH = "math";

    private final PyroMod d_domain;
    private final CardLayout d_cards = new CardLayout();
    private final LogicControlPnl d_logic;
    private final MathPnl d_math;
    /**
     * Records which card is showing; current(), isModified and validateData branch on it, so it is
     * changed only through showCard to stay in step with the visible card.
     */
    private boolean d_isMath = false;

    /**
     * Pin caches: null means not yet collected; the getters fill them on first use and
     * invalidateSourceCaches resets them to null.
     */
    private Set<ILogicOutPin> d_logicPins;
    private List<IDoubleOutPin> d_dblPins;

    public ControlPnl(PyroMod domain)
    {
        d_domain = domain;
        setLayout(d_cards);
        d_logic = new LogicControlPnl(this);
        d_math = new MathPnl();
        add(d_logic, LOGIC);
        add(d_math, MATH);
        // The logic card starts out visible, matching d_isMath being false.
        d_cards.show(this, LOGIC);
    }

    private IEditor<ControlBridge> current() { return d_isMath ? d_math : d_logic; }

    private void showCard(boolean math)
    {
        d_isMath = math;
        d_cards.show(this, math ? MATH : LOGIC);
    }

    @Override
    public void init(ControlBridge obj)
    {
        // A null control shows the logic card.
        showCard(obj != null && obj.isMathControl());
        current().init(obj);
        // Cleared after loading so that filling the fields does not count as a user edit.
        setModified(false);
    }

    /** Loads a logic control with the names of its sinks given (as in an object's dialog). */
    public void initLogic(ControlBridge obj, List<String> sinkNames, ControlDesc.SinkType sinkType)
    {
        showCard(false);
        d_logic.init(obj, sinkNames, sinkType);
        setModified(false);
    }

    @Override
    public ControlBridge commit(ControlBridge obj)
    {
        ControlBridge res = current().commit(obj);
        // Runs after the card has written its changes, so the next pin request collects from the
        // model as it is after the commit.
        invalidateSourceCaches();
        return res;
    }

    @Override
    public ControlBridge preview(ControlBridge obj) { return current().preview(obj); }

    @Override
    public guiPanel getEditorPanel() { return this; }

    /**
     * Only the visible card's modified state counts; edits left on the hidden card are ignored.
     */
    @Override
    public boolean isModified() { return d_isMath ? d_math.isModified() : d_logic.isModified(); }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (d_isMath)
            return d_math.validateData(showWarn, allowModify);
        // The logic panel is checked first, then each visible statement panel found anywhere
        // beneath it; hidden statements are skipped and the first failure stops the check.
        if (!d_logic.validateData(showWarn, allowModify))
            return false;
        for (ControlStatementPnl stmt : findStatements(d_logic, new ArrayList<>()))
            if (stmt.isVisible() && !stmt.validateData(showWarn, allowModify))
                return false;
        return true;
    }

    /**
     * Depth-first search of the component tree; a matched statement panel is not searched further,
     * so statements nested inside another statement are not collected.
     */
    private static List<ControlStatementPnl> findStatements(Container c, List<ControlStatementPnl> out)
    {
        for (Component ch : c.getComponents())
        {
            if (ch instanceof ControlStatementPnl s)
                out.add(s);
            else if (ch instanceof Container cc)
                findStatements(cc, out);
        }
        return out;
    }

    /** Forgets the collected outputs and controls; the next use collects them again. */
    public void invalidateSourceCaches()
    {
        d_logicPins = null;
        d_dblPins = null;
        d_logic.invalidateControlsAsSinksList();
        d_logic.updateAvailOptions();
    }

    private List<ISignalSource> sources()
    {
        // Without a domain there are no sources, so both pin caches end up empty rather than null.
        if (d_domain == null)
            return List.of();
        return Hierarchy.flatten(d_domain.getMembers(), ISignalSource.class);
    }

    /** @return the logic outputs of the model (detectors, devices, controls) */
    public Set<ILogicOutPin> getLogicPins()
    {
        if (d_logicPins == null)
        {
            d_logicPins = new LinkedHashSet<>();
            for (ISignalSource src : sources())
                for (IOutPin pin : src.getOutputPins())
                    if (pin instanceof ILogicOutPin logic && !(src instanceof ControlBridge cb && cb.isMathControl()))
                        d_logicPins.add(logic);
        }
        return d_logicPins;
    }

    /** @return the numeric outputs of the model (measuring devices, math controls) */
    public Collection<IDoubleOutPin> getDblSrcPins()
    {
        if (d_dblPins == null)
        {
            d_dblPins = new ArrayList<>();
            for (ISignalSource src : sources())
            {
                // Non-math controls are skipped, while math controls and all other sources
                // contribute their numeric pins; the contains check keeps the list free of
                // duplicates while preserving source order.
                if (src instanceof ControlBridge cb && !cb.isMathControl())
                    continue;
                for (IOutPin pin : src.getOutputPins())
                    if (pin instanceof IDoubleOutPin dbl && !d_dblPins.contains(dbl))
                        d_dblPins.add(dbl);
            }
        }
        return d_dblPins;
    }

    /** The kinds of math controls. */
    private enum MathKind
    {
        /**
         * Each kind pairs its label with the exact operation class, used to recognise an existing
         * operation in init, and a factory, used by save to build a new one.
         */
        SUM(Intl.intl("Sum"), MathOps.SumOp.class, MathOps.SumOp::new),
        SUBTRACT(Intl.intl("Subtract (first - second)"), MathOps.SubtractOp.class, MathOps.SubtractOp::new),
        MULTIPLY(Intl.intl("Multiply"), MathOps.MultiplyOp.class, MathOps.MultiplyOp::new),
        DIVIDE(Intl.intl("Divide (first / second)"), MathOps.DivideOp.class, MathOps.DivideOp::new);

        final String label;
        final Class<? extends AMathOp> type;
        final Supplier<AMathOp> factory;

        MathKind(String label, Class<? extends AMathOp> type, Supplier<AMathOp> factory)
        {
            this.label = label;
            this.type = type;
            this.factory = factory;
        }

        /** Subtraction and division take exactly two inputs. */
        boolean takesTwo() { return this == SUBTRACT || this == DIVIDE; }

        /**
         * The combo box shows the label through this toString.
         */
        @Override public String toString() { return label; }
    }

    /** Edits a math control: the operation and the values it combines. */
    private class MathPnl extends guiPanel implements IEditor<ControlBridge>
    {
        private static final long serialVersionUID = 1L;
        private final guiComboBox<MathKind> d_kind = new guiComboBox<>(MathKind.values());
        private final JList<IDoubleOutPin> d_inputs = new JList<>();
        private boolean d_listModified = false;

        MathPnl()
        {
            // Two columns, labels and editors, with the second column and the second row growing
            // so the input list takes the spare width and height.
            super(new MigLayout("insets 0, gap 6, wrap 2", "[][grow, fill]", "[][grow, fill]"));
            d_inputs.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            d_inputs.setCellRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus)
                {
                    // Shows the text from ControlDesc.getName for each pin rather than the pin's
                    // own toString.
                    return super.getListCellRendererComponent(list, ControlDesc.getName(value), index, sel, focus);
                }
            });
            // The list's selection changes are tracked in their own flag, which isModified
            // combines with the panel's flag.
            d_inputs.addListSelectionListener(e -> d_listModified = true);
            JScrollPane sp = new JScrollPane(d_inputs);
            sp.setPreferredSize(new Dimension(350, 200));
            add(new guiLabel(Intl.intl("Operation:")));
            add(d_kind);
            add(new guiLabel(Intl.intl("Inputs:")), "top");
            add(sp);
        }

        @Override
        public boolean isModified() { return super.isModified() || d_listModified; }

        @Override
        public void setModified(boolean modified)
        {
            // Resets both flags together so that init and commit leave the panel unmodified.
            super.setModified(modified);
            d_listModified = modified;
        }

        /**
         * Returns the first source connected to the control's input that is a math operation, or
         * null when none is connected.
         */
        private AMathOp opOf(ControlBridge bridge)
        {
            for (ISignalSource src : bridge.getInputPin().getConnectedSources())
                if (src instanceof AMathOp op)
                    return op;
            return null;
        }

        @Override
        public void init(ControlBridge obj)
        {
            // With a null control the panel is disabled and lists every numeric pin; otherwise
            // pins attached to the control itself are left out, so it cannot take its own output
            // as an input.
            setEnabled(obj != null);
            DefaultListModel<IDoubleOutPin> model = new DefaultListModel<>();
            for (IDoubleOutPin pin : getDblSrcPins())
                if (obj == null || pin.getAttachedSource() != obj)
                    model.addElement(pin);
            d_inputs.setModel(model);
            AMathOp op = obj == null ? null : opOf(obj);
            if (op != null)
            {
                // Matches on the exact class, so a subclass of an operation selects no kind and
                // the combo keeps its previous selection.
                for (MathKind kind : MathKind.values())
                    if (kind.type == op.getClass())
                        d_kind.setSelectedItem(kind);
                List<Integer> sel = new ArrayList<>();
                // Preselects the rows of the pins currently wired into the operation; connected
                // pins that are not in the new model are skipped.
                for (IOutPin in : op.getInputPin().getConnections())
                {
                    int ix = model.indexOf(in);
                    if (ix >= 0)
                        sel.add(ix);
                }
                d_inputs.setSelectedIndices(sel.stream().mapToInt(Integer::intValue).toArray());
            }
            setModified(false);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            MathKind kind = d_kind.getSelectedItem();
            int n = d_inputs.getSelectedIndices().length;
            String msg = null;
            // The checks run in order. For example, Divide with three inputs selected gives the
            // two-input message, and Sum with none selected gives the at-least-one message.
            if (kind == null)
                msg = Intl.intl("Choose an operation.");
            else if (kind.takesTwo() && n != 2)
                msg = Intl.intl("This operation takes exactly two inputs.");
            else if (n < 1)
                msg = Intl.intl("Select at least one input.");
            if (msg == null)
                return true;
            if (showWarn)
                guiDialog.showInvalidEntryMessage(this, msg);
            return false;
        }

        private void save(ControlBridge target)
        {
            // Expects a selected kind; preview validates first. The selected pins come back in
            // ascending row order, so with rows 2 and 5 selected for Subtract, row 2 is connected
            // first.
            AMathOp op = d_kind.getSelectedItem().factory.get();
            for (IDoubleOutPin in : d_inputs.getSelectedValuesList())
                op.getInputPin().connect(in);
            // The control's old connections are dropped before the new operation's outputs are
            // attached, so it ends up fed by this operation alone.
            target.getInputPin().disconnectAll();
            for (IOutPin out : op.getOutputPins())
                target.getInputPin().connect(out);
            op.setName(target.getName());
            target.changedEvt();
        }

        @Override
        public ControlBridge preview(ControlBridge obj)
        {
            // When invalid, preview returns null without a warning; otherwise it writes straight
            // into the given object.
            if (!validateData(false, false))
                return null;
            save(obj);
            return obj;
        }

        @Override
        public ControlBridge commit(ControlBridge dataObj)
        {
            // The edit is written into the restore object, then imprinted onto the real control by
            // a task inside a named undo session, which try-with-resources closes; the domain
            // falls back to the panel's own when the control has none.
            ControlBridge temp = dataObj.getRestoreObject();
            save(temp);
            PyroMod domain = dataObj.getDomain() != null ? dataObj.getDomain() : d_domain;
            domain.getTaskManager().exec(() -> {
                try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack()
                        .begin(Intl.intl("Edit Math Control"))) {
                    dataObj.taskImprint(undo, temp);
                }
            });
            setModified(false);
            return dataObj;
        }

        @Override
        public guiPanel getEditorPanel() { return this; }
    }
}
