/*
 * A simulation-control device performs one of two actions, and this editor picks between them:
 * kill the simulation or create a restart file. A combo box of Type values, drawn with each
 * value's localized name, chooses the kind for create, which builds one unnamed device. load
 * selects the kind shared by all given devices, or nothing for a mix, and then disables the combo.
 * save writes nothing, so the kind of an existing device cannot be changed here.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;

public class SimControlEditor extends eltabex.gui.devices.ADevcEditor<eltabex.domain.devices.simctrl.ASimCtrlDevice> {

	private final guiComboBox<Type> d_typeCB;

	private static enum Type {
		KILL (Intl.intl("Kill Simulation")),
		RESTART (Intl.intl("Create Restart File"));
		public final String name;
		private Type(String name) {
			this.name = name;
		}
	}

	public SimControlEditor() {
		d_typeCB = new guiComboBox<Type>(Type.values());
		d_typeCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 5362227047987164669L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The super call supplies the selection colours and border. Only the text is
				// replaced, and a null value keeps what super set.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value != null) {
					String name = ((Type)value).name;
					setText(name);
				}
				return this;
			}
		});	
	}


	@Override
	public String getDesc() {
		return Intl.intl("Simulation Control");
	}

	@Override
	public String getDefName() {
		return Intl.intl("SIMCTRL");
	}

	@Override
	public Set<String> getFDSPreviewTypes() {
		return Sets.fromArrayHS(new String[]{"CTRL"});
	}

	@Override
	public guiPanel getDataPanel() {
		// Each call builds a new panel around the same combo, so its selection and enabled state
		// carry over from one panel to the next.
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(Intl.intl("Action to perform:"), d_typeCB, 0);

		gb.finalizeRows();
		return pnl;
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		// These devices have no placement, so no geometry editor is returned.
		return null;
	}

	@Override
	public Collection<ASimCtrlDevice> create() {
		// Any selection other than KILL, including none, creates a restart-file device.
		if(d_typeCB.getSelectedItem() == Type.KILL) {
			return Arrays.asList(new KillDevice(""));
		}else {
			return Arrays.asList(new RestartFileDevc(""));
			}

	}

	@Override
	public void load(Collection<ASimCtrlDevice> devc) {
		// allMatch is true for an empty collection, so an empty list selects KILL.
		if(devc.stream().allMatch(e -> e instanceof KillDevice)) {
			d_typeCB.setSelectedItem(Type.KILL);
		} else 	if(devc.stream().allMatch(e -> e instanceof RestartFileDevc)) {
			d_typeCB.setSelectedItem(Type.RESTART);
		}	else {	
			d_typeCB.setSelectedItem(null);
			}
		
		d_typeCB.setEnabled(false);

	}

	@Override
	public void save(Collection<ASimCtrlDevice> devc) {			
	}

}
