/*
 * Actions and helpers that create and edit devices through a DeviceDlg. The creation actions build
 * an editor from a factory function and show the dialog. On confirmation they add the saved
 * devices, apply the dialog's bundled updates and select the results in one undo session, run
 * through the task manager. The HVAC variant fixes the editor's HVAC type and is enabled only when
 * matching quantities exist. Editing takes a snapshot of the given devices, picks a common editor
 * type, saves the dialog's values into restore copies, and imprints those copies onto the
 * originals inside an undo session.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import eltabex.gui.devices.HvacDevcEditor;
import eltabex.gui.devices.IDevcEditor;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Convenience functions to configure an Action to operate on Devices.
 */
public class DeviceActions {

	/**
	 * Creates new devices of type T. d_class is passed to the dialog, and d_editor builds a fresh
	 * editor from the current model each time the action runs.
	 */
	public static class NewDeviceAction<T extends IDevice> extends guiAction {		
		private static final long serialVersionUID = -2753847817063318197L;
		private final Class<T> d_class;
		private final Function<PyroMod, ? extends IDevcEditor<T>> d_editor;
		
		public NewDeviceAction(String title, Class<T> type) {
			// No icon, and the default CREATE-mode editor factory is used.
			this(title, type, null);
		}
		
		public NewDeviceAction(String title, Class<T> type, Icon icon) {
			// The default factory passes -1 in the HVAC type slot; the HVAC subclass supplies a
			// real type in that slot instead.
			this(title, type, icon, mod -> {
				IDevcEditor<T> editor = DevcEditorFactory.create(mod, type, IDevcEditor.Mode.CREATE, -1);
				return editor;
			});
		}
		
