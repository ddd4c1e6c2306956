/*
 * Edits the four kinds of HVAC object (aircoil, fan, filter, leak) in one panel, using a
 * CardLayout to show the sub-editor that matches the object passed to init. Each sub-editor
 * follows the same cycle. init copies the object's properties into its widgets, validateData
 * checks them, and save writes the widgets back into an object. commit saves into a clone of the
 * destination, then submits a task that opens one undo session, imprints the clone onto the
 * destination and updates its tags. The outer editor only routes init, preview and commit to the
 * sub-editor chosen by the last init; before any init, that is the fan editor.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.table.TableColumn;

import lombok.SneakyThrows;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.variant.Variant;
import eltabex.gui.actions.HvacLeakValidation;
import eltabex.gui.actions.Undo;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Card container that routes every IEditor call to the sub-editor for the current object's type,
 * enabling all of them only while an object is loaded.
 */
@SuppressWarnings("serial")
public class HvacEditor extends guiPanel implements IEditor<IHvacObject> {
	/**
	 * Base for the four sub-editors, supplying a preview built from the subclass's validateData
	 * and save.
	 */
	public abstract static class AHvacEditor extends guiPanel implements IEditor<IHvacObject> {
		private static final long serialVersionUID = 5816966357452647969L;

		/**
		 * Writes the widget values into dataObj, which may be a preview object or a clone made by
		 * commit; preview is true only when called from preview.
		 */
		protected abstract void save(IHvacObject dataObj, boolean preview);
		
		/**
		 * Validates and then saves into previewObj, returning that same object, or null when
		 * validation fails.
		 */
		@Override
		public IHvacObject preview(IHvacObject previewObj){
			// Passing false, false validates without showing warnings and without letting the
			// checks alter the input; on failure previewObj is left untouched.
			if(!validateData(false, false)) return null;
			save(previewObj, true);
			return previewObj;
		}
	}
	
	/**
	 * Filter editor: an id, description and tags header, then a Properties tab and an Advanced
	 * tab. The Properties tab offers a Linear or Custom flow-loss model and a species table whose
	 * rows become four parallel property lists.
	 */
	private static class FilterEditor extends AHvacEditor {
		private static final long serialVersionUID = 1946930149280272514L;
		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final guiRadioButton d_lossRB;
		private final guiRadioButton d_rampRB;
		private final ValueField<UnitDouble> d_cleanLoss;
		private final ValueField<UnitDouble> d_loss;

		/**
		 * Wraps the species table; d_table is the table inside it and is the one read and written
		 * by init, validateData and save.
		 */
		private guiTableEditor d_tableEditor;
		private guiTable d_table;
		
		private final VariantEditor d_ramp;
		private final CustomFDSPanel d_customPnl;
		/**
		 * Used both to look up species names and, in commit, for the task manager and undo stack.
		 */
		private PyroMod d_domain;
		
		public FilterEditor(PyroMod pymod, UnitSystem usys){
			d_domain = pymod;
			// Advanced tab contents; init clears and reloads it and save writes it back, so its
			// values follow the edited object.
			d_customPnl = new CustomFDSPanel(7);
			
			setLayout(new MigLayout("insets 0, gap 6", "[25][grow]", "[]6[]6[]10[grow]"));
			
			//setup the property panel(props) and advanced parameter panel for the properties panel				
			JTabbedPane tabs = new JTabbedPane();
			guiPanel props = new guiPanel();
			
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);
			
			//Setup properties panel
			guiLabel id = new guiLabel(Intl.intl("Filter Id: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();
			
			// The id, description and tag rows sit above the tab pane, so they stay visible
			// whichever tab is open; the same header is built in every sub-editor.
			add(id, "growx 0");
			add(d_idTF, "shrink 0, growx, span");
			add(fyi, "grow 0");
			add(d_fyi, "shrink 0, growx, span");
			add(tagLbl, "grow 0");
			add(d_tags.getEditor(), "shrink 0, growx, span");
			
			add(tabs, "span, growx, growy");
			
			//Setup loss panel
			d_lossRB = new guiRadioButton(Intl.intl("Linear"));
			d_rampRB = new guiRadioButton(Intl.intl("Custom"));
			// The group makes Linear and Custom mutually exclusive, so at most one of the two save
			// branches runs.
			new guiButtonGroup(d_lossRB, d_rampRB);

			guiPanel lossPnl = new guiPanel();
			lossPnl.setLayout(new MigLayout("insets 0, gap 6"));

			guiLabel cleanLoss = new guiLabel(Intl.intl("Clean Loss: "));
			guiLabel loss = new guiLabel(Intl.intl("Loss: "));
			d_cleanLoss = ValueFields.udFld(UnitSystem.getSource(28));
			d_loss = ValueFields.udFld(UnitSystem.getSource(28));

			String[] columnHeaders = {
							Intl.intl("Species"), 
							Intl.intl("Efficiency"),
							Intl.intl("Initial Loading"),
							Intl.intl("Loading Multiplier")};
			// Columns are fixed, with String in column 0 and UnitDouble in columns 1 to 3; these
			// match the casts done in save.
			d_tableEditor = new guiTableEditor(
					guiTableUtil.fixedColumnTable(columnHeaders, new Class<?>[]{String.class, UnitDouble.class, UnitDouble.class, UnitDouble.class}),
					0);
			d_table = d_tableEditor.getTable();
			
			// Initial Loading (column 2) edits in the mass unit, while Efficiency and Loading
			// Multiplier (columns 1 and 3) share one unitless editor instance.
			guiTable.UnitDoubleEditor loadEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getMass());
			guiTable.UnitDoubleEditor multEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getUnitlessUnit());
			d_table.getColumnModel().getColumn(1).setCellEditor(multEditor);
			d_table.getColumnModel().getColumn(2).setCellEditor(loadEditor);
			d_table.getColumnModel().getColumn(3).setCellEditor(multEditor);
			d_table.setNullValuesAllowed(false);
			d_table.autoSizeColumns(120);
			
