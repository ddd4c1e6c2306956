/*
 * Edits one or several HVAC nodes in the object dialog through a fixed form of text fields, combo
 * boxes and two loss fields. load fills each widget with the value the nodes share, or leaves it
 * empty when they differ, then clears the widgets' modified flags. After that, validateData and
 * save act only on widgets the user has changed. The type combo drives updateEnabled, which
 * enables the vent and loss inputs and toggles the dialog's geometry tab. save writes straight
 * into the nodes and returns no action.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacNode.NodeType;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Editor for one or more HVAC nodes: network ID, description, node type (a vent node takes its
 * place from the vent it is attached to), filter and the terminal losses. A field left empty by a
 * mixed selection leaves the nodes' values as they are unless it is edited.
 */
public class NodeEditor implements ModelObjectDialog.IEditor<HvacNode>
{
    /**
     * May be null; updateEnabled checks before touching the geometry tab.
     */
    private final ModelObjectDialog d_dlg;
    private final guiTextField d_networkId = new guiTextField();
    private final guiTextField d_fyi = new guiTextField();
    private final guiComboBox<NodeType> d_typeCB = new guiComboBox<>(NodeType.values());
    private final PyroComboBox<Vent> d_ventCB;
    private final PyroComboBox<HvacFilter> d_filterCB;
    /**
     * Both loss fields accept null so a mixed selection can show them blank; save then keeps each
     * node's own value for a blank field.
     */
    private final ValueField<UnitDouble> d_inLoss = ValueFields.udFld(new UnitDouble(0.0, Unit.ONE), UnitSystem.getSource(28));
    private final ValueField<UnitDouble> d_outLoss = ValueFields.udFld(new UnitDouble(0.0, Unit.ONE), UnitSystem.getSource(28));

    public NodeEditor(ModelObjectDialog dlg, PyroMod domain, IGeomEditor<?> geomEditor)
    {
        d_dlg = dlg;
        d_ventCB = new PyroComboBox<>(domain.getObstructions(), Vent.class);
        d_filterCB = new PyroComboBox<>(domain.getHvacList(), Intl.intl("<none>"), HvacFilter.class);
        d_networkId.setToolTipText(Intl.intl("HVAC node Network ID"));
        d_inLoss.setNullAllowed(true);
        d_outLoss.setNullAllowed(true);
        d_typeCB.addItemListener(e -> updateEnabled());
    }

    private void updateEnabled()
    {
        // A null type means the nodes differ. The loss fields stay enabled then, as they do for
        // AUTO or any type flagged terminal, and the vent combo is off.
        NodeType type = d_typeCB.getSelectedItem();
        d_ventCB.setEnabled(type == NodeType.VENT);
        boolean terminal = type == null || type == NodeType.AUTO || type.terminal;
        d_inLoss.setEnabled(terminal);
        d_outLoss.setEnabled(terminal);
        // A vent node is placed at its vent, so its own location is not edited.
        if (d_dlg != null)
            d_dlg.setGeomTabVis(type != NodeType.VENT);
    }

    @Override
    public String getDialogTitle() { return Intl.intl("HVAC Node Properties"); }

    @Override
    public Class<HvacNode> getType() { return HvacNode.class; }

