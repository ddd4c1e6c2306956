package eltabex.gui.devices;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.JSeparator;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IRelative;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tags.ITaggable;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.actions.Undo;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.guiListBuilder;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiPanel;

/**A guiPanel for editing device of a given types.
 * 
 *
 * @param <T> the type of devices which this DevicePnl edits
 * @see IDevice
 */
public class DevicePnl<T extends IDevice> extends guiPanel{

	private static final long serialVersionUID = 1967996334902404556L;

	/** option for displaying the name panel */
	public static final int OPT_NAME = 0x1;
	
	/** option for displaying the geom panel */
	public static final int OPT_GEOM = 0x2;
	
	/** option for displaying the tags panel */
	public static final int OPT_TAGS = 0x4;
	
	
	/** option for displaying all panels */
	public static final int OPT_ALL =
			OPT_NAME | OPT_GEOM | OPT_TAGS;
	
	
	private final Class<T> d_type;
	private final IDevcEditor<T> d_editor;	
	
	private final NamePnl d_namePnl;
	private final TagsPnl d_tagPnl;
	private final IGeomEditor<? extends IGeom> d_geomEditor;
	private final AlarmInfoPanel d_alarmPanel;
	private final TripFlagsPanel d_tripFlagsPanel;
	private final ControlSelPnl d_eventPanel;	
	private final RelativePnl d_relativeMsrPanel;
	
	private Collection<T> d_loadedObj;	
	private List<Validateable> d_toValidate = new ArrayList<>();
			
	
	/**
	 * Builds only the sub-panels enabled by the option bits, plus those implied by the interfaces
	 * T implements; every field left unused stays null.
	 */
	public DevicePnl(PyroMod pyMod, Class<T> type,
			IDevcEditor<T> editor, int options){		
		
		d_editor = editor;
		d_type = type;
		
		d_geomEditor = test(options, OPT_GEOM) ? d_editor.createGeomEditor() : null;
		d_namePnl = test(options, OPT_NAME) ? new NamePnl(pyMod, editor.getDefName()) : null;
		d_tagPnl = test(options, OPT_TAGS) ? new TagsPnl() : null;	
		d_alarmPanel = IMeasurer.class.isAssignableFrom(type) ? editor.createAlarmPanel() : null;
		d_tripFlagsPanel = IDetector.class.isAssignableFrom(type) ? editor.createTripPanel() : null;
		
		d_eventPanel = ISignalSink.class.isAssignableFrom(type) ? 
				editor.createCtrlInputPanel(pyMod, d_namePnl) : null;
		d_relativeMsrPanel = IRelative.class.isAssignableFrom(type) ? editor.createRelativePnl() : null;

		// Order of adds fixes the row order; null panels are expected here, and each addSeparator
		// marks where a JSeparator row is drawn by the loop below.
		var panels = new guiListBuilder<>();
		panels.add(d_namePnl);
		panels.add(d_tagPnl);		
		panels.add(d_eventPanel);		
		panels.add(editor.getDataPanel());
		panels.add(d_relativeMsrPanel);		
		panels.addSeparator();
		panels.add(d_alarmPanel);
		panels.addSeparator();
		panels.add(d_tripFlagsPanel);
		panels.addSeparator();
		panels.add(d_geomEditor);
		
		
		GridBagHelper gb = new GridBagHelper(this);
		for(var panel : panels.finalizeList()){
			
			// Panels that lay themselves out into the grid are also the only ones collected for
			// validateData; plain Components get one filled row each.
			if(panel instanceof IGridBagAdder){
				((IGridBagAdder) panel).add(gb);
				if(panel instanceof Validateable){
					d_toValidate.add((Validateable) panel);
				}				
			} else if(panel instanceof Component){
				gb.addFilledRow((Component) panel);
			} else if(panel == null){
				gb.addFilledRow(new JSeparator());
			} 
		}
		
		gb.finalizeRows();
	
		/* if its there, the minimum size has to account for the controlSelPanel */
		if(d_eventPanel != null){ setMinimumSize(new Dimension(400,0)); }
		
	}
	
	public IDevcEditor<T> getDevcEditor(){ return d_editor; }
	public Class<T> getDevcType(){ return d_type; }	
	public NamePnl getNamePnl(){ return d_namePnl; }
	
