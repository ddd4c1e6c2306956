/*
 * Edits the heat link model of one or more HeatDetector devices through a combo box held in a
 * nested data panel. load selects the model that all detectors share, or clears the selection when
 * they differ. save applies the selected model only when one is chosen. create builds a detector
 * at a FreePointLoc with the selected model, or with null when none is chosen. Geometry is edited
 * by a FreePointGeomEditor.
 */
package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

public class HeatDetectorEditor extends ADevcEditor<HeatDetector>{
		
	private final HeatDetectorDataPanel d_dataPanel;
		
	public HeatDetectorEditor(PyroMod pyMod){		
		// One data panel is kept for the editor's life, so getDataPanel, load and save all use the
		// same combo the user sees.
		d_dataPanel = new HeatDetectorDataPanel(pyMod);
	}
	
	@Override
	public String getDesc() { return Intl.intl("Heat Detector"); }

	@Override
	public String getDefName() { return Intl.intl("HD"); }

	@Override
	public void load(Collection<HeatDetector> heatDetector) {
		// The first detector's model is the reference. An empty collection makes iterator().next()
		// throw NoSuchElementException.
		var first = heatDetector.iterator().next().getModel();
		// Two detectors sharing model A select A; models A and B leave no selection.
		if(DeviceEditorUtil.testIfAllElementsAreEqual(heatDetector.stream().map(h -> h.getModel()).toList(), first)){
			d_dataPanel.setHeatLinkModel(first);
		} else {
			d_dataPanel.setHeatLinkModel(null);
		}
	}

	@Override
	public Collection<HeatDetector> create() {	
		// With no model selected, the new detector gets a null model.
		return Arrays.asList(new HeatDetector("",
					d_dataPanel.getHeatLinkModel().orElse(null), new FreePointLoc()));		
	}

	@Override
	public void save(Collection<HeatDetector> hd) {
		var mod = d_dataPanel.getHeatLinkModel();
		// An empty selection leaves every detector's model unchanged, so a mixed selection is not
		// overwritten.
		if(mod.isPresent()){
			for(HeatDetector h : hd){
				h.setModel(mod.get());
			}
		} 		
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		// Each call returns a new editor instance.
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() { return d_dataPanel; }
	
	
	public static class HeatDetectorDataPanel extends guiPanel{
		private static final long serialVersionUID = -5913785177024606267L;
		
		private final guiComboBox<HeatLinkModel> d_linkCombo;
		
		
		public HeatDetectorDataPanel(PyroMod pyMod){
			setLayout(new GridBagLayout());
			
			// The list comes from the model's heat link models. The minimum size is pinned to the
			// preferred size so the layout cannot shrink the combo.
			d_linkCombo = new HeatLinkModelComboBox(pyMod.getHeatLinkModels(), "");
			d_linkCombo.setMinimumSize(d_linkCombo.getPreferredSize());
			
			JButton d_editHeatLink = new JButton(Intl.intl("Edit") + "...");
			d_editHeatLink.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent evt){
					Actions.editHeatLinkModels(d_linkCombo.getSelectedItem());
					// After the edit call, a combo left with no selection but with entries selects
					// its first entry.
					if( d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0){
						d_linkCombo.setSelectedIndex(0);
					}
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Link:"), d_linkCombo, d_editHeatLink,0);
			gb.finalizeRows();
		}
		
		public Optional<HeatLinkModel> getHeatLinkModel(){
			// Empty when nothing is selected.
			return DeviceEditorUtil.getSelectedItemOrEmpty(d_linkCombo);			
		}
		
		public void setHeatLinkModel(HeatLinkModel hlm){
			// load passes null here for a mixed selection.
			d_linkCombo.setSelectedItem(hlm);
		
		}
		
	}
	
}
