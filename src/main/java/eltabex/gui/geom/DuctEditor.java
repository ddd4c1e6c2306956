/*
 * Edits one or more HVAC ducts inside the model object dialog. load fills the network ID, FYI,
 * node pickers, length, shape, flow losses, roughness and one flow-device card from the ducts, and
 * a value the ducts do not share loads as its fallback, mostly empty. save writes back only the
 * definite choices. It resets the properties owned by the flow devices not chosen, rewrites each
 * duct's node pair, and returns an undoable operation that removes duct-loss bridges tied to nodes
 * a duct no longer uses. Each device (none, damper, basic fan, aircoil, fan) is a private card
 * panel behind IFlowDevcEditor, and duct values move through small property adapters handed to
 * Composite. save relies on the duct list kept by the most recent load.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Property;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.actions.Undo;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;

public class DuctEditor implements ModelObjectDialog.IEditor<HvacDuct> {
	/**
	 * Model that supplies the node choices and the terminal-node checks, and whose bridge list
	 * holds the duct losses removed after save.
	 */
	private final PyroMod d_domain;
	/**
	 * Name field owned by the surrounding dialog; it is passed to each device card in load as the
	 * name source for its control selector.
	 */
	private final guiTextField d_nameFld;
	private final guiTextField d_fyi;
	private final guiTextField d_networkId;
	private final ValueField<UnitDouble> d_areaFld;
	private final ValueField<UnitDouble> d_perimeterFld;
	private final ValueField<UnitDouble> d_diaFld;
	private final guiRadioButton d_autoLenRB;
	private final guiRadioButton d_fixedLenRB;
	private final ValueField<UnitDouble> d_lengthFld;
	private final guiRadioButton d_circularBtn;
	private final guiRadioButton d_nonCircularBtn;
	/**
	 * Node 1 and Node 2 pickers; when save finds a picker empty, each duct keeps its own node at
	 * that end.
	 */
	private final guiComboBox<HvacNode> d_fromNodeCB;
	private final guiComboBox<HvacNode> d_toNodeCB;
	/**
	 * Error icons beside the node pickers: the duplicate flares mark an unset or repeated node,
	 * and the terminal flares mark a terminal node already joined to other ducts;
	 * updateValidationFlares sets them.
	 */
	private final guiLabel d_duplicateNodeFlare1;
	private final guiLabel d_duplicateNodeFlare2;
	private final guiLabel d_terminalNodeFlare1;
	private final guiLabel d_terminalNodeFlare2;
	/**
	 * Waypoint table, editable only when exactly one duct is loaded; its points also feed the
	 * automatic length shown on the Automatic button.
	 */
	private final PointListEditor d_waypointEditor;
	private final guiPanel d_waypointPnl;
	private final guiPanel d_flowPnl;
	private final ValueField<UnitDouble> d_forwardLossFld;
	private final ValueField<UnitDouble> d_reverseLossFld;
	private final guiComboBox<HvacDuct.FrictionType> d_roughnessTypeCB;
	private final ValueField<UnitDouble> d_roughFld;
	/**
	 * Chooses the visible flow-device card; its items are the IFlowDevcEditor panels in the order
	 * built in the constructor, with the no-device card at index 0.
	 */
	private final guiComboBox<IFlowDevcEditor> d_flowDevcEditorCB;
	/**
	 * Main properties panel; its validateData runs the standard field checks first and consults
	 * the editor-level check only if those pass.
	 */
	private guiPanel d_dlgPanel = new guiPanel() {
		private static final long serialVersionUID = 9115036219863490523L;
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			return DuctEditor.this.validateData(d_dlgPanel, Collections.emptyList(), showWarn, allowModify);
		}
		
	};
	/**
	 * Copy of the ducts given to the latest load, in their iteration order; the flares read it,
	 * and save pairs each edited duct with the loaded duct at the same position.
	 */
	private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

	public DuctEditor(PyroMod mod, guiTextField nameFld) {
		d_domain = mod;
		d_nameFld = nameFld;
		d_networkId = new guiTextField();
		d_networkId.setToolTipText(Intl.intl("HVAC duct Network ID"));
		d_fyi = new guiTextField();
		d_fyi.setToolTipText(Intl.intl("FYI"));
		d_roughnessTypeCB = new guiComboBox<HvacDuct.FrictionType>(HvacDuct.FrictionType.values());
		// Shows each friction type by its displayName instead of the enum's default text.
		d_roughnessTypeCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof HvacDuct.FrictionType)
					setText(((HvacDuct.FrictionType) value).displayName);
				return this;
			}
		});
		d_roughFld = ValueFields.udFld(UnitSystem.getSource(0));
		d_roughFld.setNullAllowed(true);
		// Shows and enables the roughness value field only for the EXPLICIT friction type;
		// validating the parent relays out the row once the field sits in a panel, and before it
		// is added there is nothing to relay out.
		d_roughnessTypeCB.addItemListener(e -> {
			HvacDuct.FrictionType type = d_roughnessTypeCB.getSelectedItem();
			boolean showField = type != null && type.equals(HvacDuct.FrictionType.EXPLICIT);
			d_roughFld.setEnabled(showField);
			d_roughFld.setVisible(showField);
			if (d_roughFld.getParent() != null) {
				d_roughFld.getParent().validate();
			}
		});
		// Starting on EXPLICIT matches the roughness field's default visible state before any
		// ducts are loaded.
		d_roughnessTypeCB.setSelectedItem(HvacDuct.FrictionType.EXPLICIT);

		d_circularBtn = new guiRadioButton(Intl.intl("Circular"));
		d_nonCircularBtn = new guiRadioButton(Intl.intl("Non-circular"));
		// The button group makes the two shapes exclusive; save writes shape data only for
		// whichever button is selected.
		new guiButtonGroup(d_circularBtn, d_nonCircularBtn);
		guiLabel areaLbl = new guiLabel(Intl.intl("Area:"));
		d_areaFld = ValueFields.udFld(UnitSystem.getSource(79));
		guiLabel diaLbl = new guiLabel(Intl.intl("Diameter:"));
		d_diaFld = ValueFields.udFld(UnitSystem.getSource(0));
		guiLabel perLbl = new guiLabel(Intl.intl("Perimeter:"));
		d_perimeterFld = ValueFields.udFld(UnitSystem.getSource(0));
		LinkStatus.link(d_nonCircularBtn, areaLbl, d_areaFld, perLbl, d_perimeterFld);
		LinkStatus.link(d_circularBtn, diaLbl, d_diaFld);
		// Null is allowed in the shape fields so that a dimension the ducts do not share can show
		// as empty and be carried through unchanged.
		Stream.of(d_areaFld, d_diaFld, d_perimeterFld).forEach(fld -> fld.setNullAllowed(true));

		d_autoLenRB = new guiRadioButton(Intl.intl("Automatic"));
		d_autoLenRB.setToolTipText(Intl.intl("Length is calculated as the distance between the connected nodes."));
		d_fixedLenRB = new guiRadioButton(Intl.intl("Fixed:"));
		d_lengthFld = ValueFields.udFld(UnitSystem.getSource(0));
		d_lengthFld.setNullAllowed(true);
		LinkStatus.link(d_fixedLenRB, d_lengthFld);
		new guiButtonGroup(d_autoLenRB, d_fixedLenRB);

		// Both node pickers list the HvacNode objects found among the model's obstructions.
		d_fromNodeCB = new PyroComboBox<HvacNode>(mod.getObstructions(), HvacNode.class);
		d_duplicateNodeFlare1 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
		d_duplicateNodeFlare1.setToolTipText(Intl.intl("Node must be unique."));
		d_terminalNodeFlare1 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
		d_terminalNodeFlare1.setToolTipText(Intl.intl("Node type cannot connect to multiple ducts."));
		d_terminalNodeFlare1.setVisible(false);

		d_toNodeCB = new PyroComboBox<HvacNode>(mod.getObstructions(), HvacNode.class);
		d_duplicateNodeFlare2 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
		d_duplicateNodeFlare2.setToolTipText(Intl.intl("Node must be unique."));
		d_terminalNodeFlare2 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
		d_terminalNodeFlare2.setToolTipText(Intl.intl("Node type cannot connect to multiple ducts."));
		d_terminalNodeFlare2.setVisible(false);
		// Either node changing re-evaluates all four flares, because a duplicate depends on both
		// choices together.
		ItemListener flareListener = e -> updateValidationFlares();
		d_fromNodeCB.addItemListener(flareListener);
		d_toNodeCB.addItemListener(flareListener);

		// Only a newly selected node triggers a refresh, and only when the main panel passes a
		// quiet validation (no warning, no focus move), so the label is recomputed just while the
		// panel's entries are valid.
		ItemListener autoLenLnr = e -> {
			if (e.getStateChange() != ItemEvent.SELECTED)
				return;
			if (!d_dlgPanel.validateData(false, false))
				return;
			updateAutoLbl();
		};
		d_fromNodeCB.addItemListener(autoLenLnr);
		d_toNodeCB.addItemListener(autoLenLnr);

		// Forward and reverse loss fields share one unit source and allow null for values the
		// ducts do not share.
		d_forwardLossFld = ValueFields.udFld(UnitSystem.getSource(28));
		d_reverseLossFld = ValueFields.udFld(UnitSystem.getSource(28));
		Stream.of(d_forwardLossFld, d_reverseLossFld).forEach(fld -> fld.setNullAllowed(true));

		// Each editor's panel becomes a card keyed by its toString text, the same text the combo
		// shows, so those texts must differ between editors or cards would collide.
		CardLayout flowDevcLayout = new CardLayout();
		List<? extends IFlowDevcEditor> flowDevcEditors = Arrays.asList(
			new NoDevcPnl(),
			new DamperPnl(mod),
			new BasicFanPnl(mod),
			new AircoilPnl(mod),
			new FanPnl(mod));
		guiPanel flowDevcPnl = new guiPanel(flowDevcLayout);
		for (IFlowDevcEditor editor : flowDevcEditors) {
			flowDevcPnl.add(editor.getPanel(), editor.toString());
		}

		d_flowDevcEditorCB = new guiComboBox<IFlowDevcEditor>();
		// Selecting a disabled editor is silently ignored, so the fan and aircoil cards cannot be
		// chosen while their updateEnabled has disabled them for lack of components.
		d_flowDevcEditorCB.setModel(new DefaultComboBoxModel(new Vector(flowDevcEditors)) {
			private static final long serialVersionUID = -3777719222507922189L;
			@Override
			public void setSelectedItem(Object anObject) {
				if (anObject instanceof IFlowDevcEditor) {
					IFlowDevcEditor editor = (IFlowDevcEditor) anObject;
					if (!editor.getPanel().isEnabled())
						return;
				}
				super.setSelectedItem(anObject);
			}
		});
		// Switches the card on selection only; deselection events are skipped so the card is not
		// changed twice per switch.
		d_flowDevcEditorCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				IFlowDevcEditor editor = (IFlowDevcEditor) e.getItem();
				flowDevcLayout.show(flowDevcPnl, editor.toString());
			}
		});
		// Greys out disabled editors in the drop-down list, in step with the model refusing to
		// select them.
		d_flowDevcEditorCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 3922086684266902999L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				IFlowDevcEditor editor = (IFlowDevcEditor) value;
				if (editor != null) {
					setEnabled(editor.getPanel().isEnabled());
				}
				return this;
			}
		});

		// Length and shape rows go on the main properties panel; each radio button sits above the
		// fields it governs.
		GridBagHelper gbProps = new GridBagHelper(d_dlgPanel, false);
		gbProps.addFilledRow(new TitleSeparator(Intl.intl("Length")));
		gbProps.addIdentRow(d_autoLenRB, 0);
		gbProps.addIdentRow(d_fixedLenRB, d_lengthFld, 0);
		gbProps.addFilledRow(new TitleSeparator(Intl.intl("Shape")));
		gbProps.indent();
		gbProps.addRow(d_circularBtn, 0);
		gbProps.addIdentRow(diaLbl, d_diaFld, 0);
		gbProps.addRow(d_nonCircularBtn, 0);
		gbProps.addIdentRow(areaLbl, d_areaFld, 0);
		gbProps.addIdentRow(perLbl, d_perimeterFld, 0);
		gbProps.finalizeRows();

		// Builds the waypoint table, which fills its own tab.
		d_waypointEditor = new PointListEditor(false, 30);
		d_waypointPnl = new guiPanel();
		GridBagHelper gbWp = new GridBagHelper(d_waypointPnl, true);
		gbWp.addRow(d_waypointEditor, new double[] {1.0, 1.0}, new int[] {0, 0});
		gbWp.finalizeRows();
		guiDefaultTableModel tableModel = d_waypointEditor.getTableModel();
		// Each table edit that passes a quiet validation recomputes the automatic length, so the
		// label follows waypoint changes as well as node changes.
		tableModel.addTableModelListener(e -> {
			if (!d_waypointEditor.validateData(false, false))
				return;
			updateAutoLbl();
		});

		guiLabel fwdLossLbl = PyroGuiUtil.label(Intl.intl("Foward Loss:"), Intl.intl("The flow loss from Node 1 to Node 2."));
		guiLabel revLossLbl = PyroGuiUtil.label(Intl.intl("Reverse Loss:"), Intl.intl("The flow loss from Node 2 to Node 1."));
		d_flowPnl = new guiPanel();
		GridBagHelper gbFlow = new GridBagHelper(d_flowPnl, true);
		gbFlow.addRow(fwdLossLbl, d_forwardLossFld, 0);
		gbFlow.addRow(revLossLbl, d_reverseLossFld, 0);
		gbFlow.addRow(Intl.intl("Roughness:"), d_roughnessTypeCB, d_roughFld, 0);
		gbFlow.addRow(Intl.intl("Flow Device:"), d_flowDevcEditorCB, 0);
		// The device card panel fills the remaining space under the Flow Device row, so the
		// tallest card sets the height.
		gbFlow.addIdentRow(flowDevcPnl, new int[]{0,0}, new double[]{ 1.0, 1.0 });
		gbFlow.finalizeRows();
	}

	/**
	 * Editor-level check used by the main panel; it returns true for any input, so the blocking
	 * checks are the panels' own validateData.
	 */
	@Override
	public boolean validateData(Component parent, Collection<? extends HvacDuct> objs, boolean showWarn, boolean allowModify) {
		return true;
	}

	/**
	 * With both nodes chosen, the Automatic button's text gains the computed path length,
	 * formatted and put in parentheses; with either node missing it reverts to the plain text.
	 */
	private void updateAutoLbl() {
		HvacNode fromNode = d_fromNodeCB.getSelectedItem();
		HvacNode toNode = d_toNodeCB.getSelectedItem();
		List<Point3d> entries = d_waypointEditor.save();
		if (fromNode == null || toNode == null) {
			d_autoLenRB.setText(Intl.intl("Automatic"));
		} else {
			UnitDouble dist = updateAutoDistance(fromNode, toNode, entries);
			String txt = String.format(Intl.intl("Automatic (%s)"), PyroGuiUtil.format(dist, 0));
			d_autoLenRB.setText(txt);
		}
	}

	// Length of the path from node 1 through all waypoints to node 2
	private UnitDouble updateAutoDistance(HvacNode node1, HvacNode node2, List<Point3d> wayPoints) {
		// With no waypoints the straight node-to-node distance comes from HvacDuct.getDistance;
		// otherwise the path runs from node 1 through each waypoint in table order to node 2.
		// Example: node 1 at (0,0,0), one waypoint at (3,4,0) and node 2 at (3,4,12) give 5, then
		// nothing from the loop (one point has no successor), then 12, for 17 length units.
		if (wayPoints.isEmpty())
			return HvacDuct.getDistance(node1, node2);
		double totalLength = node1.getLocation().distance(wayPoints.get(0));
		for (int i = 0; i < wayPoints.size() - 1; i++) {
			totalLength += wayPoints.get(i).distance(wayPoints.get(i+1));
		}
		totalLength += wayPoints.get(wayPoints.size() - 1).distance(node2.getLocation());
		return new UnitDouble(totalLength, Geometry.LU);
	}

	/**
	 * Adds label and field pairs to the dialog's base panel, relying on its MigLayout constraints
	 * (wrap, split, span); the main properties panel spans the last row and grows.
	 */
	@Override
	public void add(ModelObjectDialog dlg, guiPanel basePanel) {
		basePanel.add(new guiLabel(Intl.intl("Network ID:")));
		basePanel.add(d_networkId, "wrap");

		basePanel.add(new guiLabel(Intl.intl("FYI:")));
		basePanel.add(d_fyi, "wrap");

		basePanel.add(new guiLabel(Intl.intl("Node 1:")));
		basePanel.add(getPanelForComponents(d_fromNodeCB, d_duplicateNodeFlare1, d_terminalNodeFlare1), "split 2, grow 0, wrap");
		basePanel.add(new guiLabel(Intl.intl("Node 2:")));
		basePanel.add(getPanelForComponents(d_toNodeCB, d_duplicateNodeFlare2, d_terminalNodeFlare2), "split 2, grow 0, wrap");
		basePanel.add(d_dlgPanel, "span, grow");
	}

	/**
	 * Packs a picker and its flares into one MigLayout row with no insets, so they occupy a single
	 * cell of the base panel.
	 */
	private guiPanel getPanelForComponents(Component... comp) {
		guiPanel n1 = new guiPanel(new MigLayout("insets 0, gap 6"));
		for (Component c : comp) {
			n1.add(c);
		}
		return n1;
	}

	@Override
	public String getDialogTitle() {
		return Intl.intl("HVAC Duct Properties");
	}

	@Override
	public Class<HvacDuct> getType() {
		return HvacDuct.class;
	}

	/**
	 * Waypoints and Flow Model are handed to the dialog as extra tabs, in that order.
	 */
	@Override
	public List<Pair<String,guiPanel>> getExtraTabs() {
		return Arrays.asList(
			new Pair<String,guiPanel>(Intl.intl("Waypoints"), d_waypointPnl),
			new Pair<String,guiPanel>(Intl.intl("Flow Model"), d_flowPnl));
	}

	@Override
	public boolean isControllable(HvacDuct obj) { return true; }

	/**
	 * A single duct needs both nodes, so an empty picker is flagged there; with several ducts an
	 * empty picker means the ducts differ and save keeps their own nodes, so only the same node
	 * chosen twice is flagged. Example: choosing node A in both pickers shows both duplicate
	 * flares in either case.
	 */
	private void updateValidationFlares() {
		HvacNode node1 = d_fromNodeCB.getSelectedItem();
		HvacNode node2 = d_toNodeCB.getSelectedItem();
		boolean same = node1 != null && node1 == node2;
		if (d_ducts.size() == 1) {
			d_duplicateNodeFlare1.setVisible(node1 == null || same);
			d_duplicateNodeFlare2.setVisible(node2 == null || same);
		} else {
			d_duplicateNodeFlare1.setVisible(same);
			d_duplicateNodeFlare2.setVisible(same);
		}

		setTerminalNodeFlare(node1, d_terminalNodeFlare1);
		setTerminalNodeFlare(node2, d_terminalNodeFlare2);
	}

	/**
	 * Flags a terminal node that already has at least one connected duct outside the ducts being
	 * edited; a duct reconnected to its own terminal node is not flagged because d_ducts contains
	 * it.
	 */
	private void setTerminalNodeFlare(HvacNode testNode, guiLabel flare) {
		if (testNode != null) {
			Collection<HvacDuct> connectedDucts = HvacUtil.getConnectedDucts(d_domain.getObstructions(), testNode);
			boolean flag = testNode.isNodeTerminal() && !connectedDucts.isEmpty() && !d_ducts.containsAll(connectedDucts);
			flare.setVisible(flag);
		} else {
			flare.setVisible(false);
		}
	}

	/**
	 * Builds a direction picker over false and true, shown as 'Node 1 to Node 2' and 'Node 2 to
	 * Node 1'; true is the value the fan's REVERSE property and the basic fan's negative flow
	 * stand for.
	 */
	private static guiComboBox<Boolean> newDirCB() {
		guiComboBox<Boolean> dirCB = new guiComboBox<Boolean>(new Boolean[] { false, true });
		DefaultListCellRenderer dirRenderer = new DefaultListCellRenderer() {
			private static final long serialVersionUID = -8808010086343633670L;
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null) {
					Boolean bval = (Boolean) value;
					String text = bval ? Intl.intl("Node 2 to Node 1") : Intl.intl("Node 1 to Node 2");
					setText(text);
				}
				return this;
			}
		};
		dirCB.setRenderer(dirRenderer);
		return dirCB;
	}

	/**
	 * Contract of one flow-device card. getDevcType is the value written to the airflow property,
	 * and load and save move the device's settings between the panel and the ducts. updateEnabled
	 * decides availability from the model, getProps adds the adapters the device owns, and
	 * resetProps restores to defaults those of its adapters found in the given set. toString
	 * serves as both the combo text and the card key.
	 */
	private interface IFlowDevcEditor {
		public HvacDuct.AirflowObj getDevcType();
		public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc);
		public void save(Collection<? extends HvacDuct> ducts);
		@Override
		public String toString();
		public guiPanel getPanel();
		public void updateEnabled(PyroMod mod);
		public void getProps(Set<Composite.IObjectProp> props);
		public void resetProps(Set<Composite.IObjectProp> props, Collection<? extends HvacDuct> ducts);
	}

	/**
	 * Card for ducts without a flow device; it owns no properties, so choosing it lets save reset
	 * every property of the other cards.
	 */
	private static class NoDevcPnl extends guiPanel implements IFlowDevcEditor {
		private static final long serialVersionUID = 7170816517958924562L;
		
		@Override
		public HvacDuct.AirflowObj getDevcType() {
			return HvacDuct.AirflowObj.NONE;
		}

		@Override
		public String toString() {
			return Intl.intl("<none>");
		}

		@Override
		public guiPanel getPanel() {
			return this;
		}

		@Override
		public void updateEnabled(PyroMod mod) {

		}

		@Override
		public void getProps(Set<Composite.IObjectProp> props) {

		}

		@Override
		public void resetProps(Set<Composite.IObjectProp> props, Collection<? extends HvacDuct> ducts) {

		}

		@Override
		public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {

		}

		@Override
		public void save(Collection<? extends HvacDuct> ducts) {

		}

	}

	/**
	 * Damper card holding only an activation control selector.
	 */
	private static class DamperPnl extends guiPanel implements IFlowDevcEditor {
		private static final long serialVersionUID = 4536444679561931622L;
		private final ControlSelPnl d_controlPnl;
		/**
		 * Ducts from the latest load; validateData uses them to decide whether the activation
		 * check applies.
		 */
		private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

		public DamperPnl(PyroMod mod) {
			d_controlPnl = new ControlSelPnl(mod.getControls());
			this.setLayout(new MigLayout("insets 0, gap 6", "[][grow]"));
			d_controlPnl.addToMig(this);
		}

		@Override
		public HvacDuct.AirflowObj getDevcType() {
			return HvacDuct.AirflowObj.DAMPER;
		}
		@Override
		public String toString() { return Intl.intl("Damper"); }

		@Override
		public guiPanel getPanel() {
			return this;
		}

		@Override
		public void updateEnabled(PyroMod mod) {}

		@Override
		public void getProps(Set<Composite.IObjectProp> props) {
			props.add(ctrlProp);
		}

		/**
		 * Clears the control only when the given set still contains it, which it does not when the
		 * selected card also owns the control.
		 */
		@Override
		public void resetProps(Set<Composite.IObjectProp> props, Collection<? extends HvacDuct> ducts) {
			if (props.contains(ctrlProp)) {
				Composite.setProperty(ctrlProp, null, ducts);
			}
		}

		@Override
		public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
			d_ducts = ducts;
			d_controlPnl.setNameSrc(nameSrc, ducts);
			d_controlPnl.load(Composite.getProp(ctrlProp, ducts));
		}

		/**
		 * Activation must be uniform only if some loaded duct stores a device type other than
		 * damper; when every duct is already a damper, a differing activation is accepted.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;

			if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != this.getDevcType())) {
				if (!d_controlPnl.save().isUniform()) {
					return error(showWarn, allowModify,
						d_controlPnl.getComboBox(),
						() -> Intl.intl("Activation must be specified."));
				}
			}
			return true;
		}

		@Override
		public void save(Collection<? extends HvacDuct> ducts) {
			Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
		}
	}

	/**
	 * Fan card: a fan chosen from the model's HVAC list, a flow direction and an activation
	 * control.
	 */
	private static class FanPnl extends guiPanel implements IFlowDevcEditor {
		private static final long serialVersionUID = 6320057201436867513L;
		private final guiComboBox<HvacFan> d_fanCB;
		private final guiComboBox<Boolean> d_dirCB;
		private final ControlSelPnl d_controlPnl;
		private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

		public FanPnl(PyroMod mod) {
			d_fanCB = new PyroComboBox<HvacFan>(mod.getHvacList(),
				HvacFan.class);
			d_dirCB = DuctEditor.newDirCB();
			d_controlPnl = new ControlSelPnl(mod.getControls());
			this.setLayout(new MigLayout("insets 0, gap 6", "[][grow]"));
			this.add(new guiLabel(Intl.intl("Fan:")));
			this.add(d_fanCB, "wrap");
			this.add(new guiLabel(Intl.intl("Flow Direction:")));
			this.add(d_dirCB, "wrap");
			d_controlPnl.addToMig(this);
		}

		@Override
		public HvacDuct.AirflowObj getDevcType() {
			return HvacDuct.AirflowObj.FAN;
		}
		@Override
		public String toString() { return Intl.intl("Fan"); }

		@Override
		public guiPanel getPanel() {
			return this;
		}

		/**
		 * The card is enabled only when the model has at least one fan, and then an empty fan
		 * choice is filled with the first fan, so switching to this card starts with a valid fan.
		 */
		@Override
		public void updateEnabled(PyroMod mod) {
			setEnabled(d_fanCB.getItemCount() > 0);
			if (d_fanCB.getSelectedIndex() < 0 && d_fanCB.getItemCount() > 0) {
				d_fanCB.setSelectedIndex(0);
			}
		}

		@Override
		public void getProps(Set<Composite.IObjectProp> props) {
			props.add(fanProp);
			props.add(revProp);
			props.add(ctrlProp);
		}

		/**
		 * Restores each listed property to its default: fan and control to null, direction to
		 * false.
		 */
		@Override
		public void resetProps(Set<Composite.IObjectProp> props, Collection<? extends HvacDuct> ducts) {
			if (props.contains(fanProp)) {
				Composite.setProperty(fanProp, null, ducts);
			}
			if (props.contains(revProp)) {
				Composite.setProperty(revProp, Boolean.FALSE, ducts);
			}
			if (props.contains(ctrlProp)) {
				Composite.setProperty(ctrlProp, null, ducts);
			}
		}

		/**
		 * Each value the ducts do not share loads as an empty choice, which validateData then
		 * rejects if any loaded duct is not yet a fan.
		 */
		@Override
		public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
			d_ducts = ducts;
			Property<HvacFan> fan = Composite.getProp(fanProp, ducts);
			d_fanCB.setSelectedItem(fan.orElse(null));
			Property<Boolean> rev = Composite.getProp(revProp, ducts);
			d_dirCB.setSelectedItem(rev.orElse(null));
			d_controlPnl.setNameSrc(nameSrc, ducts);
			Property<ControlBridge> control = Composite.getProp(ctrlProp, ducts);
			d_controlPnl.load(control);
		}

		/**
		 * The checks stop at the first failure, in the order fan, direction, activation, so the
		 * warning and the focus go to that control.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;

			if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != this.getDevcType())) {
				if (d_fanCB.getSelectedItem() == null) {
					return error(showWarn, allowModify, d_fanCB,
						() -> Intl.intl("A fan must be chosen."));
				}
				if (d_dirCB.getSelectedItem() == null) {
					return error(showWarn, allowModify, d_dirCB,
						() -> Intl.intl("A Flow Direction must be chosen."));
				}
				if (!d_controlPnl.save().isUniform()) {
					return error(showWarn, allowModify,
						d_controlPnl.getComboBox(),
						() -> Intl.intl("Activation must be specified."));
				}
			}
			return true;
		}

		@Override
		public void save(Collection<? extends HvacDuct> ducts) {
			HvacFan fan = d_fanCB.getSelectedItem();
			Composite.setProp(fanProp, Property.ofNullable(fan), ducts);
			Boolean rev = d_dirCB.getSelectedItem();
			Composite.setProp(revProp, Property.ofNullable(rev), ducts);
			Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
		}
	}

	/**
	 * Aircoil card: an aircoil chosen from the model's HVAC list plus an activation control.
	 */
	private static class AircoilPnl extends guiPanel implements IFlowDevcEditor {
		private static final long serialVersionUID = -9020985968423659050L;
		private final guiComboBox<HvacAircoil> d_aircoilCB;
		private final ControlSelPnl d_controlPnl;
		private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

		public AircoilPnl(PyroMod mod) {
			d_aircoilCB = new PyroComboBox<HvacAircoil>(mod.getHvacList(),
				HvacAircoil.class);
			d_controlPnl = new ControlSelPnl(mod.getControls());
			this.setLayout(new MigLayout("insets 0, gap 6", "[][grow]"));
			this.add(new guiLabel(Intl.intl("Aircoil:")));
			this.add(d_aircoilCB, "grow 0, wrap");
			d_controlPnl.addToMig(this);
		}

		@Override
		public HvacDuct.AirflowObj getDevcType() {
			return HvacDuct.AirflowObj.AIRCOIL;
		}
		@Override
		public String toString() { return Intl.intl("Aircoil"); }

		@Override
		public guiPanel getPanel() {
			return this;
		}

		/**
		 * Same rule as the fan card: disabled when the model has no aircoil, otherwise an empty
		 * choice becomes the first aircoil.
		 */
		@Override
		public void updateEnabled(PyroMod mod) {
			setEnabled(d_aircoilCB.getItemCount() > 0);
			if (d_aircoilCB.getSelectedIndex() < 0 && d_aircoilCB.getItemCount() > 0) {
				d_aircoilCB.setSelectedIndex(0);
			}
		}

		@Override
		public void getProps(Set<Composite.IObjectProp> props) {
			props.add(aircoilProp);
			props.add(ctrlProp);
		}

		@Override
		public void resetProps(Set<Composite.IObjectProp> props, Collection<? extends HvacDuct> ducts) {
			if (props.contains(aircoilProp)) {
				Composite.setProperty(aircoilProp, null, ducts);
			}
			if (props.contains(ctrlProp)) {
				Composite.setProperty(ctrlProp, null, ducts);
			}
		}

		@Override
		public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
			d_ducts = ducts;
			Property<HvacAircoil> aircoil = Composite.getProp(aircoilProp, ducts);
			d_aircoilCB.setSelectedItem(aircoil.orElse(null));
			d_controlPnl.setNameSrc(nameSrc, ducts);
			d_controlPnl.load(Composite.getProp(ctrlProp, ducts));
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;

			if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != this.getDevcType())) {
				if (d_aircoilCB.getSelectedItem() == null) {
					return error(showWarn, allowModify, d_aircoilCB,
						() -> Intl.intl("An aircoil must be chosen."));
				}
				if (!d_controlPnl.save().isUniform()) {
					return error(showWarn, allowModify,
						d_controlPnl.getComboBox(),
						() -> Intl.intl("Activation must be specified."));
				}
			}
			return true;
		}

		@Override
		public void save(Collection<? extends HvacDuct> ducts) {
			HvacAircoil aircoil = d_aircoilCB.getSelectedItem();
			Composite.setProp(aircoilProp, Property.ofNullable(aircoil), ducts);
			Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
		}
	}

	/**
	 * Basic fan card: a volume flow, its ramp-up time function and a direction; the flow is
	 * entered as a magnitude and the direction decides the sign stored on the duct.
	 */
	private static class BasicFanPnl extends guiPanel implements IFlowDevcEditor {
		private static final long serialVersionUID = -1347270971426334846L;
		private final ValueField<UnitDouble> d_volFlowFld;
		private final TimeFunctionEditor d_ramp;
		private final guiComboBox<Boolean> d_dirCB;
		private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();

		public BasicFanPnl(PyroMod mod) {
			// Entries are limited to a range above zero in the volume-flow unit; null is allowed
			// so a flow the ducts do not share can show as empty.
			d_volFlowFld = ValueFields.udFld(
				UnitSystem.getSource(24),
				UnitDoubleVR.above(SIUS.newud(0.0, 24), true));
			d_volFlowFld.setNullAllowed(true);
			d_ramp = new TimeFunctionEditor(Intl.intl("Ramp up time"), 29);
			d_dirCB = DuctEditor.newDirCB();
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Volume Flow:"), d_volFlowFld, 2);
			gb.addRow(d_ramp.getLabel(), d_ramp.getCombo(), 1.0, d_ramp.getEditor());
			gb.addRow(Intl.intl("Flow Direction:"), d_dirCB, 0);
			gb.finalizeRows();
		}

		@Override
		public HvacDuct.AirflowObj getDevcType() {
			return HvacDuct.AirflowObj.VOLFLOW;
		}
		@Override
		public String toString() { return Intl.intl("Basic Fan"); }

		@Override
		public guiPanel getPanel() {
			return this;
		}

		@Override
		public void updateEnabled(PyroMod mod) {}

		@Override
		public void getProps(Set<Composite.IObjectProp> props) {
			props.add(volflowProp);
			props.add(volflowRampProp);
			props.add(revVolFlowProp);
		}

		/**
		 * Defaults are a zero flow, a default ramp and forward direction; revVolFlowProp's setter
		 * acts only on true, so the false reset changes nothing and the flow stays as written.
		 */
		@Override
		public void resetProps(Set<Composite.IObjectProp> props, Collection<? extends HvacDuct> ducts) {
			if (props.contains(volflowProp)) {
				Composite.setProperty(volflowProp, SIUS.newud(0.0, 24), ducts);
			}
			if (props.contains(volflowRampProp)) {
				Composite.setProperty(volflowRampProp, TimeFunction.newDefault(), ducts);
			}
			if (props.contains(revVolFlowProp)) {
				Composite.setProperty(revVolFlowProp, Boolean.FALSE, ducts);
			}
		}

		@Override
		public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
			d_ducts = ducts;
			Property<UnitDouble> volflow = Composite.getProp(volflowProp, ducts);
			d_volFlowFld.setValue(volflow.orElse(null));
			Property<TimeFunction> volflowRamp = Composite.getProp(volflowRampProp, ducts);
			d_ramp.loadFunction(volflowRamp.orElse(null));
			Property<Boolean> rev = Composite.getProp(revVolFlowProp, ducts);
			d_dirCB.setSelectedItem(rev.orElse(null));
		}

		/**
		 * The ramp editor is checked on every call; flow, direction and ramp are required only
		 * when some loaded duct is not already a basic fan.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if (!super.validateData(showWarn, allowModify))
				return false;
			if (!d_ramp.validateData(showWarn, allowModify))
				return false;

			if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != this.getDevcType())) {
				if (d_volFlowFld.getValue() == null) {
					return error(showWarn, allowModify, d_volFlowFld,
						() -> Intl.intl("Volume Flow must not be empty."));
				}
				if (d_dirCB.getSelectedItem() == null) {
					return error(showWarn, allowModify, d_dirCB,
						() -> Intl.intl("A Flow Direction must be chosen."));
				}
				if (d_ramp.saveFunction() == null) {
					return error(showWarn, allowModify, d_ramp.getCombo(),
						() -> Intl.intl("A ramp-up time must be chosen."));
				}
			}
			return true;
		}

		/**
		 * Order matters: volflowProp writes the magnitude and keeps the ramp, volflowRampProp
		 * keeps that value and swaps the ramp, and revVolFlowProp then negates the value when the
		 * direction is true. Example: 2.0 entered with 'Node 2 to Node 1' is stored as -2.0;
		 * loading shows 2.0 through the absolute value and true through the sign test.
		 */
		@Override
		public void save(Collection<? extends HvacDuct> ducts) {
			UnitDouble volFlow = d_volFlowFld.getValue();
			Composite.setProp(volflowProp, Property.ofNullable(volFlow), ducts);
			TimeFunction<?> volFlowRamp = d_ramp.saveFunction();
			Composite.setProp(volflowRampProp, Property.ofNullable(volFlowRamp), ducts);
			Boolean rev = d_dirCB.getSelectedItem();
			Composite.setProp(revVolFlowProp, Property.ofNullable(rev), ducts);
		}

	}

	/**
	 * Reports a failed check: shows the message in the component's window when showWarn is set,
	 * moves focus to the component when allowModify is set, and always returns false so
	 * validateData can return its result directly. The message is built only when shown.
	 */
	private static boolean error(boolean showWarn, boolean allowModify, Component badComponent, Supplier<String> error) {
		if (showWarn)
			guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(badComponent), error.get());
		if (allowModify)
			badComponent.requestFocus();
		return false;
	}

	/**
	 * Reads the volume flow as a magnitude, since the sign is handled by revVolFlowProp; writing
	 * replaces the value and keeps the duct's current ramp function.
	 */
	private static final Composite.IObjectProp<HvacDuct,UnitDouble> volflowProp = new Composite.AObjectProp<HvacDuct,UnitDouble>(HvacDuct.class) {
		@Override
		public Object get(HvacDuct obj) {
			return obj.getVolflow().val.abs();
		}

		@Override
		public void set(HvacDuct obj, UnitDouble prop) {
			obj.setVolflow(new TimeBasedValue<>(prop, obj.getVolflow().func));
		}
	};

	/**
	 * Reads or replaces only the ramp function of the duct's time-based volume flow, keeping its
	 * value.
	 */
	private static final Composite.IObjectProp<HvacDuct,TimeFunction> volflowRampProp = new Composite.AObjectProp<HvacDuct,TimeFunction>(HvacDuct.class) {
		@Override
		public Object get(HvacDuct obj) {
			return obj.getVolflow().func;
		}

		@Override
		public void set(HvacDuct obj, TimeFunction prop) {
			obj.setVolflow(new TimeBasedValue<>(obj.getVolflow().val, prop));
		}
	};

	/**
	 * Maps the sign of the stored volume flow to a direction flag: get is true for a negative
	 * flow, and set negates the current value on true and does nothing on false, so it must run
	 * after the magnitude has been written.
	 */
	private static class ReverseVolFlowProp extends Composite.AObjectProp<HvacDuct,Boolean> {
		private static final UnitDouble ZERO = SIUS.newud(0.0, 24);
		public ReverseVolFlowProp() { super(HvacDuct.class); }
		@Override
		public void set(HvacDuct obj, Boolean prop) {
			if (prop) {
				TimeBasedValue<UnitDouble> vf = obj.getVolflow();
				vf = new TimeBasedValue<>(vf.val.negate(), vf.func);
				obj.setVolflow(vf);
			}
		}
		@Override
		public Object get(HvacDuct obj) {
			return obj.getVolflow().val.lt(ZERO, 0d);
		}
	}

	/**
	 * Adapter for a duct property stored under a string key through getProp and setProp.
	 */
	private static class GenericProp<T> extends Composite.AObjectProp<HvacDuct,T> {
		private final String d_propKey;
		public GenericProp(String propKey) {
			super(HvacDuct.class);
			d_propKey = propKey;
		}
		@Override
		public Object get(HvacDuct obj) {
			return obj.getProp(d_propKey);
		}
		@Override
		public void set(HvacDuct obj, T prop) {
			obj.setProp(d_propKey, prop);
		}
	}

	/**
	 * Adapter built from a getter and a setter, for values the duct exposes through its own
	 * accessors.
	 */
	private static class StandardProp<T> extends Composite.AObjectProp<HvacDuct,T> {
		private final Function<HvacDuct,T> d_getter;
		private final BiConsumer<HvacDuct,T> d_setter;
		public StandardProp(Function<HvacDuct,T> getter, BiConsumer<HvacDuct,T> setter) {
			super(HvacDuct.class);
			d_setter = setter;
			d_getter = getter;
		}
		@Override
		public Object get(HvacDuct obj) {
			return d_getter.apply(obj);
		}
		@Override
		public void set(HvacDuct obj, T prop) {
			d_setter.accept(obj, prop);
		}
	}

	// Accesses one element of a list-valued duct property
	private static class ListProp<T> extends Composite.AObjectProp<HvacDuct,T> {
		private final String d_key;
		private final int d_index;
		public ListProp(String key, int index) {
			super(HvacDuct.class);
			d_key = key;
			d_index = index;
		}
		/**
		 * Returns one element; the stored property must be a list longer than the index, otherwise
		 * List.get throws.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Object get(HvacDuct obj) {
			List<T> vals = (List<T>) obj.getProp(d_key);
			return vals.get(d_index);
		}
		/**
		 * Changes a copy and stores the copy with setProp, so the list object the duct held is not
		 * altered in place and the other elements carry over unchanged.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void set(HvacDuct obj, T prop) {
			List<T> loss = new ArrayList<>((List<T>) obj.getProp(d_key));
			loss.set(d_index, prop);
			obj.setProp(d_key, loss);
		}
	}

	/**
	 * Index 0 is the forward loss (Node 1 to Node 2) and index 1 the reverse loss, as the Flow
	 * Model labels describe.
	 */
	private static class LossProp extends ListProp<UnitDouble> {
		public LossProp(int index) {
			super("LOSS", index);
		}
	}

	/**
	 * Index 0 is Node 1 and index 1 is Node 2, matching the two node pickers.
	 */
	private static class NodeProp extends ListProp<HvacNode> {
		public NodeProp(int index) {
			super("NODE_ID", index);
		}
	}

	/**
	 * Shared adapters handed to Composite; airflowProp uses the same key that the device cards
	 * read directly in their validateData.
	 */
	private static final StandardProp<String> fyiProp = new StandardProp<>(
		HvacComponent::getDesc, (comp, desc) -> comp.setDesc(desc));
	private static final GenericProp<String> networkIdProp = new GenericProp<>("NETWORK_ID");
	private static final GenericProp<UnitDouble> lossProp = new GenericProp<>("LOSS");
	private static final GenericProp<UnitDouble> lengthProp = new GenericProp<>("LENGTH");
	private static final GenericProp<HvacDuct.Shape> shapeProp = new GenericProp<>("opt_shape");
	private static final GenericProp<UnitDouble> areaProp = new GenericProp<>("AREA");
	private static final GenericProp<UnitDouble> diamProp = new GenericProp<>("DIAMETER");
	private static final GenericProp<UnitDouble> perimProp = new GenericProp<>("PERIMETER");
	private static final GenericProp<UnitDouble> roughnessProp = new GenericProp<>("ROUGHNESS");
	private static final GenericProp<HvacDuct.FrictionType> roughTypeProp = new GenericProp<>("opt_friction_type");
	private static final GenericProp<HvacDuct.AirflowObj> airflowProp = new GenericProp<>("opt_none_damper_fan");
	private static final ReverseVolFlowProp revVolFlowProp = new ReverseVolFlowProp();
	private static final GenericProp<Boolean> revProp = new GenericProp<>("REVERSE");
	private static GenericProp<HvacAircoil> aircoilProp = new GenericProp<HvacAircoil>("AIRCOIL_ID");
	private static final GenericProp<HvacFan> fanProp = new GenericProp<>("FAN_ID");
	private static final Composite.IObjectProp<HvacDuct,ControlBridge> ctrlProp = ControlSelPnl.getControlProp(HvacDuct.class);

	/**
	 * Order matters: d_ducts is set first so the node listeners see the new ducts when the flares
	 * update, and the cards are enabled before any selection so a current card that is now
	 * disabled falls back to index 0, the no-device card. The modified state is cleared last,
	 * after every field has been filled.
	 */
	@Override
	public void load(PyroMod domain, Collection<? extends HvacDuct> objs) {
		d_ducts = new ArrayList<>(objs);
		for (int m = 0; m < d_flowDevcEditorCB.getItemCount(); m++) {
			IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(m);
			editor.updateEnabled(d_domain);
		}
		IFlowDevcEditor currEditor = d_flowDevcEditorCB.getSelectedItem();
		if (currEditor != null && !currEditor.getPanel().isEnabled()) {
			d_flowDevcEditorCB.setSelectedIndex(0);
		}

		Property<String> fyi = Composite.getProp(fyiProp, objs);
		// When the ducts do not share a description the field shows the '<multiple>' text; save
		// writes it back only if the user edits the field.
		d_fyi.setText(fyi.orElse(Intl.intl("<multiple>")));
		Property<String> networkId = Composite.getProp(networkIdProp, objs);
		d_networkId.setText(networkId.orElse(null));

		@SuppressWarnings("unchecked")
		guiComboBox<HvacNode>[] nodeCombos = new guiComboBox[] { d_fromNodeCB, d_toNodeCB };
		// Picker m is filled from element m of each duct's NODE_ID list.
		for (int m = 0; m < nodeCombos.length; m++) {
			Property<HvacNode> node = Composite.getProp(new NodeProp(m), objs);
			nodeCombos[m].setSelectedItem(node.orElse(null));
		}
		Property<UnitDouble> len = Composite.getProp(lengthProp, objs);
		// Lengths that differ leave both options unselected; a null length means automatic, with 1
		// metre placed in the field as a starting fixed value.
		if (!len.isUniform()) {
			d_fixedLenRB.setSelected(false);
			d_autoLenRB.setSelected(false);
		} else if (len.get() == null) {
			d_autoLenRB.setSelected(true);
			d_lengthFld.setValue(new UnitDouble(1, SI.METER));
		} else {
			d_fixedLenRB.setSelected(true);
			d_lengthFld.setValue(len.get());
		}

		Property<HvacDuct.Shape> shape = Composite.getProp(shapeProp, objs);
		// Shapes that differ leave both shape buttons unselected, so save does not touch the
		// shape.
		if (shape.isUniform()) {
			switch (shape.get()) {
				case CIRCULAR: d_circularBtn.setSelected(true); break;
				case NON_CIRCULAR: d_nonCircularBtn.setSelected(true); break;
			}
		} else {
			d_circularBtn.setSelected(false);
			d_nonCircularBtn.setSelected(false);
		}

		@SuppressWarnings("unchecked")
		ValueField<UnitDouble>[] shapeFlds = new ValueField[] { d_areaFld, d_diaFld, d_perimeterFld };
		@SuppressWarnings("unchecked")
		GenericProp<UnitDouble>[] shapeProps = new GenericProp[] { areaProp, diamProp, perimProp };
		for (int m = 0; m < shapeFlds.length; m++) {
			Property<UnitDouble> prop = Composite.getProp(shapeProps[m], objs);
			shapeFlds[m].setValue(prop.orElse(null));
		}

		// Forward loss, reverse loss and roughness load the same way; the friction type is set
		// afterwards, so its listener shows or hides the roughness field to match the loaded type.
		@SuppressWarnings("unchecked")
		ValueField<UnitDouble>[] flowFlds = new ValueField[] { d_forwardLossFld, d_reverseLossFld, d_roughFld };
		@SuppressWarnings("unchecked")
		Composite.IObjectProp<HvacDuct,UnitDouble>[] flowProps = new Composite.IObjectProp[] { new LossProp(0), new LossProp(1), roughnessProp };
		for (int m = 0; m < flowFlds.length; m++) {
			Property<UnitDouble> prop = Composite.getProp(flowProps[m], objs);
			flowFlds[m].setValue(prop.orElse(null));
		}
		Property<HvacDuct.FrictionType> friction = Composite.getProp(roughTypeProp, objs);
		d_roughnessTypeCB.setSelectedItem(friction.orElse(null));

		// airflowIx stays -1 when the device types differ or no card has the stored type, which
		// empties the selection; save then leaves all device properties alone.
		Property<HvacDuct.AirflowObj> airflow = Composite.getProp(airflowProp, objs);
		int airflowIx = -1;
		if (airflow.isUniform()) {
			for (int m = 0; m < d_flowDevcEditorCB.getItemCount(); m++) {
				IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(m);
				HvacDuct.AirflowObj edAirflow = editor.getDevcType();
				if (edAirflow == airflow.get()) {
					airflowIx = m;
					break;
				}
			}
		}
		d_flowDevcEditorCB.setSelectedIndex(airflowIx);
		// Every card is loaded, not only the selected one, so switching cards shows the ducts'
		// current values and each card's checks know which ducts already have its device.
		for (int m = 0; m < d_flowDevcEditorCB.getItemCount(); m++) {
			IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(m);
			editor.load(objs, d_nameFld);
		}

		// Waypoints are shown and editable only for a single duct; with several ducts the table is
		// emptied and disabled.
		if (objs.size() == 1 && objs.iterator().hasNext()) {
			@SuppressWarnings("unchecked")
			HvacDuct duct = (HvacDuct) objs.iterator().next();
			d_waypointEditor.load((Collection<? extends Point3d>) duct.getProp("WAYPOINTS"));
			d_waypointEditor.setEnabled(true);
		} else {
			d_waypointEditor.load(Collections.emptyList());
			d_waypointEditor.setEnabled(false);
		}

		updateAutoLbl();
		d_dlgPanel.setModified(false);
	}

	/**
	 * Only definite choices are written: text fields when edited, length and shape when one option
	 * is selected, then losses, roughness and friction type every time.
	 */
	@Override
	public Optional<IActionOp> save(Component parent, PyroMod domain, int mode, Collection<? extends HvacDuct> objs) {
		if (d_fyi.isModified()) {
			Composite.setProperty(fyiProp, d_fyi.getText(), objs);
		}
		if (d_networkId.isModified()) {
			Composite.setProperty(networkIdProp, d_networkId.getText(), objs);
		}

		// Automatic length is stored as null, the value load reads as automatic; with neither
		// option selected the lengths stay as they were.
		if (d_autoLenRB.isSelected()) {
			Composite.setProperty(lengthProp, null, objs);
		} else if (d_fixedLenRB.isSelected()) {
			Composite.setProp(lengthProp, Property.ofNullable(d_lengthFld.getValue()), objs);
		}

		// Only the dimensions of the chosen shape are written; the other shape's stored values
		// stay on the duct.
		if (d_circularBtn.isSelected()) {
			Composite.setProperty(shapeProp, HvacDuct.Shape.CIRCULAR, objs);
			Composite.setProp(diamProp, Property.ofNullable(d_diaFld.getValue()), objs);
		} else if (d_nonCircularBtn.isSelected()) {
			Composite.setProperty(shapeProp, HvacDuct.Shape.NON_CIRCULAR, objs);
			Composite.setProp(areaProp, Property.ofNullable(d_areaFld.getValue()), objs);
			Composite.setProp(perimProp, Property.ofNullable(d_perimeterFld.getValue()), objs);
		}

		Composite.setProp(new LossProp(0), Property.ofNullable(d_forwardLossFld.getValue()), objs);
		Composite.setProp(new LossProp(1), Property.ofNullable(d_reverseLossFld.getValue()), objs);
		Composite.setProp(roughnessProp, Property.ofNullable(d_roughFld.getValue()), objs);
		Composite.setProp(roughTypeProp, Property.ofNullable(d_roughnessTypeCB.getSelectedItem()), objs);

		// Example: with Fan selected, removing fan, REVERSE and control from all cards' adapters
		// leaves the aircoil and the three basic-fan adapters, so the aircoil is cleared and the
		// basic fan's flow is reset to zero with a default ramp; the damper's control is kept
		// because Fan also owns it.
		IFlowDevcEditor flowDevcEditor = d_flowDevcEditorCB.getSelectedItem();
		if (flowDevcEditor != null) {
			// Reset the properties that only the unselected flow devices use
			Set<Composite.IObjectProp> remProps = new HashSet<>();
			for (int m = 0; m < d_flowDevcEditorCB.getItemCount(); m++) {
				d_flowDevcEditorCB.getItemAt(m).getProps(remProps);
			}
			Set<Composite.IObjectProp> keepProps = new HashSet<>();
			flowDevcEditor.getProps(keepProps);
			remProps.removeAll(keepProps);
			for (int m = 0; m < d_flowDevcEditorCB.getItemCount(); m++) {
				if (d_flowDevcEditorCB.getItemAt(m) != flowDevcEditor) {
					d_flowDevcEditorCB.getItemAt(m).resetProps(remProps, objs);
				}
			}

			// Waypoints are written back only for a single duct, matching load, which disables the
			// table otherwise.
			if (objs.size() == 1 && objs.iterator().hasNext()) {
				HvacDuct duct = (HvacDuct) objs.iterator().next();
				duct.setProp("WAYPOINTS", d_waypointEditor.save());
			}

			// Records the chosen device type on every duct, then lets the card write its own
			// settings.
			Composite.setProperty(airflowProp, flowDevcEditor.getDevcType(), objs);
			flowDevcEditor.save(objs);
		}

		// An empty picker keeps each duct's old node. Any old node absent from the new pair has
		// its duct losses with the matching loaded duct collected; swapping the nodes keeps both,
		// so nothing is collected. Example: old (A, B) and new (B, C) collect only the losses tied
		// to A.
		HvacNode newNode1 = d_fromNodeCB.getSelectedItem();
		HvacNode newNode2 = d_toNodeCB.getSelectedItem();
		List<HvacDuctLoss> removeLosses = new ArrayList<>();
		// When editing, objs are copies of the loaded ducts, in the same order; the losses refer to
		// the loaded ducts.
		Iterator<? extends HvacDuct> baseDucts = d_ducts.iterator();
		for (HvacDuct duct : objs) {
			// objs must have no more elements than the latest load, or next throws
			// NoSuchElementException.
			HvacDuct baseDuct = baseDucts.next();
			@SuppressWarnings("unchecked")
			List<HvacNode> oldNodes = (List<HvacNode>) duct.getProp("NODE_ID");
			HvacNode oldNode1 = oldNodes.get(0);
			HvacNode oldNode2 = oldNodes.get(1);
			List<HvacNode> newNodes = Arrays.asList(
				newNode1 != null ? newNode1 : oldNode1,
				newNode2 != null ? newNode2 : oldNode2);
			assert(newNode1 == null || d_domain.getObstructions().containsDeep(newNode1));
			assert(newNode2 == null || d_domain.getObstructions().containsDeep(newNode2));
			if (oldNode1 != null && !newNodes.contains(oldNode1)) {
				removeLosses.addAll(HvacUtil.getDuctLosses(d_domain.getBridges(), oldNode1, baseDuct));
			}
			if (oldNode2 != null && !newNodes.contains(oldNode2)) {
				removeLosses.addAll(HvacUtil.getDuctLosses(d_domain.getBridges(), oldNode2, baseDuct));
			}
			duct.setProp("NODE_ID", newNodes);
		}

		// Loss removal is deferred to the returned operation so it runs inside the caller's undo
		// session; with nothing collected it removes an empty list.
		return Optional.of((IActionOp) undo -> taskRemoveDuctLosses(undo, domain, removeLosses));
	}

	/**
	 * Turns the removal into an undo step: run removes the losses now, and undo adds the same
	 * losses back to the bridge list.
	 */
	private static void taskRemoveDuctLosses(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, PyroMod domain, List<HvacDuctLoss> losses) {
		RemoveDuctLossesTask task = new RemoveDuctLossesTask(domain, losses);
		Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
	}

	/**
	 * Keeps the model's bridge list and the losses to remove; run and undo are inverse operations
	 * over the same list of losses.
	 */
	private static class RemoveDuctLossesTask {
		private final List<HvacDuctLoss> d_losses;
		private final BridgeList d_lossManager;
		private RemoveDuctLossesTask(PyroMod domain, List<HvacDuctLoss> losses) {
			d_lossManager = domain.getBridges();
			d_losses = losses;
		}
		private void undo() {
			d_lossManager.addAll(d_losses);
		}
		private void run() {
			d_lossManager.removeAll(d_losses);
		}
	}
}
