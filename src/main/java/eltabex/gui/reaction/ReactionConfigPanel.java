/*
 * Provides an editor panel that loads a Reaction into Swing controls and writes the edited values
 * back. A header holds the description, tags and reaction type, and a tab pane holds the detail
 * panels; the type selection decides which panels are tabs. init loads every panel and then
 * rebuilds the tabs. saveReaction writes from a detail panel only while that panel is a tab.
 * commit saves into a clone of the target and then applies the clone inside one undo session;
 * preview saves straight into the reaction it is given. The byproducts panel reads the fuel
 * selected on the fuel panel through a supplier.
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.Reaction.ReacType;
import eltabex.domain.variant.Variant;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TagEditor;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.Undo;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Implements the IEditor cycle: init fills the controls from a reaction, preview copies them into
 * a reaction without undo, and commit applies them to the target as one undoable edit.
 */
public class ReactionConfigPanel extends guiPanel implements IEditor<Reaction> {
	private static final long serialVersionUID = 8520540044821832889L;

	private static final String FUEL_LABEL = Intl.intl("Fuel");
	private static final String SUPP_LABEL = Intl.intl("Fire Suppression");
	private static final String PROD_LABEL = Intl.intl("Byproducts");
	private static final String COMPLEX_LABEL = Intl.intl("Complex Chemistry");
	private static final String ADVANCED_LABEL = Intl.intl("Advanced");
	
	private final guiTextField d_fyiFld;
	private final TagEditor d_tagsFld;
	private final guiComboBox<ReacType> d_typeCB;
	/**
	 * The detail panels that are tabs at any moment are the ones saveReaction writes from, because
	 * checkShouldSave tests membership in this pane.
	 */
	private final JTabbedPane d_tabs = new JTabbedPane();
	
	private final FuelPanel d_fuelPanel;
	private final FireSupPanel d_fireSupPanel;
	private final ByproductsPanel d_byproductsPanel;
	private final ComplexReacEditor d_complexReacPanel;
	private final CustomFDSPanel d_advancedPnl;

	public ReactionConfigPanel(ExSpecList specMgr) {
		d_fuelPanel = new FuelPanel(specMgr);
		d_fireSupPanel = new FireSupPanel();
		// The method reference reads the fuel combo each time it is called, so the byproducts
		// check always sees the current selection; d_fuelPanel must already be assigned here.
		d_byproductsPanel = new ByproductsPanel(d_fuelPanel::getCurrentFuel);
		d_complexReacPanel = new ComplexReacEditor(specMgr);
		d_advancedPnl = new CustomFDSPanel(7);
		
		d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
		d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
		d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
		d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
		d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		
		// The size is computed once, from all five panels; updateActivePanels later removes and
		// re-adds tabs without recomputing it.
		d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(d_fuelPanel, d_fireSupPanel, d_byproductsPanel, d_complexReacPanel, d_advancedPnl));
		
		setLayout(new GridBagLayout());
		
		d_fyiFld = new guiTextField();
		d_tagsFld = new TagEditor();
		d_typeCB = new guiComboBox<ReacType>();
		d_typeCB.setRenderer(getReacTypeRenderer());
		// Fires for programmatic selections as well as user ones, including the one made by
		// loadReactions.
		d_typeCB.addActionListener(e -> {
			updateActivePanels();
		});
		d_typeCB.add(ReacType.SIMPLE);
		d_typeCB.add(ReacType.COMPLEX);
		// Through the listener, the tab set is already reduced to the simple-chemistry tabs, so
		// the Complex Chemistry tab added above is removed before the panel is shown.
		d_typeCB.setSelectedItem(ReacType.SIMPLE); // causes an action listener
		
		GridBagHelper gb = new GridBagHelper(getEditorPanel());
		gb.addRow(Intl.intl("Description:"), d_fyiFld, 1.0);
		gb.addRow(Intl.intl("Tags:"), d_tagsFld.getEditor(), 1.0);
		gb.addRow(Intl.intl("Reaction Type:"), d_typeCB, 1.0);
		gb.addRow(d_tabs, new double[]{1.0, 1.0}, GridBagHelper.REMAINING);
		gb.finalizeRows();
		