    @Override
    public void add(ModelObjectDialog dialog, guiPanel basePanel)
    {
        basePanel.add(new guiLabel(Intl.intl("Network ID:")));
        basePanel.add(d_networkId, "wrap");
        basePanel.add(new guiLabel(Intl.intl("FYI:")));
        basePanel.add(d_fyi, "wrap");
        basePanel.add(new guiLabel(Intl.intl("Type:")));
        basePanel.add(d_typeCB, "grow 0, wrap");
        basePanel.add(new guiLabel(Intl.intl("Vent:")));
        basePanel.add(d_ventCB, "grow 0, wrap");
        basePanel.add(new guiLabel(Intl.intl("Filter:")));
        basePanel.add(d_filterCB, "grow 0, wrap");
        basePanel.add(new guiLabel(Intl.intl("Inlet Loss:")));
        basePanel.add(d_inLoss, "wrap");
        basePanel.add(new guiLabel(Intl.intl("Outlet Loss:")));
        basePanel.add(d_outLoss, "wrap");
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() { return Collections.emptyList(); }

    @Override
    public boolean isControllable(HvacNode obj) { return false; }

    /** @return the value shared by all the nodes, or null when they differ */
    private static <T> T uniform(Collection<? extends HvacNode> objs, Function<HvacNode, T> get)
    {
        // Equality uses Objects.equals, so null values compare without error. A result of null
        // looks the same whether the nodes all hold null, differ, or the collection is empty.
        // Example: descriptions "A", "A", "B" return null at the third node.
        T first = null;
        boolean started = false;
        for (HvacNode node : objs)
        {
            T val = get.apply(node);
            if (!started)
            {
                first = val;
                started = true;
            }
            else if (!Objects.equals(first, val))
                return null;
        }
        return first;
    }

    @Override
    public void load(PyroMod mediator, Collection<? extends HvacNode> objs)
    {
        d_networkId.setText(uniform(objs, n -> (String) n.getProp("NETWORK_ID")));
        String fyi = uniform(objs, HvacNode::getDesc);
        // With several nodes a differing description shows as an empty field; a single node with
        // no description passes its null straight to setText.
        d_fyi.setText(fyi == null && objs.size() > 1 ? "" : fyi);
        d_typeCB.setSelectedItem(uniform(objs, HvacNode::getNodeType));
        d_ventCB.setSelectedItem(uniform(objs, HvacNode::getVent));
        d_filterCB.setSelectedItem(uniform(objs, HvacNode::getFilter));
        // Index 0 of the terminal-loss list is the inlet and index 1 the outlet, matching save.
        d_inLoss.setValue(uniform(objs, n -> n.getTerminalLoss().get(0)));
        d_outLoss.setValue(uniform(objs, n -> n.getTerminalLoss().get(1)));
        // Runs after the type is set so the enabling matches the loaded type. The flags are
        // cleared last, so whatever the set-calls above did to them, only later user changes count
        // as edits.
        updateEnabled();
        for (guiPanel.Tracked t : List.<guiPanel.Tracked>of(d_networkId, d_fyi, d_typeCB, d_ventCB, d_filterCB, d_inLoss, d_outLoss))
            t.setModified(false);
    }

    @Override
    public boolean validateData(Component owner, Collection<? extends HvacNode> objs, boolean showWarn, boolean allowModify)
    {
        // Fails only when the vent type is chosen without a vent and one of the two combos was
        // edited; an untouched mixed selection that shows an empty vent passes.
        if (d_typeCB.getSelectedItem() == NodeType.VENT && d_ventCB.getSelectedItem() == null
            && (d_ventCB.isModified() || d_typeCB.isModified()))
        {
            if (showWarn)
                guiDialog.showInvalidEntryMessage(owner, Intl.intl("A vent node must be attached to a vent."));
            return false;
        }
        return true;
    }

    @Override
    public Optional<IActionOp> save(Component owner, PyroMod mediator, int type, Collection<? extends HvacNode> objs)
    {
        NodeType nodeType = d_typeCB.getSelectedItem();
        for (HvacNode node : new ArrayList<>(objs))
        {
            // A blank ID is stored as null; otherwise it is trimmed, so "  N1 " becomes "N1".
            if (d_networkId.isModified())
                node.setProp("NETWORK_ID", d_networkId.getText().isBlank() ? null : d_networkId.getText().trim());
            if (d_fyi.isModified())
                node.setDesc(d_fyi.getText());
            // A vent node only gets setVent, and only when a vent is chosen and the type or vent
            // was edited; setNodeType is not called for it. A null type from a mixed selection
            // leaves every node's type alone.
            if (nodeType == NodeType.VENT)
            {
                Vent vent = d_ventCB.getSelectedItem();
                if (vent != null && (d_ventCB.isModified() || d_typeCB.isModified()))
                    node.setVent(vent);
            }
            else if (nodeType != null && d_typeCB.isModified())
                node.setNodeType(nodeType);
            if (d_filterCB.isModified())
                node.setFilter(d_filterCB.getSelectedItem());
            // Editing either field rewrites both losses, and a blank field falls back to the
            // node's own value. Editing only the inlet to 0.5 on nodes whose outlets are 1 and 2
            // keeps those outlets at 1 and 2.
            if (d_inLoss.isModified() || d_outLoss.isModified())
            {
                List<UnitDouble> loss = node.getTerminalLoss();
                UnitDouble in = d_inLoss.getValue() != null ? d_inLoss.getValue() : loss.get(0);
                UnitDouble out = d_outLoss.getValue() != null ? d_outLoss.getValue() : loss.get(1);
                node.setTerminalLoss(in, out);
            }
        }
        return Optional.empty();
    }
}
