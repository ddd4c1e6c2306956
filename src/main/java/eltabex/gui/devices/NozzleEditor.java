/*
 * Edits the spray model of one or more nozzles through a single data panel that holds a
 * spray-model combo box and an Edit button. The panel is built once in the constructor and
 * returned by every getDataPanel call, so load, save and create all read the selection the user
 * left in it. load shows the shared model when all nozzles agree and clears the selection
 * otherwise. save writes the panel's model back to the nozzles, and create builds one unnamed
 * nozzle from it.
 */
package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

public class NozzleEditor extends eltabex.gui.devices.ADevcEditor<eltabex.domain.devices.sprayers.Nozzle> {

	private final NozzleDataPanel d_dataPanel;

	public NozzleEditor(PyroMod pyMod, IDevcEditor.Mode mode) {
		d_dataPanel = new NozzleDataPanel(pyMod, mode);

	}

	@Override
	public String getDesc() {
		return Intl.intl("Nozzle");
	}

	@Override
	public String getDefName() {
		return Intl.intl("NOZZLE");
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
	public Collection<Nozzle> create() {
		// getSprayModel falls back to the combo's first item when nothing is selected, so a new
		// nozzle gets that model rather than null whenever the combo has items.
		return Arrays.asList(new Nozzle("", d_dataPanel.getSprayModel()));
	}

	@Override
	public void load(Collection<Nozzle> nozzle) {
		Collection<SprayModel> sm = nozzle.stream().map(n -> n.getSprayModel()).toList();
			if (DeviceEditorUtil.testIfAllElementsAreEqual(sm) ) {
				// When all models match, the first one is shown. If the collection is empty,
				// findFirst yields nothing and the selection is cleared.
				d_dataPanel.setSprayModel(sm.stream().findFirst().orElse(null));
			} else {
				d_dataPanel.setSprayModel(null);
			}
	}

	@Override
	public void save(Collection<Nozzle> nozzle) {
		// The loop is skipped when the panel gives null or every nozzle already has that model.
		// Because getSprayModel falls back to item 0, a mixed selection cleared by load still
		// yields a model here.
		if (d_dataPanel.getSprayModel() == null || nozzle.stream().allMatch(e -> d_dataPanel.getSprayModel().equals(e.getSprayModel()))) {
			return;
		}
		for (Nozzle n : nozzle) {
			n.setSprayModel(d_dataPanel.getSprayModel());
		}
	}
	
	public class NozzleDataPanel extends guiPanel {

		private static final long serialVersionUID = -4506442033051845947L;

		private final SprayModelComboBox d_sprayCombo;

		public NozzleDataPanel(PyroMod pyMod, IDevcEditor.Mode mode) {
			setLayout(new GridBagLayout());
			String nullName = "";
			if(mode == IDevcEditor.Mode.CREATE) {
				nullName = null;
			}
			d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels(), nullName);
			// Pinning the minimum size to the preferred size keeps GridBagLayout from shrinking
			// the combo when space is tight.
			d_sprayCombo.setMinimumSize(d_sprayCombo.getPreferredSize());

			JButton d_editSpray = new JButton(Intl.intl("Edit") + "...");
			d_editSpray.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Actions.editSprayModel(d_sprayCombo.getSelectedItem());
					// After the edit dialog returns, an empty selection is refilled with the first
					// liquid model whenever the combo has items.
					if(d_sprayCombo.getSelectedItem() == null && d_sprayCombo.getItemCount() > 0) {
						d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
					}
				}
			});
			
			d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Spray Type:"), d_sprayCombo, d_editSpray);
			gb.finalizeRows();
		}

		public SprayModel getSprayModel() {
			// If getSelectedItemOrEmpty gives nothing, the first combo item is used instead.
			SprayModel mod = DeviceEditorUtil.getSelectedItemOrEmpty(d_sprayCombo).orElse(null);
			if(mod == null ) {
				mod = d_sprayCombo.getItemAt(0);
			}
			return mod;
		}

		public void setSprayModel(SprayModel mod) {
			d_sprayCombo.setSelectedItem(mod);

		}

		public void setSprayModeltoDefault() {
			d_sprayCombo.setSelectedItem(0);
		}

	

	}
	


}
