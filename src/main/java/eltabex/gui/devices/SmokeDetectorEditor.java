/*
 * Edits the smoke-link model of smoke detectors through a panel with a model combo box and an Edit
 * button. load passes every detector's model to a shared helper, which sets the combo for one or
 * many devices. save assigns the combo's model to every detector only when one is selected, so an
 * empty selection leaves each detector's own model in place. create builds one unnamed detector
 * and falls back to the application's default smoke-link model when nothing is selected.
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
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SmokeLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

public class SmokeDetectorEditor extends ADevcEditor<SmokeDetector> {


	private final SmokeDetectorDataPanel d_dataPanel;

	
	
	public SmokeDetectorEditor(PyroMod pyMod) {
		d_dataPanel = new SmokeDetectorDataPanel(pyMod);	
	}
	
	@Override
	public String getDesc() {
		return Intl.intl("Smoke Detector");
	}

	@Override
	public String getDefName() {
		return Intl.intl("SD");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {		
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public Collection<SmokeDetector> create() {
		// The fallback default is read from the application mediator, not from the PyroMod given
		// to the constructor.
		SmokeLinkModel mod = d_dataPanel.getSmokeLinkModel().orElse(EltaBex.getApp().getMediator().getSmokeLinkModels().getDefaultModel());
		return  Arrays.asList(new SmokeDetector("", mod));
	}


	@Override
	public void load(Collection<SmokeDetector> sd) {
		// The list keeps one model per detector, duplicates included, and the helper decides
		// whether to show a common model.
		d_dataPanel.setSmokeLinkModel(sd.stream().map(e -> e.getModel()).toList());
	}

	@Override
	public void save(Collection<SmokeDetector> sd) {		
		Optional<SmokeLinkModel> opt = d_dataPanel.getSmokeLinkModel();
		// An empty Optional leaves every detector unchanged.
		if(opt.isPresent()) {
			for(SmokeDetector s : sd) {
				s.setModel(opt.get());
			}
		}

	}
	
	public static class SmokeDetectorDataPanel extends guiPanel {

		private static final long serialVersionUID = 1165057042647528613L;

		private final guiComboBox<SmokeLinkModel> d_modelCombo;
		public SmokeDetectorDataPanel(PyroMod pyMod){
			setLayout(new GridBagLayout());
			d_modelCombo = new SmokeLinkModelComboBox(pyMod.getSmokeLinkModels());
			// Pinning the minimum size to the preferred size keeps GridBagLayout from shrinking
			// the combo when space is tight.
			d_modelCombo.setMinimumSize(d_modelCombo.getPreferredSize());
			// The panel starts on the default model by sending a one-element list through the same
			// multi-device helper that load uses.
			setSmokeLinkModel(Arrays.asList(pyMod.getSmokeLinkModels().getDefaultModel()));
			JButton d_editSmokeLink = new JButton(Intl.intl("Edit") + "...");
			d_editSmokeLink.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The model editor opens on the current selection, or on null when there is
					// none. The combo selection is not touched afterwards.
					Optional<SmokeLinkModel> model = DeviceEditorUtil.getSelectedItemOrEmpty(d_modelCombo);
					eltabex.gui.actions.Actions.editSmokeLinkModels(model.orElse(null));
				}
			});
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Model:"), d_modelCombo , d_editSmokeLink, 0);
			gb.finalizeRows();
		}
		
		public Optional<SmokeLinkModel> getSmokeLinkModel(){
			return DeviceEditorUtil.getSelectedItemOrEmpty(d_modelCombo);
		}
		
		public void setSmokeLinkModel(Collection<SmokeLinkModel> slm) {
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_modelCombo, slm);
		}
	}
}