			// The species combo is filled once here from the current ExSpec list; init does not
			// refill it, so its choices reflect the species present when this editor was built.
			TableColumn specColumn = d_table.getColumnModel().getColumn(0);
			guiComboBox cb = new guiComboBox();
			ExSpecList specs = pymod.getExSpecList();
			for(ExSpec s : specs.getMembers(ExSpec.class)){
				cb.addItem(s.getName());
			}
			specColumn.setCellEditor(new DefaultCellEditor(cb));

			lossPnl.add(cleanLoss);
			lossPnl.add(d_cleanLoss, "wrap");
			lossPnl.add(loss);
			lossPnl.add(d_loss, "wrap");

			// Ties the Linear fields' panel to the Linear button, and the custom-curve panel below
			// to the Custom button.
			LinkStatus.link(d_lossRB, lossPnl);

			//Setup ramp panel
			guiPanel rampPnl = new guiPanel();
			rampPnl.setLayout(new MigLayout("insets 0, gap 6"));
			
			// Edits the custom loss curve; its value is written only when Custom is selected and
			// validated only in that case.
			d_ramp = new VariantEditor(Intl.intl("Loss"), Intl.intl("Pressure Drop"), HvacFilter.FUNC_PROF, false);

			rampPnl.add(d_ramp.getLabel(), "grow");
			rampPnl.add(d_ramp.getEditor(), "grow 0, wrap");
			
			LinkStatus.link(d_rampRB, rampPnl);

			//Now lay out the property panel with all the sub panel
			props.setLayout(new MigLayout("insets 12, gap 6", "[][grow]", "[]5[]5[]5[]5[]10[]10[]5[]"));
			props.add(new TitleSeparator(Intl.intl("Flow Loss Model")), "wrap, growx, span");
			
			props.add(d_lossRB, "span, wrap");
			props.add(lossPnl, "gapleft 10, span, wrap");
			
			props.add(d_rampRB, "span, wrap");
			props.add(rampPnl, "gapleft 10, span, wrap");
			
			props.add(new TitleSeparator(Intl.intl("Species Filtration")), "wrap, growx, span");
			props.add(d_tableEditor, "grow, gapleft 10, span");
		}

		@Override
		public void init(IHvacObject dataObj) {
			// A null object leaves every widget as it was.
			if(dataObj != null){
				HvacFilter filter = (HvacFilter)dataObj;

				d_idTF.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				d_tags.initTags(filter);
				d_ramp.init(filter.getCustomLoss(), true);
				d_cleanLoss.setValue((UnitDouble)dataObj.getProp("CLEAN_LOSS"));
				
				// Only the first element of LOSS is shown; an empty list shows a zero,
				// dimensionless loss instead of the previous object's value.
				List<UnitDouble> loss = (List<UnitDouble>)dataObj.getProp("LOSS");
				if(!loss.isEmpty()) d_loss.setValue(loss.get(0));
				else d_loss.setValue(new UnitDouble(0, Unit.ONE));
				
				// The four lists are read by the same index, so EFFICIENCY, LOADING and
				// LOADING_MULTIPLIER must each hold at least as many entries as SPEC_ID.
				List<ExSpec> spec_id 						= (List<ExSpec>)dataObj.getProp("SPEC_ID");
				List<UnitDouble> efficiency				= (List<UnitDouble>)dataObj.getProp("EFFICIENCY");
				List<UnitDouble> loading					= (List<UnitDouble>)dataObj.getProp("LOADING");
				List<UnitDouble> loadingMult			= (List<UnitDouble>)dataObj.getProp("LOADING_MULTIPLIER");
								
				guiDefaultTableModel mod = (guiDefaultTableModel)d_table.getModel();
				// Resizing to the SPEC_ID count drops rows left from a previously loaded filter
				// before the loop refills them.
				mod.setNumRows(spec_id.size());
				
				if(!spec_id.isEmpty()){
					for(int i=0; i<spec_id.size(); i++){
						mod.setValueAt(spec_id.get(i).getName(), i, 0);
						mod.setValueAt(efficiency.get(i), i, 1);
						mod.setValueAt(loading.get(i), i, 2);
						mod.setValueAt(loadingMult.get(i), i, 3);
					}
				}

				// Only CUSTOM and LINEAR select a button; any other value leaves the radio
				// selection from the previous init.
				HvacFilter.LossModel opt = (HvacFilter.LossModel)dataObj.getProp("opt_loss_ramp");
				switch(opt){
				case CUSTOM:
					d_rampRB.setSelected(true);
					break;
				case LINEAR:
					d_lossRB.setSelected(true);
					break;
				}
				
				// Clearing first keeps advanced properties of the previously loaded object from
				// carrying over.
				d_customPnl.clear();
				d_customPnl.load(Collections.singleton((HvacFilter)filter), new CustomFDSPanel.AdvPropWrapper(filter.isForceWrite(), 1));
			}
		}

		@Override
		public boolean isModified() {
			return super.isModified();
		}