	private static final boolean test(int flags, int flag){
		return (flags & flag) == flag;
	}
	
	
	/**
	 * Requires a non-empty collection: the first device is read unconditionally and throws on
	 * empty input.
	 */
	public void load(Collection<T> devices){
			
		boolean loaded = false;
		// With several devices the name field shows a count and is made read-only, so one name
		// can't be applied to all of them.
		boolean isSingleDevc = devices.size() == 1;
		T first = devices.iterator().next();
		
		if(d_namePnl != null){
			var multiStr = String.format(Intl.intl("<%s Devices Selected>"), devices.size());
			d_namePnl.load(isSingleDevc ? first.getName() : multiStr);
			d_namePnl.getNameField().setEditable(isSingleDevc);
			loaded = true;
		}		
		
		var tagView = devices.stream().filter(x -> x instanceof ITaggable).map(x -> (ITaggable) x).toList();
		// Tags are loaded only when every device is taggable; a mixed selection leaves the tag
		// panel as it was.
		if(d_tagPnl != null && tagView.containsAll(devices)){ 
			d_tagPnl.load(tagView); loaded = true; 
		}
		
		var relativeView = devices.stream().filter(x -> x instanceof IRelative).map(x -> (IRelative) x).toList();
		if(d_relativeMsrPanel != null && relativeView.size() == devices.size()){
			d_relativeMsrPanel.load(relativeView); loaded = true;
		}
						
		d_editor.load(devices);
		
		if(d_eventPanel != null){	
			if(d_namePnl != null) d_eventPanel.setNameSrc(d_namePnl.getNameField(), devices);			
			// Safe cast because d_eventPanel exists only when T is an ISignalSink.
			var firstInPin = ((ISignalSink) first).getInputPin();
			// A shared input pin is shown only if all devices agree; otherwise the panel is loaded
			// empty to signal mixed values.
			if(DeviceEditorUtil.testIfAllElementsAreEqual(devices.stream().map(t -> ((ISignalSink) t).getInputPin()), firstInPin)){
				d_eventPanel.load(Arrays.asList((OneLogicInPin) firstInPin));
			} else {
				d_eventPanel.load(Collections.emptyList());
			}
			loaded = true;
		}
		
		if(d_alarmPanel != null){			
			var d = devices.iterator().next();
			
			if(d instanceof IMeasurer msr){			
				// Only measurement 0 is considered; alarms on further measurements are assumed to
				// mirror it.
				if(DeviceEditorUtil.testIfAllElementsAreEqual(devices.stream().map(e -> ((IMeasurer) e).getMsrInfo(0).getAlarmInfo()), 
					msr.getMsrInfo(0).getAlarmInfo())){	
				
					if(devices.stream().allMatch(e -> ((IMeasurer) e).getMsrInfo(0).getAlarmInfo() == null)){
						d_alarmPanel.load(msr.getQuantity(0), null);
					} else {
						d_alarmPanel.load(msr.getQuantity(0), msr.getMsrInfo(0).getAlarmInfo());
					}					

					// Mixed alarm states load the panel in its indeterminate mode so saving can
					// leave each device's alarm untouched.
					loaded = true;
				} else if(devices.stream().allMatch(e -> ((IMeasurer) e).getMsrInfo(0).isEnabled()) || devices.stream().anyMatch(e -> ((IMeasurer) e).getMsrInfo(0).getAlarmInfo() != null)){	
					/*alarm panel has multiple states; some of the devices being edited don't have alarms	*/			
					assert msr.getNumMeasurements() == 1;				
					d_alarmPanel.load(msr.getQuantity(0), null, true);				
					loaded = true;
				} else {				
					d_alarmPanel.load(msr.getQuantity(0), null);
				}

				d_alarmPanel.setEnabled(d_editor.enableAlarmPanel());
			}
		}
		
		// Trip flags are passed one entry per device so the panel can show which flags differ.
		if(d_tripFlagsPanel != null && first instanceof IDetector){			
			int[] flags = devices.stream().map(e -> ((IDetector) e).getTripFlags()).mapToInt(i -> i).toArray();
			d_tripFlagsPanel.load(flags);
			loaded = true;
		}
		
		if(d_geomEditor != null){

			// Null geometry values mean "differs across selection", so they must be allowed before
			// loading several devices.
			if(d_geomEditor instanceof FreePointGeomEditor) 
				((FreePointGeomEditor)d_geomEditor).allowNullValues(true);
			if(d_geomEditor instanceof AttachedPointGeomEditor) 
				((AttachedPointGeomEditor) d_geomEditor).allowNullValues(true);
			
			d_geomEditor.load(devices);
			loaded = true;
		}
		// At least one sub-panel must have taken the data; a panel built with no options and no
		// matching interface would fail here.
		assert loaded;
		// Remembered so validateData checks against the devices actually loaded; validation passes
		// trivially until then.
		d_loadedObj = devices;
			
	}
	
	
	
