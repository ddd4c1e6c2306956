/*
 * Edits the activation logic of a ControlBridge in a Swing panel. Three option sub-panels (input
 * type, action and latch) feed a statement panel, and any change in them runs updatePanels, which
 * pushes the combined choice into the statement panel and refreshes the latch row. init and load
 * fill the panels from the bridge's input pin and from the sinks that currently depend on it.
 * preview and commit write the chosen source pin back through savePin. commit also works out which
 * sinks should end up wired to the bridge and applies that, together with the bridge edit, as one
 * undoable task.
 */
package eltabex.gui.controls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.Util;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.SignalsUtil;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.LinkedIdentityHashSet;

public class LogicControlPnl extends guiPanel implements IEditor<ControlBridge> {
	private static final long				serialVersionUID	= 1L;
	/**
	 * Indent that the sub-panels pass to GridBagUtil for the option widgets under their title
	 * separators.
	 */
	private static final int				INDENT				= 18;

	private final ControlPnl				d_parent;
	private final ActionPnl					d_actionPnl;
	private final LatchPnl					d_latchPnl;
	private final InputPnl					d_inputTypePnl;
	private final ControlStatementPnl		d_statementPnl;
	/**
	 * Sinks that depended on the bridge when it was loaded. The list stays empty when sink names
	 * were passed in or the bridge has no domain. commit records these sinks so that any no longer
	 * selected are mapped to null, which disconnects them.
	 */
	private List<ISignalSink>		d_originalSinks		= Collections.emptyList();

	/**
	 * While a popup is open, the panel counts as modified and the popup's own validation must pass
	 * first.
	 */
	private ControlPnlUtil.PopupWindow		d_currentPopup		= null;
	
	/**
	 * Cached lookup from a control to the helper that presents its control bridge as a sink
	 * (used to associate old sinks to control bridges).
	 */
	private Map<AControl, Util.ControlBridgeAsSinkHelper>		d_controlSinks;

	/**
	 * The sub-panels are stacked in rows 1 to 4, and only the statement panel grows vertically.
	 * The defaults (create, latch, time) are applied and then pushed through updatePanels. The
	 * panel stays disabled and unmodified until init supplies a bridge.
	 */
	public LogicControlPnl(ControlPnl parent) {
		super(new GridBagLayout());
		d_parent = parent;
		d_actionPnl = new ActionPnl();
		d_latchPnl = new LatchPnl();
		d_inputTypePnl = new InputPnl();
		d_statementPnl = new ControlStatementPnl(this, true);
		int row = 0;
		GridBagUtil.add(this, d_inputTypePnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_actionPnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_latchPnl, 0, ++row, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_statementPnl, 0, ++row, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);

		ActionListener updateList = e -> updatePanels();
		// Selecting a source in the statement panel only refreshes the latch row, because the
		// detector count can change without any option button firing.
		Runnable updateLatch = () -> updateLatch(d_inputTypePnl.getValue(), d_statementPnl.getDescription().d_srcDetectors.size());

		d_actionPnl.addListener(updateList);
		d_latchPnl.addListener(updateList);
		d_inputTypePnl.addListener(updateList);
		d_statementPnl.addOnSourceSelectUpdater(updateLatch);
		
		d_actionPnl.d_createBtn.setSelected(true);
		d_latchPnl.d_latchCb.setSelected(true);
		d_inputTypePnl.d_timeBtn.setSelected(true);
		// Called explicitly so the statement panel reflects the defaults set just above.
		updatePanels();
		
		// setEnabled(false) also runs updateAvailOptions, so the detector and deadband buttons
		// start disabled.
		setEnabled(false);
		setModified(false);
	}

	public ControlPnl getParentEditor() {
		return d_parent;
	}

	public void setCurrentPopup(ControlPnlUtil.PopupWindow dlg) {
		d_currentPopup = dlg;
	}
	
	/**
	 * Order matters. The action panel is first adapted to the input type. The statement panel then
	 * gets action, input and latch. The latch row is refreshed last because it reads the detector
	 * count that setData just produced.
	 */
	private void updatePanels() {
		d_actionPnl.setInput(d_inputTypePnl.getValue());
		d_statementPnl.setData(d_actionPnl.getValue(), d_inputTypePnl.getValue(), d_latchPnl.isLatch());
		updateLatch(d_inputTypePnl.getValue(), d_statementPnl.getDescription().d_srcDetectors.size());
	}