		/**
		 * Override of IEditor.validateData
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Base checks run first; the checks that follow only add failures and never turn a
			// base failure into success.
			if(!super.validateData(showWarn, allowModify))
				return false;
			
			// The curve is checked only while Custom is chosen, so an incomplete unused curve does
			// not block a Linear filter.
			if(d_rampRB.isSelected()){
				if(!d_ramp.validateData(showWarn, allowModify))
					return false;
			}
			
			//Test that the species the user has selected are valid
			ExSpecList exSpecs = d_domain.getExSpecList();
			// Rows with an empty species cell are skipped here, just as save skips them. The first
			// non-empty name that matches no ExSpec is flagged and stops validation.
			for(int i=0; i<d_table.getRowCount(); i++){
				if(d_table.getValueAt(i, 0) != null){
					String specName = d_table.getValueAt(i, 0).toString();
					ExSpec spec = exSpecs.find(specName, ExSpec.class, true);
					if(spec == null){
						d_table.flagInvalidCell(i, 0, showWarn, allowModify, String.format(Intl.intl("Unknown species: %s"), specName));
						return false;
					}
				}
			}
			
			return true;
		}

		/**
		 * Override of AHvacEditor.save
		 */
		@Override
		protected void save(IHvacObject dataObj, boolean preview) {
			// The preview flag is not consulted, so preview and commit write exactly the same
			// properties.
			String fyi = d_fyi.getText();
			dataObj.setDesc(fyi);
			
			ExSpecList exSpecs = d_domain.getExSpecList();
      List<Object> specList = new ArrayList<Object>();
      List<UnitDouble> efficiency = new ArrayList<UnitDouble>();
      List<UnitDouble> loading = new ArrayList<UnitDouble>();
      List<UnitDouble> loadingMult = new ArrayList<UnitDouble>();
			
			// Only rows with a non-null species that resolves to an ExSpec reach the lists, which
			// keeps the four lists the same length. For example, rows [A, empty, B] produce two
			// entries each, for A and B.
			for(int i=0; i<d_table.getRowCount(); i++){
				if(d_table.getValueAt(i, 0) != null){
					String specName = d_table.getValueAt(i, 0).toString();
					ExSpec spec = exSpecs.find(specName, ExSpec.class, true);
					
					if(spec != null){
						specList.add(spec);
						efficiency.add((UnitDouble)d_table.getValueAt(i, 1));
						loading.add((UnitDouble)d_table.getValueAt(i, 2));
						loadingMult.add((UnitDouble)d_table.getValueAt(i, 3));
					}
				}
			}
			
			// Each list replaces the stored one, so rows removed from the table disappear from the
			// object.
			dataObj.setProp("SPEC_ID", specList);
			dataObj.setProp("EFFICIENCY", efficiency);
			dataObj.setProp("LOADING", loading);
			dataObj.setProp("LOADING_MULTIPLIER", loadingMult);
			
			// Linear stores LOSS as a one-element list, matching init, which reads only element 0.
			if(d_lossRB.isSelected()){
				dataObj.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
				dataObj.setProp("LOSS", Arrays.asList(d_loss.getValue()));
				dataObj.setProp("CLEAN_LOSS", d_cleanLoss.getValue());
			}
			
			// Custom writes only the model and curve; LOSS and CLEAN_LOSS keep whatever the object
			// already held.
			if(d_rampRB.isSelected()){
				dataObj.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
				((HvacFilter)dataObj).setCustomLoss(d_ramp.getValue());
			}
			d_customPnl.save(Collections.singleton((HvacFilter)dataObj));
		}

		/**
		 * Override of IEditor<IHvacObject>.commit
		 */
		@Override
		@SneakyThrows
		public IHvacObject commit(IHvacObject dest) {
			// Assertions document the precondition; with assertions off, a non-filter would fail
			// at the cast below instead.
			assert(dest != null);
			assert(dest instanceof HvacFilter);
			
			// Edits go into a clone so that dest itself is changed only through taskImprint,
			// inside the undo session. @SneakyThrows lets checked exceptions raised here propagate
			// without a throws clause.
			final HvacFilter tmp = (HvacFilter)dest.clone();
			save(tmp, false);
			
			// Imprinting and the tag update share one undo session, so a single undo reverts both;
			// try-with-resources closes the session even if either step throws.
			d_domain.getTaskManager().exec(() -> {
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_domain.undoStack().begin(Intl.intl("Edit HVAC Filter"))){
					((HvacFilter)dest).taskImprint(undo, tmp);	
					d_tags.taskUpdateTags(d_domain, undo, List.of((HvacFilter)dest));
				}
			});
			
