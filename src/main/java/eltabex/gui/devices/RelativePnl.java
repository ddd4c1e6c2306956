/*
 * A panel wraps a multi-state "Relative Output" checkbox that shows and edits the relative flag of
 * several devices at once. load sets the box to the shared flag, or to state 2 when the devices
 * differ. save maps state 2 to an empty Optional and any other state to a boolean.
 */
package eltabex.gui.devices;

import java.util.Collection;
import java.util.Optional;

import eltabex.Intl;
import eltabex.domain.devices.IRelative;
import eltabex.gui.IGridBagAdder;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;

public class RelativePnl extends guiPanel implements IGridBagAdder{

	private static final long serialVersionUID = 1L;

	private final guiMultiStateCheckBox d_isRelativeCB;

	public RelativePnl() {
		d_isRelativeCB = new guiMultiStateCheckBox(Intl.intl("Relative Output"));
		d_isRelativeCB.setToolTipText(Intl.intl("Output value for the device is computed relative to the initial value."));
		addToSelf();
	}

	private void addToSelf() {
		GridBagHelper gb = new GridBagHelper(this);
		// This calls the add(GridBagHelper) method below on a helper bound to this panel, which
		// places the checkbox as one row.
		this.add(gb);
		gb.finalizeRows();
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.addRow(d_isRelativeCB, 0, 1.0);		
	}

	// State 2 means the selected devices disagree; 1 means selected.
	public Optional<Boolean> save() {
		return d_isRelativeCB.getState() == 2 ? Optional.empty() 
				: Optional.of(d_isRelativeCB.getState() == 1 ? true : false) ;
	}

	public void load(Collection<IRelative> relativeDevcs) {

		if(DeviceEditorUtil.testIfALlElementValsEqual(relativeDevcs, (r) -> r.isRelative())) {
			 // next() is called on the iterator, so the collection must hold at least one device
			 // whenever the equality test passes.
			 d_isRelativeCB.setSelected(relativeDevcs.iterator().next().isRelative());
		} else {
			d_isRelativeCB.setState(2);
		}
	}


}
