/*
 * Edits one or more sprinklers. SprinklerDataPanel holds combos for spray model and dry pipe, plus
 * a LinkModelPanel for the activator, and SprinklerEditor moves values between these widgets and
 * Sprinkler objects. load fills the widgets from every selected sprinkler; where they differ it
 * shows a blank combo or a mixed checkbox state. save writes back only the fields that have a
 * definite choice. The link model is saved as one shared model when getLinkModel returns one, such
 * as when a radio button is chosen and both checkboxes are definite. Otherwise it is saved per
 * sprinkler by saveCustomLinkModel, which keeps each sprinkler's own latch or initial state where
 * a checkbox is mixed.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.DryPipeComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public class SprinklerEditor extends ADevcEditor<Sprinkler>
{
	 /**
	  * One data panel serves create, load and save alike.
	  */
	 private final SprinklerDataPanel d_sprinklerDataPanel;
	
	public SprinklerEditor(PyroMod pyMod, IDevcEditor.Mode mode)
	{
		d_sprinklerDataPanel = new SprinklerDataPanel(pyMod,mode);
	}
	
	@Override
	public String getDesc()
	{
		return Intl.intl("Sprinkler");
	}
	
	@Override
	public String getDefName()
	{
		return Intl.intl("SPRK");
	}
	
	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor()
	{
		return new FreePointGeomEditor();
	}
	
	@Override
	public guiPanel getDataPanel()
	{
		return d_sprinklerDataPanel;
	}
	
	
	@Override
	public Set<String> getFDSPreviewTypes()
	{
		// Copies the base set before adding PROP and CTRL, so the base class's set is not changed.
		Set<String> types = new HashSet<>(super.getFDSPreviewTypes());
		types.add("PROP");
		types.add("CTRL");
		return types;
	}
	
	@Override
	public Collection<Sprinkler> create()
	{
		// Gives the sprinkler an empty name. With no spray model selected it falls back to the
		// default water spray, which may be null. With no definite link model it uses null.
		return Arrays.asList(new Sprinkler("",
				d_sprinklerDataPanel.getSprayModel().orElse(SprinklerDataPanel.getDefaultSprayModel(EltaBex.getApp().getMediator())),
				d_sprinklerDataPanel.getLinkModel().orElse(null),
				new FreePointLoc()));
	}
	
	@Override
	public void load(Collection<Sprinkler> sprinklers)
	{
		// Each setter gets one entry per sprinkler, so the panels can tell a shared value from
		// differing ones.
		d_sprinklerDataPanel.setSprayModel(sprinklers.stream().map(e -> e.getSprayModel()).toList());
		d_sprinklerDataPanel.setPipe(sprinklers.stream().map(s -> s.getDryPipe()).toList());
		d_sprinklerDataPanel.setLinkModel(sprinklers.stream().map(s -> s.getLinkModel()).toList());
	}

	@Override
	public void save(Collection<Sprinkler> sprk)
	{
		//Save Sprayer Model
		Optional<SprayModel> model = d_sprinklerDataPanel.getSprayModel();
		// With no spray model selected, every sprinkler keeps its current spray model.
		if (model.isPresent())
			for (Sprinkler s : sprk)
				s.setSprayModel(model.get());
		
		//Save DryPipe
		DryPipe dp = ((DryPipe)d_sprinklerDataPanel.d_dryPipeCombo.getSelectedItem());
		// A null item leaves the pipes as they are. The NONE_ENTRY sentinel clears the pipe on
		// every sprinkler, and any other pipe is set on all of them.
		if (dp!=null) {//unchanged
			if (dp == DryPipeComboBox.NONE_ENTRY) //None
				for (Sprinkler s : sprk)
					s.setDryPipe(null);
			else
				for (Sprinkler s : sprk)
					s.setDryPipe(dp);
		}

		Optional<Sprinkler.LinkModel> newLinkModel = d_sprinklerDataPanel.getLinkModel();
		
		// A definite model is set on every sprinkler, with the unit from the unit system for its
		// output quantity's unit type. An empty model, such as one from a mixed checkbox, goes to
		// the per-sprinkler save instead.
		if (newLinkModel.isPresent()) {
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			for (Sprinkler s : sprk) {
				s.setLinkModel(newLinkModel.get(),
					us.getUnit(newLinkModel.get().getOutputQuantity().get().unitType));
			}
		} else
			d_sprinklerDataPanel.d_linkModPnl.saveCustomLinkModel(sprk);
	}
	
	/**
	 * Two radio buttons share one group. One chooses a temperature link combo with an Edit button;
	 * the other chooses a quantity combo with a setpoint field. LinkStatus.link ties each pair of
	 * companion widgets to its button. Two checkboxes hold latch and initial state.
	 */
	public static class LinkModelPanel extends guiPanel
	{
		private static final long serialVersionUID = 1109286038572904723L;
		private final guiRadioButton d_tradRB;
		private final guiComboBox<SprinklerLinkModel> d_linkCombo;
		private final guiRadioButton d_quantRB;
		private final guiComboBox<IQuantity> d_msrCombo;
		private final ButtonGroup d_bg;
		private final ValueField<UnitDouble> d_setpointFld;
		private final guiMultiStateCheckBox d_triggerOnceCB=new guiMultiStateCheckBox(Intl.intl("Trigger Only Once"));//d_latch
		private final guiMultiStateCheckBox d_initOnCB=new guiMultiStateCheckBox(Intl.intl("Initially Activated"));//d_initState
	
		public LinkModelPanel(PyroMod pyMod, IDevcEditor.Mode mode)
		{
			super(new GridBagLayout());

			// In edit mode the checkboxes allow a third, mixed state, because several sprinklers
			// may be loaded. load drops this to two states when exactly one model is given.
			this.setLinkModelCheckboxState(mode == IDevcEditor.Mode.EDIT);
			d_tradRB = new guiRadioButton(Intl.intl("Temperature Link:"));
			
			d_linkCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
			
			JButton editLinkBtn = new JButton(Intl.intl("Edit..."));
			editLinkBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Actions.editSprinklerLinkModels(d_linkCombo.getSelectedItem());
				}
			});
			
			LinkStatus.link(d_tradRB, new Component[]{d_linkCombo,editLinkBtn});
			
			d_quantRB = new guiRadioButton(Intl.intl("Quantity:"));
			
			@SuppressWarnings("unchecked")
			Predicate<Quantity> filter = Sprinkler.QuantityModel.getQuantityFilter();
			d_msrCombo = new QuantityComboBox(filter);
			
			d_setpointFld = ValueFields.udFld(UnitSystem.getSource(28));
			// Each newly selected quantity switches the setpoint field to that quantity's unit
			// type, so the setpoint is entered in matching units.
			d_msrCombo.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED)
					{
						IQuantity m = d_msrCombo.getSelectedItem();
						IUnitSrc u = UnitSystem.getSource(m.get().unitType);
						ValueFields.setUnitSource(d_setpointFld, u);
					}
				}
			});
			
			LinkStatus.link(d_quantRB, new Component[]{d_msrCombo, d_setpointFld});
			
			d_bg = new ButtonGroup();
			d_bg.add(d_tradRB);
			d_bg.add(d_quantRB);
			
			GridBagHelper gb = new GridBagHelper(this);
			
			gb.addRow(d_tradRB, d_linkCombo, 1.0, editLinkBtn, 0);
			gb.addRow(d_quantRB, d_msrCombo, 1.0, d_setpointFld, 0);
			gb.addRow(d_triggerOnceCB, 0);
			gb.addRow(d_initOnCB, 0);
			gb.finalizeRows();
			
			// Defaults for a new sprinkler are a temperature link, the temperature quantity at a
			// 74 °C setpoint, and trigger once on. The initial state stays unchecked.
			d_tradRB.setSelected(true);
			d_msrCombo.setSelectedItem(Quantity.TEMPERATURE.create());
			d_setpointFld.setValue(new UnitDouble(74.0,SI.CELSIUS));
			d_triggerOnceCB.setSelected(true);//set defaults
		}
		
		// mode 1 allows a third, mixed state; mode 0 is a plain two-state box
		private void setLinkModelCheckboxState(boolean isThreeState) {
			if(isThreeState){
			d_triggerOnceCB.setMode(1);
			d_initOnCB.setMode(1);
			}else {
				d_triggerOnceCB.setMode(0);
				d_initOnCB.setMode(0);
			}
		}

		public void load(Collection<Sprinkler.LinkModel> models){
			// Needs at least one model; the first one is the reference the others are compared to.
			Sprinkler.LinkModel model = models.iterator().next();
			if(DeviceEditorUtil.testIfAllElementsAreEqual(models, model)) {
				if(models.size() == 1)
					setLinkModelCheckboxState(false);
				// Any model that is not a TraditionalModel is cast to QuantityModel.
				if(model instanceof Sprinkler.TraditionalModel) {
						d_tradRB.setSelected(true);
						d_linkCombo.setSelectedItem(((Sprinkler.TraditionalModel)model).d_link);
				}
				else {
					Sprinkler.QuantityModel qmodel = (Sprinkler.QuantityModel)model;
					d_quantRB.setSelected(true);
					d_msrCombo.setSelectedItem(qmodel.d_quantity);
					d_setpointFld.setValue(qmodel.d_setPoint);
				}
			}else {
				// When the models differ, it blanks both combos and the setpoint and clears both
				// radio buttons. getLinkModel then returns empty, so save takes the custom path.
				d_linkCombo.setSelectedIndex(-1);
				d_msrCombo.setSelectedIndex(-1);
				d_setpointFld.setValue(null);
				d_bg.clearSelection();
			}
			
			// state 2 marks a mixed value across the selected sprinklers
			if(DeviceEditorUtil.testIfAllElementsAreEqual(models.stream().map(s -> s.d_latch), model.d_latch)) {
				d_triggerOnceCB.setSelected(model.d_latch);
			}else {
				d_triggerOnceCB.setState(2);
			}
			
			if(DeviceEditorUtil.testIfAllElementsAreEqual(models.stream().map(s -> s.d_initState), model.d_initState)) {
				d_initOnCB.setSelected(model.d_initState);
			}else {
				d_initOnCB.setState(2);
			}
		}
		
		/**
		 * Returns empty when either checkbox is mixed (state 2) or no radio button is chosen.
		 * Latch is off only in state 0, while initial state is on only in state 1. For example, a
		 * latch state of 1 and an init state of 0 with the temperature link chosen gives
		 * TraditionalModel(link, false, true).
		 */
		public Optional<Sprinkler.LinkModel> getLinkModel()
		{
			int latchState =  d_triggerOnceCB.getState();
			int initState = d_initOnCB.getState();
			if (latchState==2 || initState==2)
				return Optional.empty();
			boolean latch = true;
			boolean initOn = false;
			if (latchState==0)
				latch = false;
			if (initState==1)
				initOn = true;
			
			if(d_tradRB.isSelected()) {
				return Optional.of(new Sprinkler.TraditionalModel(
						d_linkCombo.getSelectedItem(),initOn,latch));
			}
			else if(d_quantRB.isSelected()){
				return Optional.of(new Sprinkler.QuantityModel(
						d_msrCombo.getSelectedItem(),
						d_setpointFld.getValue(),initOn,latch));
			}else
				return Optional.empty();
		}
		
		/**
		 * Builds a model for each sprinkler. A mixed latch or initial state, held here as null, is
		 * taken from that sprinkler's current link model. Only the combo of the selected radio
		 * button counts, as the other keeps a stale or default choice.
		 */
		protected void saveCustomLinkModel(Collection<Sprinkler> sprk) {//for custom case
			int latchState =  d_triggerOnceCB.getState();
			int initOnState = d_initOnCB.getState();
			Boolean latch = false;
			Boolean initOn = true;
			// A null latch or initOn marks a mixed checkbox; any other value is the definite
			// choice.
			if (latchState==2)
				latch = null;
			else
				latch = (latchState==1);
			
			if (initOnState==2)
				initOn = null;
			else
				initOn = (initOnState==1);
			
			// Each combo value is kept only if its radio button is chosen. With neither chosen,
			// both are empty and no sprinkler is changed.
			Optional<IQuantity> quantOpt = DeviceEditorUtil.getSelectedItemOrEmpty(d_msrCombo).filter(q -> d_quantRB.isSelected());
			Optional<SprinklerLinkModel> tradOpt = DeviceEditorUtil.getSelectedItemOrEmpty(d_linkCombo).filter(l -> d_tradRB.isSelected());
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			// Starts from the definite values. Where a checkbox is mixed, these are overwritten
			// for each sprinkler from its current link model.
			Boolean oldLatch = latch;
			Boolean oldInitOn = initOn;
			Sprinkler.LinkModel mod = null;
			for(Sprinkler s: sprk) {
				if (latch == null)
					oldLatch = s.getLinkModel().d_latch;
				if (initOn == null)
					oldInitOn = s.getLinkModel().d_initState;
				// The setpoint field is read for each sprinkler, so all sprinklers get the same
				// quantity and setpoint.
				if(quantOpt.isPresent()) {
					mod = new Sprinkler.QuantityModel(quantOpt.get(),
							d_setpointFld.getValue(),
							oldInitOn,oldLatch);
				}else if(tradOpt.isPresent()) {
					mod = new Sprinkler.TraditionalModel(tradOpt.get(),
							oldInitOn,oldLatch);
				}
				if(mod != null)
					s.setLinkModel(mod, us.getUnit(mod.getOutputQuantity().get().unitType));
			}
		}
	}
	
	public static class SprinklerDataPanel extends guiPanel
	{
		private static final long serialVersionUID = -555686495219689805L;
		protected final LinkModelPanel d_linkModPnl;
		private final SprayModelComboBox d_sprayCombo;
		private final DryPipeComboBox d_dryPipeCombo;
		
		/**
		 * Lays out three columns of label, control and button for spray model and dry pipe. The
		 * Activator title and the link panel span all three columns.
		 */
		public SprinklerDataPanel(PyroMod pyMod, IDevcEditor.Mode mode)
		{
			setLayout(new GridBagLayout());
			
			//sprayer model section
			int row = 0;
			guiLabel sprayLab = new guiLabel(Intl.intl("Spray Model") + ":");
			d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());
			
			JButton d_editSpray = new JButton(Intl.intl("Edit") + "...");
			d_editSpray.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					Actions.editSprayModel(d_sprayCombo.getSelectedItem());
				}
			});
			// Picks the initial spray model as soon as the spray combo exists, before the rest of
			// the panel is built.
			selectDefault(pyMod);
			
			//dry pipe
			guiLabel pipeLbl = new guiLabel(Intl.intl("Dry Pipe:"));
			d_dryPipeCombo = new DryPipeComboBox(pyMod.getDevices());
			
			JButton newPipeBtn = new JButton(Intl.intl("New..."));
			newPipeBtn.addActionListener(Actions.NEW_DRY_PIPE_ACTION);
			
			//link Model
			TitleSeparator linkTitle = new TitleSeparator(Intl.intl("Activator"));
			d_linkModPnl = new LinkModelPanel(pyMod, mode);
			

			/////////////////////////////////////laying out the panels//////////////////////////////////////////////////////////////
			//sprayer model
			row++;
			GridBagUtil.add(this, sprayLab, 
					0, row, 1, 1,
					0,0,
					6,
					12,
					0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, d_sprayCombo,
					1, row, 1, 1,
					0,0,
					6,
					12,
					0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, d_editSpray,
					2, row, 1, 1,
					0,0,
					6,
					12,
					0, 0.0, 0.0, 17);
			
			//pipe
			row++;
			GridBagUtil.add(this, pipeLbl, 
					0, row, 1, 1,
					0,0,
					6,
					12,
					0, 0.0, 0.0, 17);
			
			GridBagUtil.add(this, d_dryPipeCombo,
					1, row, 1, 1,
					0,0,
					6,
					12,
					0, 0.0, 0.0, 17);
			
			//newPipeBtn
			GridBagUtil.add(this, newPipeBtn,
					2, row, 1, 1,
					0,0,
					6,
					12,
					0, 0.0, 0.0, 17);
			
			//link Model panels
			row++;
			GridBagUtil.add(this, linkTitle, 
					0, row, 3, 1,
					0,0,
					6,
					0,
					2, 1.0, 0.0, 17);
			
			row++;
			GridBagUtil.add(this, d_linkModPnl, 
					0, row, 3, 1,
					0,12,
					6,
					12,
					0, 0.0, 0.0, 17);
		}
		
		private void selectDefault(PyroMod pyMod)
		{
			// Prefers the manager's default water spray for the particle list. If there is none,
			// it selects the first combo entry of liquid particle type.
			SprayModel defSpray = pyMod.getSprayModels().getDefaultWaterSpray(pyMod.getPartList());
			if(defSpray != null)
				d_sprayCombo.setSelectedItem(defSpray);
			else
				d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
		}
		
		protected static SprayModel getDefaultSprayModel(PyroMod pyMod) {
			return pyMod.getSprayModels().getDefaultWaterSpray(pyMod.getPartList());
		}
		
		public Optional<SprayModel> getSprayModel() {
			// An index of -1 means nothing is selected, for example after loading sprinklers with
			// different spray models.
			if(d_sprayCombo.getSelectedIndex() != -1) {
				return Optional.of((SprayModel)d_sprayCombo.getSelectedItem());
			}
			return Optional.empty();
			
		}
		
		public void setSprayModel(Collection<SprayModel> sprayModels) {
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_sprayCombo, sprayModels);
		}
		
		public void setPipe(Collection<DryPipe> pipes) {
			d_dryPipeCombo.setSelectedforMultipleDevices(pipes);
		}
		
		public Optional<Sprinkler.LinkModel> getLinkModel(){
			return d_linkModPnl.getLinkModel();
		}
		
		public void setLinkModel(Collection<Sprinkler.LinkModel> spkLinks) {
			d_linkModPnl.load(spkLinks);
		}
	}
}
