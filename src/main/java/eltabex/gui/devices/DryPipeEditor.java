/*
 * Edits the depressurize delay of one or more DryPipe devices through one field in seconds, with
 * custom and preview options turned off and no geometry editor offered. load shows the shared
 * delay, or a blank field when the selection disagrees. save writes the field only when it holds a
 * value, so a left-blank field keeps each pipe's own delay.
 */
package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class DryPipeEditor extends ADevcEditor<DryPipe>{

	private final ValueField<UnitDouble> d_delayFld =
			ValueFields.udFld(DoubleVR.above(0.0,false),SI.SECOND,UnitSystem.getSource(2));
	
	
	public DryPipeEditor(){
		// Null must be allowed so load can blank the field for a mixed selection.
		d_delayFld.setNullAllowed(true);
		// The field starts at a new DryPipe's delay, so a device made through create shows the
		// default.
		DryPipe defaultPipe = new DryPipe("");
		d_delayFld.setValue( defaultPipe.getDelay());		
	}

	@Override
	public String getDesc() { return Intl.intl("Dry Pipe"); }

	@Override
	public String getDefName() { return Intl.intl("DRYPIPE"); }


	@Override
	public boolean getCustomEnabled() { return false; }

	@Override
	public boolean getPreviewEnabled(){ return false; }
	

	@Override
	public Collection<DryPipe> create() {		
		return Arrays.asList(new DryPipe(""));		
	}

	@Override
	public void load(Collection<DryPipe> pipe) {
		
		DryPipe first = pipe.iterator().next();		
		// Pipe delays 5 and 5 show 5; delays 5 and 10 blank the field.
		if(DeviceEditorUtil.testIfAllElementsAreEqual(
				pipe.stream().map(e -> e.getDelay()), 
				first.getDelay())){
			
			d_delayFld.setValue(first.getDelay());
		} else {
			d_delayFld.setValue(null);
		}
	}

	@Override
	public void save(Collection<DryPipe> pipe) {
		// An empty field means no change, so differing delays survive a save of a mixed selection.
		if(d_delayFld.isEmpty() == false){
			for(var p : pipe){ p.setDelay(d_delayFld.getValue()); }
		}
	}

	
	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() { return null; }

	@Override
	public guiPanel getDataPanel() {
		// A new panel is built on each call around the same field, so every copy shares the edited
		// value.
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(Intl.intl("Depressurize delay:"), d_delayFld, 0);		
		gb.finalizeRows();
		return pnl;		
	}
}