		// The editor stays disabled until init receives a non-null reaction.
		setEnabled(false);
		setModified(false);
	}

	/**
	 * Returns a renderer for displaying {@link ReacType} objects.
	 */
	private static ListCellRenderer getReacTypeRenderer() {
		return new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				if (value instanceof ReacType) {
					// The enum's id field is shown instead of its toString; any other value keeps
					// the default rendering.
					setText(((ReacType) value).id);
				}
				
				return this;
			}
		};
	}
	
	/**
	 * Updates the reaction editor tabs to only show tabs applying to the selected kind
	 * of reaction.
	 */
	private void updateActivePanels() {
		// Rebuilding from empty keeps the tab order fixed. Advanced is in both sets, and a panel
		// left out is skipped by saveReaction.
		d_tabs.removeAll();
		
		if (d_typeCB.getSelectedItem().equals(ReacType.SIMPLE)) {
			d_tabs.addTab(FUEL_LABEL, d_fuelPanel);
			d_tabs.addTab(SUPP_LABEL, d_fireSupPanel);
			d_tabs.addTab(PROD_LABEL, d_byproductsPanel);
			d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		} else {
			d_tabs.addTab(COMPLEX_LABEL, d_complexReacPanel);
			d_tabs.addTab(ADVANCED_LABEL, d_advancedPnl);
		}
	}
	
	@Override
	public void setEnabled(boolean enable) {
		// Each sub-panel is toggled, whether or not it is a tab at the moment.
		super.setEnabled(enable);

		d_fyiFld.setEnabled(enable);
		d_tagsFld.getEditor().setEnabled(enable);
		d_byproductsPanel.setEnabled(enable);
		d_fireSupPanel.setEnabled(enable);
		d_fuelPanel.setEnabled(enable);
		d_complexReacPanel.setEnabled(enable);
		d_advancedPnl.setEnabled(enable);
	}

	@Override
	public Reaction commit(Reaction dest) {
		assert(dest != null);
		
		PyroMod domain = EltaBex.getApp().getMediator();
		// Values are saved into a clone (with isPreview false) so that dest itself changes only
		// inside the undo session below.
		Reaction tmp = (Reaction) dest.clone();
		
		saveReaction(tmp, false);
		
		// The try-with-resources block closes the session even if imprinting fails. Imprinting the
		// clone and updating the tags share one session, so one undo reverts both.
		Task task = () -> {
			try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("Edit Reaction"))) {
				dest.taskImprint(undo, tmp);
				d_tagsFld.taskUpdateTags(domain, undo, List.of(dest));
			}
		};
		
		domain.getTaskManager().exec(task);
		
		// This runs right after the task is handed to the task manager.
		setModified(false);
		return dest;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init(Reaction dataObj) {
		// A null reaction only disables the editor; the controls keep whatever they last showed.
		this.setEnabled(dataObj != null);
		
		if (dataObj != null) {
			this.loadReactions(dataObj);
			// Called again after loading, so the tab set matches the loaded type even if setting
			// the combo fired no event.
			updateActivePanels();
		}
		
		setModified(false);
	}

	@Override
	public Reaction preview(Reaction reaction) {
		// Both flags are false, so no dialog is shown and the selected tab does not change; a
		// failed check just returns null.
		if (!validateData(false, false)) {
			return null;
		}
		
		// Unlike commit, this writes into the given object directly, with no clone and no undo
		// record.
		saveReaction(reaction, true);
		return reaction;
	}
	
	/**
	 * The type is set before the sub-panels load, so the tabs already follow the loaded type.
	 * Every sub-panel loads, including those not shown, so switching the type later shows the
	 * reaction's stored values.
	 */
	public void loadReactions(Reaction dataObj) {
		d_fyiFld.setText(dataObj.getFYI());
		d_tagsFld.initTags(dataObj);
		d_typeCB.setSelectedItem(dataObj.getReacType());
		
		d_fuelPanel.loadData(dataObj);
		d_fireSupPanel.loadData(dataObj);
		d_byproductsPanel.loadData(dataObj);
		d_complexReacPanel.loadData(dataObj);
		
		// Cleared first so entries from the previously loaded reaction do not stay in the panel.
		d_advancedPnl.clear();
		d_advancedPnl.load(Collections.singleton(dataObj), new CustomFDSPanel.AdvPropWrapper(
			dataObj.isForceWrite(),
			1
		));
	}
	
	/**
	 * The description, type and advanced properties are always written. Each other panel writes
	 * only while it is a tab. For example, with COMPLEX selected, the fuel comes from the complex
	 * editor's combo, and the fuel and byproducts panels leave their fields of reac untouched.
	 */
	public void saveReaction(Reaction reac, boolean isPreview) {
		reac.setFYI(d_fyiFld.getText());
		reac.setReacType(d_typeCB.getSelectedItem());
		
		if (checkShouldSave(d_fuelPanel)) {
			d_fuelPanel.saveData(reac, isPreview);
		}
		
		if (checkShouldSave(d_fireSupPanel)) {
			d_fireSupPanel.saveData(reac);
		}
		
		if (checkShouldSave(d_byproductsPanel)) {
			d_byproductsPanel.saveData(reac);
		}
		
		if (checkShouldSave(d_complexReacPanel)) {
			d_complexReacPanel.saveData(reac);
		}
		
		d_advancedPnl.save(Collections.singleton(reac));
	}
	
	private boolean checkShouldSave(guiPanel pnl) {
		// indexOfComponent returns -1 for a component that is not a tab.
		return d_tabs.indexOfComponent(pnl) != -1;
	}
	
	/**
	 * Editor panel related to setting values which determine the fuel species properties.
	 */
	private class FuelPanel extends guiPanel {
		private static final long serialVersionUID = 177924900571047191L;
		
		private PyroComboBox<ExSpec> d_specCombo;
		private final JButton d_editSpecs;
		private guiLabel d_invalidFuelFlag;

		public FuelPanel(ExSpecList specMgr) {
			setLayout(new GridBagLayout());
			
			guiLabel fuelSelectLbl = new guiLabel(Intl.intl("Fuel Species:"));
			d_specCombo = new ExSpecComboBox(specMgr);
			
			d_specCombo.setPreferredSize(new Dimension(100,
					d_specCombo.getPreferredSize().height));

			d_specCombo.setFilter(spec -> !spec.isReacFuel());

			// Each change of the selected species re-evaluates the warning icon.
			d_specCombo.addActionListener(e -> {
				updateValidFuelFlag();
			});
			
			d_editSpecs = new JButton(Intl.intl("Edit Species..."));

			// Passes the current selection, which may be null, to the species editor.
			d_editSpecs.addActionListener(e -> Actions.doEditSpecies(d_specCombo.getSelectedItem()));

			d_invalidFuelFlag = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
			d_invalidFuelFlag.setToolTipText(Intl.intl("Air cannot be used as a simple chemistry fuel."));
			// When FuelPanel is built, the outer constructor has not yet assigned d_typeCB, so
			// this first call returns at the null check below.
			updateValidFuelFlag();
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(fuelSelectLbl, d_specCombo, 1.0, d_editSpecs, d_invalidFuelFlag);
			gbh.finalizeRows();
		}
		
		public void loadData(Reaction reac) {
			d_specCombo.setSelectedItem(reac.getFuel());
		}

		public void saveData(Reaction reac, boolean isPreview) {
			reac.setFuel(d_specCombo.getSelectedItem());
		}
		
		/**
		 * Determines whether or not the current fuel is valid and updates 
		 * visibility of the appropriate warning flag.
		 */
		private void updateValidFuelFlag() {
			// Guards calls made during construction, before both combos exist.
			if (d_typeCB == null || d_specCombo == null) {
				return;
			}
			
			// The icon is shown only for simple chemistry when Reaction.isDefaultFuel accepts the
			// selected species; in every other case it is hidden.
			if (Objects.equals(d_typeCB.getSelectedItem(), ReacType.SIMPLE)
				&& Reaction.isDefaultFuel(d_specCombo.getSelectedItem())) {
				d_invalidFuelFlag.setVisible(true);
			} else {
				d_invalidFuelFlag.setVisible(false);
			}
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			boolean validSpec = validateSpecies();
			// Shows the message and returns false only when warnings are on. With warnings off, an
			// invalid species still returns false through validSpec below, and the superclass
			// check runs only for a valid species.
			if (!validSpec && showWarn) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Must select a valid Species."));
				return false;
			}
			
			return validSpec && super.validateData(showWarn, allowModify);
		}
		
		private boolean validateSpecies() {
			return Actions.isValidSpecies(d_specCombo.getSelectedItem());
		}

		public ExSpec getCurrentFuel() {
			return d_specCombo.getSelectedItem();
		}
	}

	/**
	 * Panel containing configuration options related to fire suppression.
	 */
	private class FireSupPanel extends guiPanel {
		private static final long serialVersionUID = 7271780612622304827L;
		
		private guiCheckBox d_fireSupCB;
		private final ValueField<UnitDouble> d_critFlameTemp;
		private final ValueField<UnitDouble> d_autoIgnitionTemp;

		public FireSupPanel() {
			setLayout(new MigLayout("insets 12, gap 6, fillx", "[]6[grow]", ""));
			d_fireSupCB = new guiCheckBox(Intl.intl("Enable Fire Suppression"));
			d_critFlameTemp = ValueFields.udFld(UnitSystem.getSource(1));
			d_autoIgnitionTemp = ValueFields.udFld(UnitSystem.getSource(1));
			
			guiLabel critFlameLab = new guiLabel(Intl.intl("Critical Flame Temperature:"));
			guiLabel autoIgnitLab = new guiLabel(Intl.intl("Autoignition Temperature:"));

			//Temperatures should accept null values rather than 0
			d_critFlameTemp.setNullAllowed(true);
			d_autoIgnitionTemp.setNullAllowed(true);

			add(d_fireSupCB, "grow, span, wrap");
			add(new guiSeparator(), "grow, span, wrap");
			add(critFlameLab, "gapleft 18");
			add(d_critFlameTemp, "wrap");
			add(autoIgnitLab, "gapleft 18");
			add(d_autoIgnitionTemp, "wrap");
			
			LinkStatus.link(d_fireSupCB, d_critFlameTemp);
			LinkStatus.link(d_fireSupCB, d_autoIgnitionTemp);
			LinkStatus.link(d_fireSupCB, critFlameLab);
			LinkStatus.link(d_fireSupCB, autoIgnitLab);
		}

		public void loadData(Reaction reac) {
			d_fireSupCB.setSelected(reac.allowSuppression());
			d_critFlameTemp.setValue(reac.getCritFlameTemp());
			// Only a CONSTANT variant can be shown as a number; any other type shows -273.0 built
			// by SIUS.newud. Because saveData writes the field back, a committed non-constant
			// value is replaced by whatever the field holds.
			if (reac.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT) {
				d_autoIgnitionTemp.setValue((UnitDouble) reac.getAutoIgnitionTemp().val);
			}
			else {
				d_autoIgnitionTemp.setValue(SIUS.newud(-273.0, 1));
			}
		}

		public void saveData(Reaction reac) {
			reac.setSuppression(d_fireSupCB.isSelected());
			// Can be null, because the field allows null.
			reac.setCritFlameTemp(d_critFlameTemp.getValue());
			reac.setAutoIgnitionTemp(d_autoIgnitionTemp.getValue());
		}
	}

	/**
	 * Panel for energy release and production of CO, HCN, Soot, etc.
	 */
	private class ByproductsPanel extends guiPanel {
		private static final long serialVersionUID = 1217278318223851207L;

		private final guiRadioButton d_epumRB, d_hocRB;
		private final guiRadioButton d_computedEnergyRB;
		private final guiCheckBox d_ideal;
		private final ValueField<UnitDouble> d_epum;
		private final ValueField<UnitDouble> d_hoc;
		private final guiCheckBox d_radFracCB;
		private final ValueField<Double> d_radFrac;
		private final ValueField<Double> d_coYield;
		private final ValueField<Double> d_sootYield;
		private final ValueField<Double> d_hcnYield;
		private final Supplier<ExSpec> d_currentFuelLookup;

		public ByproductsPanel(Supplier<ExSpec> selectedSpecGetter) {
			setLayout(new GridBagLayout());
			d_currentFuelLookup = selectedSpecGetter;
			
			d_computedEnergyRB = new guiRadioButton(Intl.intl("FDS Computed"));
			d_computedEnergyRB.setToolTipText(Intl.intl("Allow FDS to compute the heat of combustion using predefined heats of formation.\nThis option is recommended only when working with fuel species described in Appendix A of the FDS User's Guide."));
			
			d_epumRB = new guiRadioButton(Intl.intl("Specify release per unit mass oxygen:"));
			d_hocRB = new guiRadioButton(Intl.intl("Specify heat of combustion:"));
			
			d_epum = ValueFields.udFld(UnitSystem.getSource(48));
			d_hoc = ValueFields.udFld(UnitSystem.getSource(48));
			d_radFracCB = new guiCheckBox(Intl.intl("Radiative Fraction:"));
			// Each yield field accepts 0.0 to 1.0, ends included; the radiative fraction uses the
			// range defined in SimParams.
			d_radFrac = ValueFields.doubleFld(SimParams.RadiationTransport.RADIATIVE_FRACTION_RANGE);
			d_ideal = new guiCheckBox(Intl.intl("<html>Energy is Ideal (does not account for yields of CO, H<sub>2</sub>, or Soot)</html>"));
			d_coYield = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true));
			d_sootYield = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true));
			d_hcnYield = ValueFields.doubleFld(DoubleVR.between(0.0, 1.0, true, true));

			GridBagHelper gbh = new GridBagHelper(this, true);

			gbh.addRow(Intl.intl("Energy Released:"), 0);
			gbh.addIdentRow(d_computedEnergyRB);
			gbh.addIdentRow(d_epumRB, d_epum, 0);
			gbh.addIdentRow(d_hocRB, d_hoc, 0);
			gbh.addIdentRow(d_radFracCB, d_radFrac, 0);
			gbh.addIdentRow(d_ideal, 0);

			//Yields
			guiPanel subPanel = new guiPanel(new GridBagLayout());
			GridBagHelper sgbh = new GridBagHelper(subPanel);

			sgbh.addRow(Intl.intl("<html>CO Yield (Y<sub>co</sub>):</html>"), d_coYield, 0);
			sgbh.addRow(Intl.intl("<html>Soot Yield (Y<sub>s</sub>):</html>"), d_sootYield, 0);
			sgbh.addRow(Intl.intl("<html>HCN Yield (Y<sub>hcn</sub>):</html>"), d_hcnYield, 0);
			sgbh.finalizeRows();

			gbh.addFilledRow(subPanel);
			
			gbh.finalizeRows();

			// The group lets at most one energy mode be selected; loadData always selects exactly
			// one.
			ButtonGroup group = new ButtonGroup();
			group.add(d_epumRB);
			group.add(d_hocRB);
			group.add(d_computedEnergyRB);
			
			LinkStatus.link(d_epumRB, d_epum);
			LinkStatus.link(d_hocRB, d_hoc);
			LinkStatus.link(d_radFracCB, d_radFrac);
		}
		
		private void loadData(Reaction reac) {
			// Loaded whatever the energy type is, so switching the radio button later shows the
			// stored value.
			d_epum.setValue(reac.getEpumo2());
			// A non-constant heat of combustion shows 0.0 in the current unit system's heat of combustion unit.
			if (reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT) {
				d_hoc.setValue((UnitDouble) reac.getHeatOfCombustion().val);
			}
			else {
				Unit hocUnit = ((EltaBex)Application.getApp()).getUnitSystem().getHeatOfCombustion();
				d_hoc.setValue(new UnitDouble(0.0, hocUnit));
			}
			
			// Any energy type other than EPUMO2 or HEAT_OF_COMBUSTION selects the FDS Computed
			// button.
			if (reac.getEnergyType() == Reaction.EnergyRelease.EPUMO2) {
				d_epumRB.setSelected(true);
			}
			else if (reac.getEnergyType() == Reaction.EnergyRelease.HEAT_OF_COMBUSTION) {
				d_hocRB.setSelected(true);				
			}
			else {
				d_computedEnergyRB.setSelected(true);
			}
			
			d_ideal.setSelected(reac.isIdeal());
			
			Variant radFrac = reac.getRadiativeFraction(); 
			// A DEFAULT variant leaves the check box clear. Any other variant is read as a
			// UnitDouble and shown as its raw value.
			if (radFrac.getType() == Variant.Type.DEFAULT) {
				d_radFracCB.setSelected(false);
				d_radFrac.setValue(0.35); //FDS default is 0.35
			}
			else {
				d_radFracCB.setSelected(true);
				d_radFrac.setValue(((UnitDouble)radFrac.val).getRawValue());
			}
			
			d_coYield.setValue(reac.getCOYield());
			d_sootYield.setValue(reac.getSootYield());
			d_hcnYield.setValue(reac.getHCNYield());
		}
		
		public void saveData(Reaction reac) {
			Reaction.EnergyRelease er;
			// The mode comes from the selected radio button. Both field values are passed in every
			// mode, so the unused value is still handed to the reaction.
			if (d_epumRB.isSelected()) {
				er = Reaction.EnergyRelease.EPUMO2;
			}
			else if (d_hocRB.isSelected()) {
				er = Reaction.EnergyRelease.HEAT_OF_COMBUSTION;
			}
			else {
				er = Reaction.EnergyRelease.COMPUTED;
			}
			
			reac.setEnergyRelease(
				er,
				d_epum.getValue(),
				d_hoc.getValue()
			);
			
			// A cleared check box saves null, whatever the field shows.
			if (d_radFracCB.isSelected()) {
				reac.setRadiativeFraction(SIUS.newud(d_radFrac.getValue(), 28));
			}
			else {
				reac.setRadiativeFraction(null);
			}
			
			reac.setCOYield(d_coYield.getValue());
			reac.setSootYield(d_sootYield.getValue());
			reac.setHCNYield(d_hcnYield.getValue());
			
			reac.setIdeal(d_ideal.isSelected());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Checks run in this order: the superclass field checks, then the yield sum, then the
			// energy-release warning. A bad yield sum fails even with warnings off, but the energy
			// check can block only when a dialog is shown, so preview never fails on it.
			if (!super.validateData(showWarn, allowModify)) {
				return false;
			}
			
			if (!validateYields()) {
				if (showWarn) {
					guiDialog.showInvalidEntryMessage(this, Intl.intl("Yield values must add up to one or less."));
				}
				if (allowModify) {
					// setSelectedComponent throws if the panel is not a tab; this call is reached
					// only through validation of this panel.
					d_tabs.setSelectedComponent(d_byproductsPanel);
				}
				return false;
			}
			
			if (!validateEnergyRelease() && showWarn) {
				int userChoice = JOptionPane.showConfirmDialog(
					this,
					Intl.intl("The selected fuel species is not a predefined species known to FDS. Using a custom species with the FDS Computed energy release will use a default EPUMO2 of 13100 kJ/kg.\nClick OK to continue, or Cancel to change."),
					Intl.intl("Energy Release Warning"),
					JOptionPane.OK_CANCEL_OPTION
				);
				
				// Only Cancel counts as a refusal. OK, or closing the dialog (CLOSED_OPTION),
				// continues and lets validation pass.
				if (allowModify && userChoice == JOptionPane.CANCEL_OPTION) {
					d_tabs.setSelectedComponent(d_byproductsPanel);
				}
				
				if (userChoice == JOptionPane.CANCEL_OPTION) {
					return false;
				}
			}
			
			return true;
		}
		
		private boolean validateYields() {
			// The bound is inclusive. For example, 0.5 + 0.5 + 0.0 = 1.0 passes, while 0.4 + 0.5 +
			// 0.2 = 1.1 fails.
			return d_coYield.getValue() + d_sootYield.getValue() + d_hcnYield.getValue() <= 1.0;
		}
		
		private boolean validateEnergyRelease() {
			ExSpec currentFuel = d_currentFuelLookup.get();
			// With no fuel selected there is nothing to check, so no warning is raised.
			if (currentFuel == null) {
				return true;
			}
			
			// Fails only when the computed mode is selected and the fuel is not predefined.
			return currentFuel.isPredefined() || !d_computedEnergyRB.isSelected();
		}
	}
	
	/**
	 * Lists every known species in a table, with a Reactant or Product type and a coefficient
	 * magnitude. Being static, it uses no state of the outer editor.
	 */
	private static class ComplexReacEditor extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		
		private final ExSpecList d_specList;
		
		private final guiComboBox<ExSpec> d_fuelCombo;
		private final guiTable d_chemTable;
		
		private final guiCheckBox d_heatOfCombustionCB;
		private final ValueField<UnitDouble> d_heatOfCombustionVF;
		
		/**
		 * The translated labels fill the type column, and saveData compares against them to
		 * restore the sign.
		 */
		private static final String OPT_REACTANT = Intl.intl("Reactant"), OPT_PRODUCT = Intl.intl("Product");
		
		public ComplexReacEditor(ExSpecList specList) {
			d_specList = specList;
			
			d_fuelCombo = new ExSpecComboBox(specList);
			
			d_heatOfCombustionCB = new guiCheckBox(Intl.intl("Heat of Combustion:"));
			d_heatOfCombustionVF = ValueFields.udFld(UnitSystem.getSource(48));
			
			d_chemTable = guiTableUtil.fixedColumnTable(new String[]{Intl.intl("Species"), Intl.intl("Type"), Intl.intl("NU")}, new Class<?>[]{ExSpec.class, String.class, Double.class}, 16);
			// Shows the species name, or blank for an empty cell.
			d_chemTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public void setValue(Object value) {
					this.setText((value == null) ? "" : ((ExSpec)value).getName());
				}
			});
			// Species cells are read-only; the type column offers only the two labels.
			d_chemTable.setColumnEditable(0, false);
			d_chemTable.setColumnOptions(1, new String[]{OPT_REACTANT, OPT_PRODUCT});
			d_chemTable.setPreferredScrollableViewportSize(new Dimension(150, 200));
			
			GridBagHelper gbh = new GridBagHelper(this, true);
			gbh.addRow(d_heatOfCombustionCB, d_heatOfCombustionVF, 1.0);
			gbh.addRow(Intl.intl("Fuel Species:"), d_fuelCombo, 1.0);
			gbh.addRow(Intl.intl("Stoichiometric Coefficients:"));
			gbh.addRow(new JScrollPane(d_chemTable), new double[]{1.0, 1.0}, new int[]{0, 0});
			gbh.finalizeRows();

			LinkStatus.link(d_heatOfCombustionCB, d_heatOfCombustionVF);
		}
		
		public void loadData(Reaction reac) {
			// Shared fallback: clears the check box and shows 0.0 in the current unit system's
			// heat of combustion unit.
			Runnable elseCase = () -> {
				Unit hocUnit = ((EltaBex)Application.getApp()).getUnitSystem().getHeatOfCombustion();
				d_heatOfCombustionCB.setSelected(false);
				d_heatOfCombustionVF.setValue(new UnitDouble(0.0, hocUnit));
			};
			// The check box is selected only when the energy type is heat of combustion and the
			// value is constant.
			if (reac.getEnergyType() == Reaction.EnergyRelease.HEAT_OF_COMBUSTION) {
				Variant hoc = reac.getHeatOfCombustion();
				if (hoc.getType().equals(Variant.Type.CONSTANT)) {
					d_heatOfCombustionCB.setSelected(true);
					d_heatOfCombustionVF.setValue((UnitDouble) hoc.val);
				}
				else {
					elseCase.run();
				}
			}
			else {
				elseCase.run();
			}
			
			d_fuelCombo.setSelectedItem(reac.getFuel());

			// Rows cover every species in the list, sorted by name, not only those in the
			// reaction, so a coefficient can be given to any species.
			List<ExSpec> sortedSpecs = d_specList.flatten().stream()
				.sorted(Comparator.comparing(NamedPyroObject::getName))
				.collect(Collectors.toList());
			
			d_chemTable.clearRows();
			
			Map<ExSpec, Double> reactionChem = reac.getComplexStoichiometry();
		    int row = 0;
			for (ExSpec spec : sortedSpecs) {
		    	d_chemTable.getModel().setValueAt(spec, row, 0);
		    	
		    	// A negative coefficient becomes Reactant with its magnitude, and zero or positive
		    	// becomes Product. Missing or null entries show Reactant 0.0. For example, -2.0
		    	// shows as Reactant 2.0, and 1.5 as Product 1.5.
		    	if (reactionChem.containsKey(spec)) {
		    		Double specLookup = reactionChem.get(spec);
		    		if (specLookup != null) {
			    		String sign = (specLookup < 0) ? OPT_REACTANT : OPT_PRODUCT;
			    		double abs = Math.abs(specLookup);
			    		
			    		d_chemTable.getModel().setValueAt(sign, row, 1);
			    		d_chemTable.getModel().setValueAt(abs, row, 2);
		    		}
		    		else {
		    			d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
			    		d_chemTable.getModel().setValueAt(0.0, row, 2);
		    		}
		    	}
		    	else {
		    		d_chemTable.getModel().setValueAt(OPT_REACTANT, row, 1);
		    		d_chemTable.getModel().setValueAt(0.0, row, 2);
		    	}
		    	
		    	++row;
		    }
			
			// The row limit is at least 1, even when the species list is empty.
			if (row > 0) {
				d_chemTable.setRowLimit(row);
			}
			else {
				d_chemTable.setRowLimit(1);
			}
			
			// Filling the table is not counted as a user edit.
			setModified(false);
		}
		
		public void saveData(Reaction reac) {
			// Checked saves heat of combustion with a null EPUMO2 value; otherwise the computed
			// mode is saved with both values null.
			if (d_heatOfCombustionCB.isSelected()) {
				reac.setEnergyRelease(Reaction.EnergyRelease.HEAT_OF_COMBUSTION, null, d_heatOfCombustionVF.getValue());
			}
			else {
				// The cast fixes the static type of the null argument, which decides the overload
				// Java selects.
				reac.setEnergyRelease(Reaction.EnergyRelease.COMPUTED, null, (UnitDouble)null);
			}
			
			reac.setFuel(d_fuelCombo.getSelectedItem());

			// The LinkedHashMap keeps the table's name order, and the new map replaces the
			// reaction's whole stoichiometry.
			Map<ExSpec, Double> newCompMap = new LinkedHashMap<>();
			int numRows = d_chemTable.getRowCount();
			if (numRows > 0) {
				double val;
				for (int row = 0; row < numRows; ++row) {
					Double tableVal = (Double)d_chemTable.getValueAt(row, 2);
					// Empty and zero coefficients are dropped, so those species leave the map;
					// -0.0 also equals 0.0 here.
					if (tableVal == null || tableVal == 0.0) {
						continue;
					}
					
					val = tableVal;
					String sign = (String)d_chemTable.getValueAt(row, 1);
					// A row with no type is skipped. A Reactant row is negated: Reactant 2.0 is
					// stored as -2.0, and Product 1.5 as 1.5.
					if (sign != null) {
						if (sign.equals(OPT_REACTANT)) {
							val *= -1;
						}
						newCompMap.put((ExSpec) d_chemTable.getValueAt(row, 0), val);
					}
				}
			}
			
			reac.setComplexStoichiometry(newCompMap);
		}
	}
}