			// The modified flag is cleared once the task has been handed to the task manager.
			setModified(false);
			return dest;
		}

		/**
		 * Override of IEditor<IHvacObject>.getEditorPanel
		 */
		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}
	
	/**
	 * Fan editor: a flow loss that is always saved, a ramp-up time function, and one of three fan
	 * models. Those models are quadratic (maximum flow and pressure), constant volume flow, or a
	 * user-defined pressure-flow curve.
	 */
	private static class FanEditor extends AHvacEditor {
		private static final long serialVersionUID = 3387938989345252781L;
		private final guiTextField d_idTF;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final CustomFDSPanel d_customPnl;
		
		private final ValueField<UnitDouble> d_maxFlowFld;
		private final ValueField<UnitDouble> d_maxPressureFld;
		private final ValueField<UnitDouble> d_volFlowFld;
		private final ValueField<UnitDouble> d_lossFld;
		
		private final guiRadioButton d_quadBtn;
		private final guiRadioButton d_flowBtn;
		private final guiRadioButton d_rampBtn;
		
		private TimeFunctionEditor d_tauFan;
		private VariantEditor d_pressureFlowRamp;
		
		public FanEditor(){
			d_customPnl = new CustomFDSPanel(7);
			
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]6[]10[grow]"));
			//setup the property panel(props) and advanced parameter panel for the properties panel				
			JTabbedPane tabs = new JTabbedPane();
			guiPanel props = new guiPanel();
			props.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[]5[]5[]5[]5[]5[]5[]5[]5[]"));
			
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);
			
			//Setup properties panel
			guiLabel id = new guiLabel(Intl.intl("Fan Id: "));
			d_idTF = new guiTextField();
			d_idTF.setEditable(false);
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();
			
			add(id, "growx 0");
			add(d_idTF, "shrink 0, growx, span");
			add(fyi, "growx 0");
			add(d_fyi, "shrink 0, growx, span");
			add(tagLbl, "growx 0");
			add(d_tags.getEditor(), "shrink 0, growx, span");
			
			add(tabs, "span, growx, growy");
			
			// Only one model button can be selected. In save, each button guards its own block, so
			// only the chosen model's fields and opt_fan_model value are written.
			d_quadBtn 	= new guiRadioButton(Intl.intl("Quadratic"));
			d_flowBtn 	= new guiRadioButton(Intl.intl("Constant Flow"));
			d_rampBtn 	= new guiRadioButton(Intl.intl("User Defined Fan Curve"));
			new guiButtonGroup(d_quadBtn, d_flowBtn, d_rampBtn);
			
			guiLabel maxFlowRate 	= new guiLabel(Intl.intl("Maximum Flow Rate: "));
			guiLabel maxPressure 	= new guiLabel(Intl.intl("Maximum Pressure: "));
			d_maxFlowFld 	= ValueFields.udFld(UnitSystem.getSource(24));
			d_maxPressureFld 	= ValueFields.udFld(UnitSystem.getSource(7));
			
			// Each model button is tied to the labels and fields of its model.
			LinkStatus.link(d_quadBtn, maxFlowRate, d_maxFlowFld, maxPressure, d_maxPressureFld);
			
			guiLabel volFlow = new guiLabel(Intl.intl("Volume Flow Rate: "));
			d_volFlowFld = ValueFields.udFld(UnitSystem.getSource(24));
			
			LinkStatus.link(d_flowBtn, volFlow, d_volFlowFld);
			
			d_pressureFlowRamp = new VariantEditor(Intl.intl("Fan Curve"), Intl.intl("Pressure Drop"), HvacFan.PRESSUREFLOW_PROFILE, false);
			
			LinkStatus.link(d_rampBtn, d_pressureFlowRamp.getLabel(), d_pressureFlowRamp.getCombo(), d_pressureFlowRamp.getEditor());
			
			guiLabel loss = new guiLabel(Intl.intl("Flow Loss: "));
			d_lossFld = ValueFields.udFld(UnitSystem.getSource(28));
			
			// The ramp-up time editor is not tied to any model button; its function is saved
			// whatever the model.
			d_tauFan = new TimeFunctionEditor(Intl.intl("Initial Ramp up time"), 13);
			
			props.add(loss, "split 2, span");
			props.add(d_lossFld, "wrap");
			
			props.add(new guiLabel(Intl.intl("Fan Model")), "split 2, span");
			props.add(new JSeparator(), "growx, wrap");
			
			props.add(d_tauFan.getLabel(), "gapleft 10");
			props.add(d_tauFan.getCombo(), "split 2, span");
			props.add(d_tauFan.getEditor(), "wrap");
			
			props.add(d_quadBtn, "gapleft 10, span, wrap");
			props.add(maxFlowRate, "gapleft 28");
			props.add(d_maxFlowFld, "wrap");
			props.add(maxPressure, "gapleft 28");
			props.add(d_maxPressureFld, "wrap");
			
			props.add(d_flowBtn, "gapleft 10, span, wrap");
			props.add(volFlow, "gapleft 28");
			props.add(d_volFlowFld, "wrap");

			props.add(d_rampBtn, "gapleft 10, span, wrap");
			props.add(d_pressureFlowRamp.getLabel(), "gapleft 28");
			props.add(d_pressureFlowRamp.getEditor(), "span, wrap");
		}
	
		@Override
		public void init(IHvacObject dataObj) {
			if(dataObj != null) {
				HvacFan fan = (HvacFan) dataObj;

				d_idTF.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				d_tags.initTags(fan);
				// All three models' values are loaded regardless of the current model, so
				// switching buttons in the UI shows the object's stored values.
				d_tauFan.loadFunction(fan.getTauFunc());
				d_pressureFlowRamp.init(fan.getPressureFlow(), true);
				d_maxFlowFld.setValue((UnitDouble) dataObj.getProp("MAX_FLOW"));
				d_maxPressureFld.setValue((UnitDouble) dataObj.getProp("MAX_PRESSURE"));
				d_volFlowFld.setValue((UnitDouble) dataObj.getProp("VOLUME_FLOW"));
				// opt_fan_model is matched with equals against the three HvacFan constants; an
				// unmatched value leaves the previous radio selection.
				if(dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_QUADRATIC)) {
					d_quadBtn.setSelected(true);
				} else if(dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
					d_rampBtn.setSelected(true);
				} else if(dataObj.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_VOLFLOW)) {
					d_flowBtn.setSelected(true);
				}
				List<UnitDouble> loss = (List<UnitDouble>) dataObj.getProp("LOSS");
				// An empty LOSS list shows a zero, dimensionless loss rather than the previous value.
				if(!loss.isEmpty()) d_lossFld.setValue(loss.get(0));
				else d_lossFld.setValue(new UnitDouble(0, Unit.ONE));

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton((HvacFan) fan), new CustomFDSPanel.AdvPropWrapper(fan.isForceWrite(), 1));
			}
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if(!super.validateData(showWarn, allowModify))
				return false;

			// The fan curve is validated only when the user-defined curve model is selected.
			if(d_rampBtn.isSelected()){
				if(!d_pressureFlowRamp.validateData(showWarn, allowModify))
					return false;
			}

			return true;
		}

		@Override
		protected void save(IHvacObject dataObj, boolean preview) {
			HvacFan fanObj = (HvacFan) dataObj;
			// LOSS is always written as a one-element list, whatever the fan model.
			fanObj.setProp("LOSS", Arrays.asList(d_lossFld.getValue()));
			
			String fyi = d_fyi.getText();
			fanObj.setDesc(fyi);
			// The tau function is saved before the model-specific fields, independent of which
			// model is chosen.
			TimeFunction tauFunc = d_tauFan.saveFunction();
			fanObj.setTauFunc(tauFunc);
			
			if(d_quadBtn.isSelected()) {
				fanObj.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
				fanObj.setProp("MAX_FLOW", d_maxFlowFld.getValue());
				fanObj.setProp("MAX_PRESSURE", d_maxPressureFld.getValue());
			}
			if(d_flowBtn.isSelected()) {
				fanObj.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
				fanObj.setProp("VOLUME_FLOW", d_volFlowFld.getValue());
			}
			// The curve model stores its data through setPressureFlow rather than setProp,
			// matching init, which reads it with getPressureFlow.
			if(d_rampBtn.isSelected()){
				fanObj.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);

				Variant rampFunc = d_pressureFlowRamp.getValue();
				fanObj.setPressureFlow(rampFunc);
			}
			
			d_customPnl.save(Collections.singleton((HvacFan) fanObj));
		}

		@Override
		@SneakyThrows
		public IHvacObject commit(IHvacObject dest) {
			assert(dest != null);
			assert(dest instanceof HvacFan);
			
			// The domain comes from the object being edited, not from a field captured at
			// construction.
			PyroMod domain = dest.getDomain();
			final HvacFan tmp = (HvacFan)dest.clone();
			save(tmp, false);
			
			domain.getTaskManager().exec(() -> {
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("Edit HVAC Fan"))){
					((HvacFan)dest).taskImprint(undo, tmp);	
					d_tags.taskUpdateTags(domain, undo, List.of((HvacFan)dest));
				}
			});
			
			setModified(false);
			return dest;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}
	
	/**
	 * Aircoil editor: a heat-transfer model that is either a direct heat-exchange rate with a
	 * ramp-up function, or coolant properties (specific heat, mass flow, temperature, efficiency).
	 */
	private static class AircoilEditor extends AHvacEditor {
		private static final long serialVersionUID = 7453401206554491498L;
		private final guiTextField d_id;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final CustomFDSPanel d_customPnl;
		
		private TimeFunctionEditor d_heatRate;
		private final ValueField<UnitDouble> d_heatRateFld;
		
		private final ValueField<UnitDouble> d_coolCpFld;
		private final ValueField<UnitDouble> d_coolMassFlowRateFld;
		private final ValueField<UnitDouble> d_coolTempFld;
		private final ValueField<UnitDouble> d_efficiencyFld;
		
		private final guiRadioButton d_directBtn;
		private final guiRadioButton d_coolantBtn;
		
		public AircoilEditor(PyroMod mod, UnitSystem usys){
			d_customPnl = new CustomFDSPanel(7);
			
			//Setup the overall layout
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]6[]10[grow]"));
			
			//setup the property panel(props) and advanced parameter panel for the properties panel				
			JTabbedPane tabPane = new JTabbedPane();
			guiPanel props = new guiPanel();
			props.setLayout(new MigLayout("insets 12", "[][grow]", "[]10[][][][]"));
			
			tabPane.addTab(Intl.intl("Properties"), props);
			tabPane.addTab(Intl.intl("Advanced"), d_customPnl);
			
			//Setup default fields
			guiLabel id = new guiLabel(Intl.intl("Aircoil Id: "));
			d_id = new guiTextField();
			d_id.setEditable(false);
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();
			
			add(id, "growx 0");
			add(d_id, "shrink 0, growx, span");
			add(fyi, "growx 0");
			add(d_fyi, "shrink 0, growx, span");
			add(tagLbl, "growx 0");
			add(d_tags.getEditor(), "shrink 0, growx, span");
			
			//Add tab in the next row
			add(tabPane, "span, growx, growy");
						
			//Setup panel
			d_directBtn = new guiRadioButton(Intl.intl("Direct"));
			d_coolantBtn = new guiRadioButton(Intl.intl("Coolant Properties"));
			new guiButtonGroup(d_directBtn, d_coolantBtn);
			
			guiPanel dirPanel = new guiPanel();
			dirPanel.setLayout(new MigLayout("insets 0 8 0 0"));
			
			guiLabel heatExRate = new guiLabel(Intl.intl("Heat Exchange Rate: "));
			// Holds the ramp-up function; paired with d_heatRateFld it forms the TimeBasedValue
			// stored as the aircoil's fixed Q.
			d_heatRate = new TimeFunctionEditor(Intl.intl("Ramp-Up Time"), 29);
			d_heatRateFld = ValueFields.udFld(UnitSystem.getSource(78));
			
			dirPanel.add(heatExRate);
			dirPanel.add(d_heatRateFld, "span, wrap");
			dirPanel.add(d_heatRate.getLabel());
			dirPanel.add(d_heatRate.getCombo());
			dirPanel.add(d_heatRate.getEditor());
			
			// The Direct button is tied to the heat-rate panel, and the Coolant button below to
			// the coolant panel.
			LinkStatus.link(d_directBtn, dirPanel);
			
			guiPanel coolPanel = new guiPanel();
			coolPanel.setLayout(new MigLayout("insets 0 8 0 0, wrap 2"));
			
			guiLabel coolCp = new guiLabel(Intl.intl("Coolant Specific Heat: "));
			guiLabel coolMdot = new guiLabel(Intl.intl("Coolant Mass Flow Rate: "));
			guiLabel coolTemp = new guiLabel(Intl.intl("Coolant Temperature: "));
			guiLabel efficiency = new guiLabel(Intl.intl("Heat Exchanger Efficiency: "));
			d_coolCpFld = ValueFields.udFld(UnitSystem.getSource(11));
			d_coolMassFlowRateFld = ValueFields.udFld(UnitSystem.getSource(38));
			d_coolTempFld	= ValueFields.udFld(UnitSystem.getSource(1));
			d_efficiencyFld 	= ValueFields.udFld(UnitSystem.getSource(28));
			
			coolPanel.add(coolCp); 							coolPanel.add(d_coolCpFld);
			coolPanel.add(coolMdot); 						coolPanel.add(d_coolMassFlowRateFld);
			coolPanel.add(coolTemp); 						coolPanel.add(d_coolTempFld);
			coolPanel.add(efficiency); 						coolPanel.add(d_efficiencyFld);
			
			LinkStatus.link(d_coolantBtn, coolPanel);
			
			//Now lay out the property panel
			props.add(new guiLabel(Intl.intl("Heat Transfer Model")));
			props.add(new JSeparator(), "wrap, growx");
			
			props.add(d_directBtn, "span 2, wrap");
			props.add(dirPanel, "span, gapleft 10, wrap");
			
			props.add(d_coolantBtn, "span 2, wrap");
			props.add(coolPanel, "span, gapleft 10, wrap");
		}

		@Override
		public void init(IHvacObject dataObj) {
			if(dataObj != null) {
				HvacAircoil aircoil = (HvacAircoil) dataObj;

				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				d_tags.initTags(aircoil);
				// Fixed Q is split into its value, shown in the field, and its time function,
				// shown in the function editor.
				d_heatRateFld.setValue(aircoil.getFixedQ().val);
				d_heatRate.loadFunction(aircoil.getFixedQ().func);
				d_coolCpFld.setValue((UnitDouble) dataObj.getProp("COOLANT_SPECIFIC_HEAT"));
				d_coolMassFlowRateFld.setValue((UnitDouble) dataObj.getProp("COOLANT_MASS_FLOW"));
				d_coolTempFld.setValue((UnitDouble) dataObj.getProp("COOLANT_TEMPERATURE"));
				d_efficiencyFld.setValue((UnitDouble) dataObj.getProp("EFFICIENCY"));

				// Only COOLANT and FIXEDQ select a button; any other value keeps the previous
				// selection.
				HvacAircoil.Model model = (HvacAircoil.Model)dataObj.getProp("opt_aircoil_model");
				switch(model) {
				case COOLANT:
					d_coolantBtn.setSelected(true);
					break;
				case FIXEDQ:
					d_directBtn.setSelected(true);
					break;
				}

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton((HvacAircoil) aircoil), new CustomFDSPanel.AdvPropWrapper(aircoil.isForceWrite(), 1));
			}
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if(!super.validateData(showWarn, allowModify))
				return false;

			// Unlike the fan and filter curves, the ramp-up function is checked whichever model is
			// selected.
			if(!d_heatRate.validateData(showWarn, allowModify))
				return false;

			return true;
		}
		
		@Override
		protected void save(IHvacObject dataObj, boolean preview) {
			HvacAircoil aircoil = (HvacAircoil) dataObj;
			
			aircoil.changedEvt();
			aircoil.setDesc(d_fyi.getText());
			
			// The Direct branch writes a new TimeBasedValue and the model; the coolant branch
			// writes only the coolant properties. Values of the model not chosen stay as they
			// were.
			if(d_directBtn.isSelected()){
				UnitDouble fixedQVal = d_heatRateFld.getValue();
				TimeFunction func = d_heatRate.saveFunction();
				aircoil.setFixedQ(new TimeBasedValue<UnitDouble>(fixedQVal, func));
				aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.FIXEDQ);
			}else if(d_coolantBtn.isSelected()){
				aircoil.setProp("COOLANT_SPECIFIC_HEAT", d_coolCpFld.getValue());
				aircoil.setProp("COOLANT_MASS_FLOW", d_coolMassFlowRateFld.getValue());
				aircoil.setProp("COOLANT_TEMPERATURE", d_coolTempFld.getValue());
				aircoil.setProp("EFFICIENCY", d_efficiencyFld.getValue());
				aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.COOLANT);
			}
			
			d_customPnl.save(Collections.singleton((HvacAircoil) aircoil));
		}

		@Override
		@SneakyThrows
		public IHvacObject commit(IHvacObject dest) {
			assert(dest != null);
			assert(dest instanceof HvacAircoil);
			
			// The domain is taken from the application's mediator, not from dest or a stored
			// field.
			PyroMod domain = EltaBex.getApp().getMediator();
			final HvacAircoil tmp = (HvacAircoil)dest.clone();
			save(tmp, false);
			
			domain.getTaskManager().exec(() -> {
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("Edit HVAC Aircoil"))){
					((HvacAircoil)dest).taskImprint(undo, tmp);	
					d_tags.taskUpdateTags(domain, undo, List.of((HvacAircoil)dest));
				}
			});
			
			setModified(false);
			return dest;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}
	
	/**
	 * Leak editor: two vent selections, a leak area, a flow loss and an enthalpy flag, laid out
	 * with a GridBag on the Properties tab.
	 */
	private static class LeakEditor extends AHvacEditor {
		private static final long serialVersionUID = 1L;
		private final guiTextField d_id;
		private final guiTextField d_fyi;
		private final TagEditor d_tags;
		private final guiComboBox<Vent> d_vent1Editor;
		private final guiComboBox<Vent> d_vent2Editor;
		private final ValueField<UnitDouble> d_leakArea;
		private final ValueField<UnitDouble> d_loss;
		private final guiCheckBox d_enthalpy;
		private final CustomFDSPanel d_customPnl;
		private PyroMod d_domain;
		
		public LeakEditor(PyroMod pymod) {
			d_domain = pymod;
			d_customPnl = new CustomFDSPanel(7);
			
			//Setup panel
			setLayout(new MigLayout("insets 0", "[25][grow]", "[]6[]6[]10[grow]"));
			
			//setup the property panel(props) and advanced parameter panel for the properties panel				
			JTabbedPane tabs = new JTabbedPane();
			guiPanel props = new guiPanel(new GridBagLayout());
			
			tabs.addTab(Intl.intl("Properties"), props);
			tabs.addTab(Intl.intl("Advanced"), d_customPnl);
			
			//Setup default fields
			guiLabel id = new guiLabel(Intl.intl("Leak Id: "));
			d_id = new guiTextField();
			d_id.setEditable(false);
			guiLabel fyi = new guiLabel(Intl.intl("Description: "));
			d_fyi = new guiTextField();
			d_fyi.setToolTipText("FYI");
			guiLabel tagLbl = new guiLabel(Intl.intl("Tags: "));
			d_tags = new TagEditor();
			
			add(id, "growx 0");
			add(d_id, "shrink 0, growx, span");
			add(fyi, "growx 0");
			add(d_fyi, "shrink 0, growx, span");
			add(tagLbl, "growx 0");
			add(d_tags.getEditor(), "shrink 0, growx, span");
			
			add(tabs, "span, growx, growy");
			

			// Label shown by both vent combos for their empty selection.
			String emptySel = Intl.intl("Ambient");
			guiLabel v1Lbl = new guiLabel(Intl.intl("Vent 1: "));
			d_vent1Editor = new PyroComboBox<Vent>(d_domain.getObstructions(), emptySel, Vent.class);
			guiLabel v2Lbl = new guiLabel(Intl.intl("Vent 2: "));
			d_vent2Editor = new PyroComboBox<Vent>(d_domain.getObstructions(), emptySel, Vent.class);
			guiLabel leakLbl = new guiLabel(Intl.intl("Leak Area: "));
			// Leak area uses an SIUS unit source and a validity range anchored at zero square
			// metres, while the other fields use UnitSystem sources.
			d_leakArea = ValueFields.udFld(SIUS.getSource(79), UnitDoubleVR.above(0.0, SI.METER.multiply(SI.METER), true));
			guiLabel lossLbl = new guiLabel(Intl.intl("Flow Loss: "));
			d_loss = ValueFields.udFld(UnitSystem.getSource(28));
			d_enthalpy = new guiCheckBox(Intl.intl("Enable Leak Enthalpy"));
			
			// Each addRow puts a label and its field on one row; the enthalpy checkbox has a row
			// of its own.
			GridBagHelper gbh = new GridBagHelper(props, true);
			gbh.addRow(v1Lbl, d_vent1Editor);
			gbh.addRow(v2Lbl, d_vent2Editor);
			gbh.addRow(leakLbl, d_leakArea);
			gbh.addRow(lossLbl, d_loss);
			gbh.addRow(d_enthalpy);
			gbh.finalizeRows();
		}

		@Override
		public void init(IHvacObject dataObj) {
			if(dataObj != null){
				HvacLeak leak = (HvacLeak)dataObj;

				d_id.setText(dataObj.getName());
				d_fyi.setText(dataObj.getDesc());
				d_tags.initTags(leak);
				
				assert(dataObj instanceof HvacLeak);
				// The stored vents are selected as objects, so they must be among the vents the
				// combos were built from to appear selected.
				d_vent1Editor.setSelectedItem(leak.getVent1());
				d_vent2Editor.setSelectedItem(leak.getVent2());
				d_leakArea.setValue(leak.getLeakArea());
				d_loss.setValue(leak.getLoss());
				d_enthalpy.setSelected(leak.isEnthalpyCalc());

				d_customPnl.clear();
				d_customPnl.load(Collections.singleton((HvacLeak)leak), new CustomFDSPanel.AdvPropWrapper(leak.isForceWrite(), 1));
			}
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if(!super.validateData(showWarn, allowModify))
				return false;
			
			// Restricted vent references raise a warning, not a hard failure. When showWarn is
			// false, as in preview, they pass without a prompt.
			if(!validateSurfaceRefs()){
				if(showWarn){
					int userChoice = JOptionPane.showConfirmDialog(
							this, 
							Intl.intl("A localized leakage should not reference Surfaces of the HVAC type, nor should it reference surfaces specifying airflow properties.\n" +
										"Click OK to continue, or Cancel to change."), 
							Intl.intl("Energy Release Warning"), JOptionPane.OK_CANCEL_OPTION);
					// Only an explicit Cancel rejects the data; OK, or closing the dialog, accepts
					// the references.
					if(userChoice == JOptionPane.CANCEL_OPTION) return false;
				}
			}

			return true;
		}
		
		/**
		 * Checks that neither vent selected by the user is one of the vents a leak
		 * should not reference.
		 */
		private boolean validateSurfaceRefs(){
			// The restricted set is recomputed from the domain on every call, so it follows
			// current vent settings.
			Collection<Vent> restrictedVents = HvacLeakValidation.getRestrictedVents(d_domain);
						
			// Returns false if either the first or the second selected vent is in the restricted
			// set.
			return !(restrictedVents.contains(d_vent1Editor.getSelectedItem()) || restrictedVents.contains(d_vent2Editor.getSelectedItem()));
		}
		
		@Override
		protected void save(IHvacObject dataObj, boolean preview) {
			HvacLeak leakObj = (HvacLeak) dataObj;

			String fyi = d_fyi.getText();
			leakObj.setDesc(fyi);
			// Vent selections are stored as returned by the combos, including the empty Ambient
			// choice.
			leakObj.setVent1(d_vent1Editor.getSelectedItem());
			leakObj.setVent2(d_vent2Editor.getSelectedItem());
			leakObj.setLeakArea(d_leakArea.getValue());
			leakObj.setLoss(d_loss.getValue());
			leakObj.setEnthalpy(d_enthalpy.isSelected());
			
			d_customPnl.save(Collections.singleton((HvacLeak)leakObj));
		}
		
		@Override
		@SneakyThrows
		public IHvacObject commit(IHvacObject dest) {
			assert(dest != null);
			assert(dest instanceof HvacLeak);
			
			final HvacLeak tmp = (HvacLeak)dest.clone();
			save(tmp, false);
			
			// Same commit pattern as the other editors, using the domain captured at construction:
			// the edits are saved into the clone, then imprinted onto dest and the tags updated
			// under one undo session.
			d_domain.getTaskManager().exec(() -> {
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_domain.undoStack().begin(Intl.intl("Edit HVAC Leak"))){
					((HvacLeak)dest).taskImprint(undo, tmp);
					d_tags.taskUpdateTags(d_domain, undo, List.of((HvacLeak)dest));
				}
			});
			
			setModified(false);
			return dest;
		}

		@Override
		public guiPanel getEditorPanel() {
			return this;
		}
	}
	
	private static final long serialVersionUID = -6076515160878952939L;

	/**
	 * Each sub-editor is built once and kept for the life of this panel; init only switches cards
	 * and reloads data.
	 */
	private IEditor<IHvacObject> d_aircoilEditor;
	private IEditor<IHvacObject> d_fanEditor;
	private IEditor<IHvacObject> d_filterEditor;
	private IEditor<IHvacObject> d_leakEditor;
	
	/**
	 * Target of preview and commit; it is reassigned only by init.
	 */
	private IEditor<IHvacObject> d_currentEditor;
	
	/**
	 * Builds all four sub-editors up front and registers their panels as cards under fixed names
	 * that init uses with show.
	 */
	public HvacEditor(PyroMod mod, UnitSystem usys){
		d_aircoilEditor = new AircoilEditor(mod, usys);
		d_fanEditor = new FanEditor();
		d_filterEditor = new FilterEditor(mod, usys);
		d_leakEditor = new LeakEditor(mod);
		// Set to the fan editor because the next() call below moves the display from the first
		// card added, AIRCOIL, to FAN, so the shown card and the routed editor agree.
		d_currentEditor = d_fanEditor;
		
		setLayout(new CardLayout());
		
		// Add the 4 different types of editors
		add(d_aircoilEditor.getEditorPanel(), "AIRCOIL");
		add(d_fanEditor.getEditorPanel(), "FAN");
		add(d_filterEditor.getEditorPanel(), "FILTER");
		add(d_leakEditor.getEditorPanel(), "LEAK");
		
		((CardLayout)getLayout()).next(this);
		setModified(false);
		// Starts disabled, since no object is loaded until init receives one.
		setEnabled(false);
	}
	
	/**
	 * Passes the flag to the four sub-editor panels only, without calling the superclass.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		d_aircoilEditor.getEditorPanel().setEnabled(enabled);
		d_fanEditor.getEditorPanel().setEnabled(enabled);
		d_filterEditor.getEditorPanel().setEnabled(enabled);
		d_leakEditor.getEditorPanel().setEnabled(enabled);
	}

	@Override
	public void init(IHvacObject dataObj) {
		// Enabled only when there is an object; a null object disables every panel and keeps the
		// current card and editor.
		setEnabled(dataObj != null);
		//If there is no data object to init, leave the editor disabled
		if (dataObj == null)
			return;
			
		// Reset before matching, so an object of none of the four types cannot reach the
		// previously selected editor; such a type also trips the assertion.
		d_currentEditor = null;
		if (dataObj instanceof HvacAircoil) {
			d_currentEditor = d_aircoilEditor;
			((CardLayout)getLayout()).show(this, "AIRCOIL");
		} else if (dataObj instanceof HvacFan) {
			d_currentEditor = d_fanEditor;
			((CardLayout)getLayout()).show(this, "FAN");
		} else if (dataObj instanceof HvacFilter) {
			d_currentEditor = d_filterEditor;
			((CardLayout)getLayout()).show(this, "FILTER");
		} else if (dataObj instanceof HvacLeak) {
			d_currentEditor = d_leakEditor;
			((CardLayout)getLayout()).show(this, "LEAK");
		} else assert(false);
		
		// The sub-editor loads its own widgets after the card switch; the outer flag is then
		// cleared so a fresh load does not count as a change.
		d_currentEditor.init(dataObj);
		
		setModified(false);
	}

	@Override
	public IHvacObject preview(IHvacObject previewObj) {
		// Delegates to the selected sub-editor, so the previewObj passed in must be of that
		// editor's type.
		return d_currentEditor.preview(previewObj);
	}

	@Override
	public IHvacObject commit(IHvacObject dataObj) {
		// The sub-editor clears its own flag; this editor's flag is cleared too, so the container
		// reports unmodified after a commit.
		IHvacObject result = d_currentEditor.commit(dataObj);
		setModified(false);
		return result;
	}

	/**
	 * Returns this container, whose card shows the current sub-editor.
	 */
	@Override
	public guiPanel getEditorPanel() { return this;	}
}