		public NewDeviceAction(String title, Class<T> type, Icon icon, Function<PyroMod, ? extends IDevcEditor<T>> editor) {
			super(title, icon);
			this.d_class = type;
			this.d_editor = editor;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = EltaBex.getApp();
			PyroMod pyMod = pySim.getMediator();
			DeviceDlg<T> dlg = newDevcDlg(d_class, d_editor);
			// The dialog is null when the factory gave no editor, and the action then does
			// nothing.
			if (dlg == null) return;
			
			// Only a modal result of 1 is treated as confirmation; any other result discards what
			// was entered.
			if (dlg.doModal() == 1) {
				// Passing null asks the dialog for new device objects; editing instead passes
				// existing copies to save into.
				Collection<T> objs = dlg.save(null);
				// The devices are added before the bundled updates and the selection, so both of
				// those steps see the new devices. All three share one undo session.
				Task editTask = () -> {
					try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("New Device"))) {
						AddTask.add(undo, pyMod.getDevices(), objs);
						dlg.taskBundledUpdates(pyMod, undo, objs);
						SelectTask.select(undo, pyMod, objs);
					}
				};
				pyMod.getTaskManager().exec(editTask);
			}
		}
	}
	
	public static class NewHvacDeviceAction extends NewDeviceAction<HvacDevice> {
		private static final long serialVersionUID = -7933430547169486290L;
		/**
		 * Kept so the enabled check below uses the same HVAC type as the editor factory.
		 */
		private final int d_hvacType;
		
		public NewHvacDeviceAction(String title, Icon icon, int hvacType) {
			super(title, HvacDevice.class, icon, 
					mod -> DevcEditorFactory.create(mod, HvacDevice.class, IDevcEditor.Mode.CREATE, hvacType));
			this.d_hvacType = hvacType;
			// Returns false while no application exists. Otherwise it maps the HVAC type to a
			// quantity type and enables the action only if at least one quantity generated from
			// the model passes that type's filter.
			this.setEnabledUpdator(() ->{
				Optional<EltaBex> appOpt = EltaBex.getAppOpt();
				if (!appOpt.isPresent()) {
					return false;
				}
				PyroMod pyMod = appOpt.get().getMediator();
				QuantityType qt = HvacDevcEditor.getTypeAsQuantityType(d_hvacType);
				Predicate<Quantity> filter = HvacDevcEditor.getQuantityFilter(qt);
				List<IQuantity> availQuants = QuantityUtil.generateAllQuantities(pyMod, filter, false);
				return !availQuants.isEmpty();
			});
		}
	}
	
	/*
	 * Create a Dialog for the provided device class/editor
	 */
	private static <T extends IDevice> DeviceDlg<T> newDevcDlg(Class<T> type, 
			Function<PyroMod,? extends IDevcEditor<T>> edFactory) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		DeviceDlg<T> dlg;
		// The factory runs against the current model. A null editor is reported on stderr and null
		// is returned, so the callers stop.
		IDevcEditor<T> editor = edFactory.apply(pyMod); 
		if (editor == null) {
			System.err.println("No device editor for " + type);
			return null;
		}
		dlg = new DeviceDlg<>(pySim.getActiveFrame(), pyMod, type, editor);
		return dlg;
	}
	
	/**
	 * Needed for the cast of the editor class to Class<T> and for the raw editor type in the
	 * factory lambda.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IDevice> void doEditDevice(Collection<T> objs, int hvacType) { 
		EltaBex pySim = EltaBex.getApp();
		
		// Make a frozen view at time of starting edit
		Collection<T> frozenView = new ArrayList<>(objs);
		
		// Null means the devices share no editor type, so the user is told and nothing is edited.
		Class<? extends IDevice> clazz = DevcEditorFactory.getEditorType(frozenView);
		if (clazz == null) {
			JOptionPane.showMessageDialog(pySim.getActiveFrame(), Intl.intl("No common editor for device selection."),
					Intl.intl("Multiple Devices"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		
		// Statistics devices can be edited only one at a time; a single statistics device goes on
		// to the dialog.
		if(clazz == StatisticsDevc.class && objs.size() > 1) {
			JOptionPane.showMessageDialog(pySim.getActiveFrame(), 
					Intl.intl("Multiple device edit is not available for statistics devices."), 
					Intl.intl("Multiple Device Edit Unavailable"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Same dialog path as creation, but the editor is in EDIT mode and uses the caller's HVAC
		// type.
		DeviceDlg<T> dlg = newDevcDlg((Class<T>) clazz, mod -> {
			IDevcEditor editor = DevcEditorFactory.create(mod, clazz, IDevcEditor.Mode.EDIT, hvacType);
			return editor;
		});
		if (dlg == null) return;
		
		assert pySim != null;
		PyroMod pyMod = pySim.getMediator();
		
		// The dialog is filled from the snapshot before it is shown, so it opens with the current
		// values.
		dlg.load(frozenView);
		if (dlg.doModal() == 1) {
			// The values are written into copies now, while the originals stay untouched until the
			// task imprints them under the undo session.
			Map<IDevice, IDevice> imprintableObjs = saveToTemp(dlg, frozenView);
			Task editTask = () -> {						
				try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = pyMod.undoStack().begin(Intl.intl("Edit Device"))) {
					// Each restore copy is imprinted onto its original device. The bundled updates
					// and the reselection then work on the original instances.
					IImprintable.<IDevice>taskImprint(undo, imprintableObjs);
					dlg.taskBundledUpdates(pyMod, undo, frozenView);
					SelectTask.select(undo, pyMod, frozenView);					
				}
			};
			pyMod.getTaskManager().exec(editTask);
		}		
	}
	
	/*
	 * Create a copy of each device to apply device updates to,
	 * and create map for overwriting existing devices.
	 */
	private static <T extends IDevice> Map<IDevice, IDevice> saveToTemp(DeviceDlg<T> dlg, Collection<T> originalObjs){
		// Maps each original device to the object returned by getRestoreObject(); the dialog then
		// writes into those values instead of the originals.
		Map<IDevice, IDevice> imprintableObjs = new LinkedIdentityHashMap<>();
		originalObjs.forEach((final IDevice device) -> {imprintableObjs.put(device, device.getRestoreObject());});
		// After this call each value in the map holds the edited state for its key, ready to be
		// imprinted.
		dlg.save((Collection<T>) imprintableObjs.values());
		return imprintableObjs;
	}
}