	/**
	 * For detector input (1), the checkbox is editable only with two or more detectors. With
	 * exactly one, it copies that detector's latches(null) when the source is ILatchable. With
	 * zero, it is disabled and keeps its value. Visibility is refreshed for every input type.
	 */
	private void updateLatch(int input, int count) {
		// input type 1 is the detector input
		if (input == 1) {
			d_latchPnl.setEnabled(count > 1);
			if (count == 1) {
				IOutPin pin = d_statementPnl.getDescription().d_srcDetectors.iterator().next();
				if (pin.getAttachedSource() instanceof ILatchable) {
					d_latchPnl.setLatch(((ILatchable) pin.getAttachedSource()).latches(null));
				}
			}
		}
		d_latchPnl.setInput(input);
	}

	@Override
	public ControlBridge preview(ControlBridge previewObj) {
		if (!validateData(false, false)) {
			return null;
		}
		savePin(previewObj);
		return previewObj;
	}

	@Override
	public void setEnabled(boolean enable) {
		// Overridden so the input-type buttons follow the panel's enabled state.
		super.setEnabled(enable);
		updateAvailOptions();
	}
	
	public void updateAvailOptions() {
		// The detector and deadband buttons are usable only when the panel is enabled and the
		// parent has the matching source pins.
		d_inputTypePnl.updateAvailableOptions(isEnabled(), isDetectorTypeValid(), isDeadbandTypeValid());
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init(ControlBridge dataObj) {
		init(dataObj, null, null);
	}

	/**
	 * A null bridge disables the panel and leaves the old contents in place. The modified flag is
	 * cleared after loading so that loading does not count as an edit.
	 */
	public void init(ControlBridge dataObj, Collection<String> sinkNames, ControlDesc.SinkType sinkType) {
		setEnabled(dataObj != null);
		if (dataObj != null) {
			load(dataObj, sinkNames, sinkType);
		}
		setModified(false);
	}

	/**
	 * Loads the sinks, then the sink type, then the statement. The statement panel's description
	 * then supplies the action, latch and input values, and updatePanels re-syncs everything.
	 */
	private void load(ControlBridge dataObj, Collection<String> sinkNames, ControlDesc.SinkType sinkType) {
		// Explicit sink names take priority over looking up dependents in the model. In that case
		// d_originalSinks stays empty.
		d_originalSinks = Collections.emptyList();
		if (sinkNames != null) {
			d_statementPnl.getDescription().setSinkNames(sinkNames);
		}
		else if (dataObj.getDomain() != null) {
			// Dependents whose source is an IInPin give the sink attached to that pin; other
			// dependents are ignored.
			DepSnapshot deps = dataObj.getDomain().getDependencies(dataObj);
			Set<Dependency> dependents = deps.getDependents(dataObj);
			d_originalSinks = new ArrayList<>(dependents.size());
			for (Dependency dependent : dependents) {
				if (dependent.source instanceof IInPin) {
					ISignalSink sink = ((IInPin) dependent.source).getAttachedSink();
					// A sink found in the cached controls-as-sinks map is replaced by its helper,
					// so the list holds the same objects the statement panel offers.
					if (getCBSinks().containsKey(sink)) {
						sink = (ISignalSink) getCBSinks().get(sink);
					}
					d_originalSinks.add(sink);
				}
			}
			// When the sinks come from the model, the sink type derived from them overrides the
			// sinkType argument.
			sinkType = ControlDesc.getSinkType(d_originalSinks);
			d_statementPnl.getDescription().setSinks(d_originalSinks);
		}
		setSinkType(sinkType);

		d_statementPnl.load(dataObj.getInputPin(), dataObj.isForceWrite());
		d_actionPnl.setValue(d_statementPnl.getDescription().d_action);
		d_latchPnl.setLatch(d_statementPnl.getDescription().d_latches);
		d_inputTypePnl.setValue(d_statementPnl.getDescription().d_input);
		updatePanels();
	}

	public void setSinkType(ControlDesc.SinkType sinkType) {
		d_statementPnl.setSinkType(sinkType);
		d_actionPnl.setSinkType(sinkType);
	}
	

	@Override
	public boolean isModified() {
		// An open popup keeps the editor marked as modified even if nothing in the panel itself
		// changed.
		return super.isModified() || d_currentPopup != null;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (d_currentPopup != null && !d_currentPopup.validateData(showWarn, allowModify)) {
			return false;
		}
		
		// 1 = detector input, 2 = deadband input
		int type = d_inputTypePnl.getValue();
		if (type == 1 || type == 2) {
			Collection<? extends ISignalSink> sinks = Collections.unmodifiableCollection(d_statementPnl.getDescription().d_dstObjs);
			List<? extends ISignalSink> sources = null;
			if (type == 1) {
				sources = d_statementPnl.getDescription().d_srcDetectors.stream()
						.map(IOutPin::getAttachedSource)
						.filter((src) -> src instanceof ISignalSink).map((src) -> (ISignalSink)src)
						.collect(Collectors.toList());
			}
			else if (type == 2 && d_statementPnl.getDescription().d_srcMeasurer != null) {
				ISignalSource src = d_statementPnl.getDescription().d_srcMeasurer.getAttachedSource();
				if (src instanceof ISignalSink) {
					sources = Arrays.asList((ISignalSink)src);
				}
			}
			if (sources == null) {
				sources = Collections.emptyList();
			}
			
			for (ISignalSink sink : sinks) {
				for (ISignalSink source : sources) {
					if (SignalsUtil.containsCycle(sink, source)) {
						if (showWarn) {
							guiDialog.showInvalidEntryMessage(this, Intl.intl("Controls cannot create cyclic definitions."));
						}
						return false;
					}
				}
			}
		}
		
		return super.validateData(showWarn, allowModify);
	}
	
	@Override
	public ControlBridge commit(ControlBridge dataObj) {
		boolean reinit = false;
		Set<ISignalSink> modifyObjs = Collections.emptySet();
		if (d_statementPnl.getDescription().d_dstObjNames == null) {
			modifyObjs = new LinkedIdentityHashSet<>(d_statementPnl.getDescription().d_dstObjs);
			List<ISignalSink> alreadyAssigned = new ArrayList<>();
			for (ISignalSink sink : modifyObjs) {
				// Only the first connected source of a sink is compared with the bridge.
				if (!sink.getInputPin().getConnections().isEmpty()) {
					ISignalSource src = sink.getInputPin().getConnectedSources().iterator().next();
					if (src != dataObj) {
						alreadyAssigned.add(sink);
					}
				}
			}
			
			if (!alreadyAssigned.isEmpty()) {
				String msg = Intl.intl("WARNING: Some of the selected activation objects already have\n"
						+ "different controls assigned to them. Would to like to assign\n"
						+ "\"%s\" to them instead?");
				msg = String.format(msg, dataObj.getName());
				int selOption = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Reassign Activation Logic"), 
						JOptionPane.YES_NO_CANCEL_OPTION);

				if (selOption != JOptionPane.YES_OPTION && selOption != JOptionPane.NO_OPTION) {
					return dataObj;
				}
				
				if (selOption == JOptionPane.NO_OPTION) {
					modifyObjs.removeAll(alreadyAssigned);
					reinit = true;
				}
			}
		}
		
		Set<ISignalSink> modObjs = modifyObjs;
		PyroMod domain = EltaBex.getApp().getMediator();
		// Edits go into the restore object first. taskImprint then copies them into the bridge
		// inside the undo session.
		ControlBridge temp = dataObj.getRestoreObject();

		savePin(temp);
		// Maps each original sink, then each selected sink, to its current first source, or to
		// null when a selected sink has none. A sink in both groups gets one entry.
		Map<ISignalSink, ISignalSource> preOutState = new HashMap<>();
		for (ISignalSink sink : d_originalSinks) {
			preOutState.put(sink, sink.getInputPin().getConnectedSources().iterator().next());
		}
		
		for (ISignalSink sink : modObjs) {
			if (!sink.getInputPin().getConnectedSources().isEmpty()) {
				preOutState.put(sink, sink.getInputPin().getConnectedSources().iterator().next());
			}
			else {
				preOutState.put(sink, null);
			}
		}

		// Selected sinks map to the bridge and all other keys map to null. For example, originals
		// {A, B} and selection {B, C} give A → null, B → bridge and C → bridge.
		Map<ISignalSink, ISignalSource> postOutState = new HashMap<>();
		for (ISignalSink sink : preOutState.keySet()) {
			if (modObjs.contains(sink)) {
				postOutState.put(sink, dataObj);
			}
			else {
				postOutState.put(sink, null);
			}
		}

		// The bridge edit and the pin rewiring run in one undo session, so a single undo reverts
		// both.
		domain.getTaskManager().exec(() -> {
			try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack()
					.begin(Intl.intl("Edit Activation Control"))) {
				dataObj.taskImprint(undo, temp);
				SignalsUtil.taskUpdateActivationPinsOp(undo, preOutState, postOutState);
			}
		});