	/**Saves the editor state into the given devices.
	 * If the argument is null or contains only null elements, new devices
	 * are created by the device editor and saved instead.
	 *  
	 * @param devices the devices to update
	 * @return the updated devices
	 */
	public Collection<T> save(Collection<T> devices){
		
		/*if no devices are passed in or all are null, a new one will be created. */
		if(devices == null || devices.stream().allMatch(Objects::isNull)){
			devices = d_editor.create();
		}		
		
		/*do all of the saving*/
		if(d_namePnl != null && d_namePnl.save().isPresent()){
			// save() is called twice; it must return the same value both times.
			String name = d_namePnl.save().get();	
			for(T d : devices) d.setName(name);
		}		
		d_editor.save(devices);		
		
		/*save the input pin settings*/
		if(d_eventPanel != null && devices.stream().allMatch(e -> e instanceof ISignalSink)){			
			for(T device : devices){			
				// Each device gets its own save call so the panel writes into every pin, not a
				// shared one.
				d_eventPanel.save(Arrays.asList((OneLogicInPin) ((ISignalSink) device).getInputPin()));		
				device.changedEvt();
			}
		}
		
		/*save the isRelative settings.  this only works if all of the devices are IRelative*/
		if(d_relativeMsrPanel != null){
			var cbState = d_relativeMsrPanel.save();
			if(cbState.isPresent() && devices.stream().allMatch(e -> e instanceof IRelative)){
				for(T devc : devices){
					((IRelative) devc).setIsRelative(cbState.get());
				}
			}			
		}
		
		
		/*save the alarm settings for all of the selected devices (if alarms are enabled)	*/
		if(d_alarmPanel != null && (devices.stream().allMatch(e -> e instanceof IMeasurer))){
			T devc = devices.iterator().next();
			// Checkbox state 0 is the only case that clears alarms; any other state with no info
			// keeps existing alarms.
			int CBstate = d_alarmPanel.getEnableAlarmCBState();
			Optional<AlarmInfo> info = d_alarmPanel.save();		
			
			if(info.isPresent()){
				for(T m : devices){
					// Statistics devices store the alarm themselves rather than on measurement 0.
					if(m instanceof StatisticsDevc stat){
						stat.setAlarmInfo(info.get());
					}else{
						IMeasurer msr = (IMeasurer) m;
						msr.getMsrInfo(0).setAlarmInfo(info.get());
						
						assert IntStream.range(0, msr.getNumMeasurements())
						.mapToObj(i -> msr.getMsrInfo(i).getAlarmInfo()).allMatch(
								alarm -> Objects.equals(alarm, msr.getMsrInfo(0).getAlarmInfo()));
					}
				}
			} else if(CBstate == 0){ //disable all of the alarms
				for(T m : devices){
					IMeasurer msr = (IMeasurer) m;
					msr.getMsrInfo(0).setAlarmInfo(null);
				}					
			}
		}	
		
		//save detector trip flags
		if(d_tripFlagsPanel != null){
			
			List<IDetector> detectors = devices.stream()
					.filter(obj -> obj instanceof IDetector)
					.map(obj -> (IDetector) obj)
					.toList();
			
			d_tripFlagsPanel.save(detectors);
		}
		
		//save geometry last
		if(d_geomEditor != null){
			d_geomEditor.save(devices);	

			for(var devc : devices){
				devc.setGeom(devc.getGeom().bakeIfRecommended());
			}
		}
		
		return devices;
	}
	

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		//fail fast conditions
		if(!super.validateData(showWarn, allowModify)) return false;
		// Nothing loaded yet means there is nothing to check beyond the base panel.
		if(d_loadedObj == null) return true;
		
		
		for(Validateable v : d_toValidate){
			if(!v.validateData(showWarn, allowModify)){
				return false;
			}
		}
		
		/*test validation of device data*/
		if( !d_editor.validateData(this,d_loadedObj,showWarn, allowModify))
			return false;

		/*test geom validation*/
		if(d_geomEditor != null && !d_geomEditor.validateData(d_loadedObj,showWarn, allowModify))
			return false;

		/*test event panel validation*/
		if(d_eventPanel != null && !d_eventPanel.validateData(this,d_loadedObj,showWarn, allowModify)) 
			return false;
		
		return true;
	}
	
	
	/**Saves the tags of the given devices as part of the given undo session.
	 * 
	 * @param domain the model the devices belong to
	 * @param undo the undo session to record the changes in
	 * @param devices the devices whose tags are saved
	 */
	public void taskBundledUpdates(PyroMod domain,
			UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, Collection<T> devices){
		
		if(d_tagPnl != null){
			// Nulls are dropped first; the cast assumes every remaining device is taggable
			// whenever a tag panel exists.
			Collection<ITaggable> taggables = devices
					.stream()
					.filter(Objects::nonNull)
					.map(obj -> (ITaggable) obj)
					.toList();

			assert taggables.containsAll(devices);

			d_tagPnl.taskSaveTags(domain, undo, taggables);
		}
	}
}