		setModified(false);
		// Reloads the panel after sinks were declined in the prompt.
		if (reinit) {
			init(dataObj);
		}
		return dataObj;
	}

	/**
	 * Replaces every connection on the bridge's input pin with the statement panel's pin; a null
	 * pin leaves it unconnected. A connected control that is not itself a ControlBridge is renamed
	 * to the bridge's name. The force-write flag is copied, and changedEvt is fired last.
	 */
	private void savePin(ControlBridge dataObj) {
		IOutPin srcPin = d_statementPnl.save();
		dataObj.getInputPin().disconnectAll();
		if (srcPin != null) {
			dataObj.getInputPin().connect(srcPin);
			if (srcPin.getAttachedSource() instanceof IControl && !(srcPin.getAttachedSource() instanceof ControlBridge)) {
				((IControl) srcPin.getAttachedSource()).setName(dataObj.getName());
			}
		}
		dataObj.setForceWrite(d_statementPnl.isForceWrite());
		dataObj.changedEvt();
	}

	/**
	 * One checkbox that decides whether a detector rule triggers only once.
	 */
	private static class LatchPnl extends guiPanel {
		private static final long			serialVersionUID	= 1L;
		private final guiCheckBox		d_latchCb			= new guiCheckBox(Intl.intl("Trigger only once"));

		public LatchPnl() {
			super(new GridBagLayout());
			TitleSeparator ts = new TitleSeparator(Intl.intl("Signal Rule"));
			int row = 0;
			++row;
			GridBagUtil.add(this, ts, 0, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_latchCb, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}

		/**
		 * The input code is the one InputPnl uses; 1 is detector.
		 */
		public void setInput(int input) {
			// only shown for the detector input
			setVisible(input == 1);
		}

		public void setLatch(boolean shouldLatch) {
			d_latchCb.setSelected(shouldLatch);
		}

		public boolean isLatch() {
			return d_latchCb.isSelected();
		}

		public void addListener(ActionListener list) {
			d_latchCb.addActionListener(list);
		}
	}

	/**
	 * Two grouped radio buttons that encode the action: 0 for create, 1 for remove, -1 when
	 * neither is selected.
	 */
	private static class ActionPnl extends guiPanel {
		private static final long	serialVersionUID	= -3606489502740766100L;
		private final guiRadioButton	d_createBtn			= new guiRadioButton();
		private final guiRadioButton	d_removeBtn			= new guiRadioButton();

		public ActionPnl() {
			super(new GridBagLayout());
			TitleSeparator ts = new TitleSeparator(Intl.intl("Action to Perform"));
			new guiButtonGroup(d_createBtn, d_removeBtn);
			int row = 0;
			++row;
			GridBagUtil.add(this, ts, 0, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_createBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_removeBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}

		/**
		 * The panel shows for time (0) and detector (1) input. For those codes both buttons are
		 * made visible together.
		 */
		public void setInput(int input) {
			// hidden for manual (3), deadband (2) and start (4) inputs
			setVisible(!(input == 3 || input == 2 || input == 4));
			if (isVisible()) {
				d_createBtn.setVisible(input == 0 || input == 1);
				d_removeBtn.setVisible(d_createBtn.isVisible());
			}
		}

		public void addListener(ActionListener list) {
			d_createBtn.addActionListener(list);
			d_removeBtn.addActionListener(list);
		}

		/**
		 * Button labels come from the sink type, so they read correctly for the kind of object
		 * being driven.
		 */
		private void setSinkType(ControlDesc.SinkType sinkType) {
			d_createBtn.setText(sinkType.strings.activate);
			d_removeBtn.setText(sinkType.strings.deactivate);
		}

		/**
		 * Codes other than 0 and 1 leave the current selection unchanged.
		 */
		public void setValue(int action) {
			switch (action) {
				case 0:
					d_createBtn.setSelected(true);
					break;
				case 1:
					d_removeBtn.setSelected(true);
					break;
			}
		}
		
		public int getValue() {
			if (d_createBtn.isSelected()) {
				return 0;
			}
			else if (d_removeBtn.isSelected()) {
				return 1;
			}
			else {
				return -1;
			}
		}
	}

	/**
	 * Input codes are 0 for time, 1 for detector, 2 for deadband and 3 for manual. Start (4) has
	 * no button and is shown by hiding the panel.
	 */
	private static class InputPnl extends guiPanel {
		private static final long		serialVersionUID	= -6224895310993658138L;

		private final guiRadioButton		d_timeBtn			= new guiRadioButton(Intl.intl("Time"));
		private final guiRadioButton		d_detectorBtn		= new guiRadioButton(Intl.intl("Detector"));
		private final guiRadioButton		d_deadbandBtn		= new guiRadioButton(Intl.intl("Deadband Control (e.g. Thermostat)"));
		private final guiRadioButton	d_customBtn			= new guiRadioButton(Intl.intl("Manual"));

		public InputPnl() {
			super(new GridBagLayout());
			TitleSeparator ts = new TitleSeparator(Intl.intl("Input Type"));
			new guiButtonGroup(d_timeBtn, d_detectorBtn, d_deadbandBtn, d_customBtn);
			d_timeBtn.setSelected(true);
			int row = 0;
			++row;
			GridBagUtil.add(this, ts, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_timeBtn, 0, ++row, 2, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_detectorBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_deadbandBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_customBtn, 0, ++row, 1, 1, 0, INDENT, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}

		public void addListener(ActionListener list) {
			d_timeBtn.addActionListener(list);
			d_detectorBtn.addActionListener(list);
			d_deadbandBtn.addActionListener(list);
			d_customBtn.addActionListener(list);
		}

		/**
		 * Becoming visible again is the first step, so a panel hidden for code 4 comes back for
		 * any other code. Unknown codes select manual.
		 */
		public void setValue(int value) {
			setVisible(true);
			switch (value) {
				case 4:
					// start input: no input type selection
					setVisible(false);
					break;
					
				case 0:
					d_timeBtn.setSelected(true);
					break;

				case 1:
					d_detectorBtn.setSelected(true);
					break;

				case 2:
					d_deadbandBtn.setSelected(true);
					break;

				case 3:
				default:
					d_customBtn.setSelected(true);
					break;
			}
		}

		/**
		 * Visibility is part of the state: a hidden panel reports 4 whatever button is selected.
		 */
		public int getValue() {
			if (!isVisible()) { return 4; }
			else if (d_timeBtn.isSelected()) { return 0; }
			else if (d_detectorBtn.isSelected()) { return 1; }
			else if (d_deadbandBtn.isSelected()) { return 2; }
			else { return 3; }
		}
		
		/**
		 * Tooltips are cleared first and then set only to explain a button disabled for lack of
		 * sources, never one disabled because the whole panel is off.
		 */
		public void updateAvailableOptions(boolean inputEnabled, boolean enableDetector, boolean enableDB) {
			d_detectorBtn.setEnabled(enableDetector && inputEnabled);
			d_deadbandBtn.setEnabled(enableDB && inputEnabled);
			d_detectorBtn.setToolTipText(null);
			d_deadbandBtn.setToolTipText(null);
			if (inputEnabled && !enableDetector) {
				d_detectorBtn.setToolTipText(Intl.intl("No detectors or triggering devices are currently in the model."));
			}
			if (inputEnabled && !enableDB) {
				d_deadbandBtn.setToolTipText(Intl.intl("No device input for a deadband is currently in model."));
			}
		}
	}

	public boolean isDetectorTypeValid() {
		// Detector input is offered only when the parent lists at least one logic pin.
		return !d_parent.getLogicPins().isEmpty();
	}
	
	public boolean isDeadbandTypeValid() {
		// Deadband input is offered only when the parent lists at least one deadband source pin.
		return d_parent.getDblSrcPins().size() > 0;
	}


	/**
	 * Invalidates the internal cache of valid control as sinks list.
	 */
	public void invalidateControlsAsSinksList() {
		// A null cache makes the next getCBSinks call rebuild it from the mediator.
		d_controlSinks = null;
	}
	
	/**
	 * Built lazily on first use and reused until invalidated.
	 */
	public Map<AControl, Util.ControlBridgeAsSinkHelper> getCBSinks() {
		if (d_controlSinks != null) {
			return d_controlSinks;
		}
		else {
			d_controlSinks = Util.getValidControlsAsSinks(EltaBex.getApp().getMediator());
			return d_controlSinks;
		}
	}
}
