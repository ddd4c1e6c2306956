package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ComboBoxTableCell;
import thunderheadeng.gui.table.ObjectTableModel;
import thunderheadeng.gui.table.TableColProp;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Modal window for making 3D slices.
 */
public class Slcf3dDialog extends guiDialog {
	private static final long serialVersionUID = 1L;
	private final PyroMod d_pyroMod = EltaBex.getApp().getMediator();
	private final guiTableEditor d_editor;
	private final guiTable d_table;
	private Unit d_lengthUnit;

	/**
	 * Keys are compared by identity rather than equals, so a row still maps to its slice after its
	 * values are edited. Two rows with equal values also stay separate.
	 */
	private final Map<VolumeSlice.VolumeSliceProxy,VolumeSlice> d_cloneToOGSliceMap;
	private static final String OPT_YES = Intl.intl("YES");
	private static final String OPT_NO = Intl.intl("NO");
	
	/** 
	 * Creates a new Slcf3dDialog.
	 * 
	 * @param parent
	 * 			The frame to set as parent of this dialog.
	 */
	public Slcf3dDialog(JFrame parent) {
	    super(parent, Intl.intl("Animated 3D Slices"), 9);

		final UnitSystem system = EltaBex.getApp().getUnitSystem();
		d_lengthUnit = system.getLengthUnit();
		d_cloneToOGSliceMap = new IdentityHashMap<>();
		
	    guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());
       
	    // Only GAS quantities are offered, and the same 128L mask is used for the clipboard filter
	    // below.
	    QuantityComboBox qCombo = new QuantityComboBox(128L, new QuantityType[] {QuantityType.GAS});
    	ComboBoxTableCell<IQuantity> quantComboCell = new ComboBoxTableCell<>(qCombo);
    	
        Pair<guiTable,ObjectTableModel<VolumeSlice.VolumeSliceProxy>> tableAndModelPair =
        		guiTableUtil.<VolumeSlice.VolumeSliceProxy>objectTable(
        				() -> new VolumeSlice.VolumeSliceProxy(
        						"",
        						new UnitDouble(0., SI.METER),
        						new UnitDouble(1., SI.METER),
        						new UnitDouble(0., SI.METER),
        						new UnitDouble(1., SI.METER),
        						new UnitDouble(0., SI.METER),
        						new UnitDouble(1., SI.METER),
        						null,
        						true,
        						true),
                List.of(
                        new TableColProp<>(Intl.intl("Name"), Intl.intl("Name"), String.class,
	                				slice -> slice.getName(),
	                				(slice, val) -> slice.setName((val instanceof String) ? (String)val : ""),
	                                new DefaultCellEditor(new JTextField()),
	                                new DefaultTableCellRenderer()),
                        new TableColProp<>(Intl.intl("Min X"), Intl.intl("Min X"), UnitDouble.class,
	                				slice -> slice.getMinx(),
	                				(slice, val) -> { if(val instanceof UnitDouble locUD) slice.setMinx(locUD); },
	                                new guiTable.UnitDoubleEditor(d_lengthUnit),
	                                new guiTable.UnitDoubleRenderer(d_lengthUnit)),
	                    new TableColProp<>(Intl.intl("Max X"),Intl.intl("Max X"), UnitDouble.class,
	                				slice -> slice.getMaxx(),
	                				(slice, val) -> { if(val instanceof UnitDouble locUD) slice.setMaxx(locUD); },
	                                new guiTable.UnitDoubleEditor(d_lengthUnit),
	                                new guiTable.UnitDoubleRenderer(d_lengthUnit)),
	                    new TableColProp<>(Intl.intl("Min Y"), Intl.intl("Min Y"), UnitDouble.class,
	                				slice -> slice.getMiny(),
	                				(slice, val) -> { if(val instanceof UnitDouble locUD) slice.setMiny(locUD); },
	                                new guiTable.UnitDoubleEditor(d_lengthUnit),
	                                new guiTable.UnitDoubleRenderer(d_lengthUnit)),
	                    new TableColProp<>(Intl.intl("Max Y"), Intl.intl("Max Y"), UnitDouble.class,
	                				slice -> slice.getMaxy(),
	                				(slice, val) -> { if(val instanceof UnitDouble locUD) slice.setMaxy(locUD); },
	                                new guiTable.UnitDoubleEditor(d_lengthUnit),
	                                new guiTable.UnitDoubleRenderer(d_lengthUnit)),
	                    new TableColProp<>(Intl.intl("Min Z"), Intl.intl("Min Z"), UnitDouble.class,
	                				slice -> slice.getMinz(),
	                				(slice, val) -> { if(val instanceof UnitDouble locUD) slice.setMinz(locUD); },
	                                new guiTable.UnitDoubleEditor(d_lengthUnit),
	                                new guiTable.UnitDoubleRenderer(d_lengthUnit)),
	                    new TableColProp<>(Intl.intl("Max Z"), Intl.intl("Max Z"), UnitDouble.class,
	                				slice -> slice.getMaxz(),
	                				(slice, val) -> { if(val instanceof UnitDouble locUD) slice.setMaxz(locUD); },
	                                new guiTable.UnitDoubleEditor(d_lengthUnit),
	                                new guiTable.UnitDoubleRenderer(d_lengthUnit)),
	                    new TableColProp<>(Intl.intl("Gas Phase Quantity"), Intl.intl("Gas Phase Quantity"), IQuantity.class,
	                				slice -> slice.getQuant(),
	                				(slice, val) -> { if(val instanceof IQuantity quant) slice.setQuant(quant); },
	                                quantComboCell, quantComboCell),
	                    new TableColProp<>(Intl.intl("Use Vector?"), Intl.intl("Use Vector?"), String.class,
            						slice -> slice.isIncludeFlow() ? OPT_YES : OPT_NO,
				            				(slice, val) -> { if(val != null) slice.setIncludeFlow(val.equals(OPT_YES)); },
				            				null,
				            				new DefaultTableCellRenderer()),
	                    new TableColProp<>(Intl.intl("Cell Centered?"), Intl.intl("Cell Centered?"), String.class,
        							slice -> slice.isCellCentered() ? OPT_YES : OPT_NO,
			            				(slice, val) -> { if(val != null) slice.setCellCentered(val.equals(OPT_YES)); },
			            				null,
			            				new DefaultTableCellRenderer())),
        		24);
        d_table = tableAndModelPair.v1;
        d_editor = new guiTableEditor(d_table, 30);
	    d_table.setNullValuesAllowed(false);
	           
        Predicate<Quantity> qFilter = new QuantityUtil.TypeFilter(128L, QuantityType.GAS);
        // Column 7 is the gas phase quantity column. Pasted quantities are checked against the
        // same GAS type filter that the combo box uses.
        d_table.setClipboard(7, new QuantityClipboard(qFilter));
        // Columns 8 and 9 are the "Use Vector?" and "Cell Centered?" columns. Their setters
        // compare against OPT_YES, so any value other than OPT_YES means false.
        d_table.setColumnOptions(8, new String[] {OPT_YES, OPT_NO});
        d_table.setColumnOptions(9, new String[] {OPT_YES, OPT_NO});
        // loadData must run before autoSizeColumns so the column widths take the loaded rows into
        // account.
        loadData();
        d_table.autoSizeColumns(200);
        GridBagUtil.add(dlgPanel, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, 
	        1, 1.0, 1.0, GridBagConstraints.WEST);
        // Row height is increased by one pixel after the table has been built.
        int height = d_table.getRowHeight();
        d_table.setRowHeight(height + 1);
        setResizable(true);
        this.setMinimumSizeEnabled(true);
	    loadPreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(),
	    					PyroPrefs.LastSlcfDlgSizeY.key.toString());
	}
	
	/**
	 * Validates entered data. After the base validation, the entered
	 * 3D slices are checked for duplicates. If any validation fails,
	 * a warning will be displayed, and validation will proceed no further.
	 * 
	 * @return True if all 3D slices are valid, otherwise false.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
		    return false;
		}
		
		List<VolumeSlice.VolumeSliceProxy> vslices = getTableEntries();
		
		// Duplicates are found with HashSet, so this depends on how VolumeSliceProxy defines
		// equals and hashCode rather than on row identity.
		if (!noTwo3DSlicesSame(vslices)) {
			doWarn(Intl.intl("Error: Duplicate values of the same quantity are not permitted."));
			return false;
		}
	    
		return true;
	}
	
	/**
	 * Warns the user of the given error message.
	 * 
	 * @param msg
	 * 			The error message which will be displayed to the user.
	 */
	private void doWarn(String msg) {
	    showMessageBox(msg);
		requestFocusHack();
	}
	
	private Collection<VolumeSlice> getAll3DSlices() {
		return d_pyroMod.getSlcf3dList().flatten(VolumeSlice.class);
	}
	
	/**
	 * Selects the given Slices in the table.
	 * 
	 * @param slices
	 * 			The slices which will be selected in the table.
	 */
	public void setInitialSel(Collection<? extends VolumeSlice> slices) {
		d_table.clearSelection();
		// Every column is selected so that the chosen rows are highlighted across their full
		// width.
		d_table.setColumnSelectionInterval(0, d_table.getColumnCount() - 1);
		
		for (Slice slice: slices) {
			// A slice that does not belong to the model's 3D slice list gives -1 and is skipped.
			// The index is only valid as a row index while the table still matches the load order.
			int ix = Util.indexOf(getAll3DSlices(), slice);
			
			if(ix < 0) {
			    continue;
			}
			
			d_table.addRowSelectionInterval(ix, ix);
		}
	}
	
	/**
	 * Creates a proxy of each pre-edit slice and records which slice
	 * each proxy belongs to.
	 * 
	 * @param ogSlices			Pre-edit actual Slices. This method creates a clone of
	 * 							each and stores a mapping from the clone
	 * 							to the pre-edit actual object.
	 * @return The created proxies, in the order of the given slices.
	 */
	private List<VolumeSlice.VolumeSliceProxy> initProxyMap(Collection<VolumeSlice> ogSlices) {
		// Each call adds entries to the shared map. Calling loadData more than once would keep
		// proxies from earlier loads, and doSaveData would then count those as deleted.
		var proxies = new ArrayList<VolumeSlice.VolumeSliceProxy>(ogSlices.size());
		for(var og : ogSlices) {
			var proxy = og.getProxyRep();
			proxies.add(proxy);
			d_cloneToOGSliceMap.put(proxy, og);
		}
		return proxies;
	}

	/**
	 * Loads in slices from the EltaBex to 
	 * display in the table.
	 */
	public void loadData() {
		var slices = getAll3DSlices();
		int numRows = slices.size();
		
		// With no slices, the model keeps its initial rows and the proxy map stays empty, so every
		// row present at save time is treated as new.
		if (numRows > 0) {
			ObjectTableModel<VolumeSlice.VolumeSliceProxy> model = (ObjectTableModel) d_table.getModel();
			var proxies = initProxyMap(slices);
			model.setRows(proxies);
		}
	}
	
	/**
	 * Associates a EltaBex animated 3D slice with its new 
	 * state, as it appears in the SLCF table at the moment.
	 */
	public void doSaveData() {
		Map<VolumeSlice,VolumeSlice.VolumeSliceProxy> refToPreEditProps =
				new HashMap<>();
		// The identity-based set matters because proxies are keys in an IdentityHashMap, so two
		// rows with equal contents still count as separate slices here.
		Set<VolumeSlice.VolumeSliceProxy> enteredSlices = new LinkedIdentityHashSet<>(getTableEntries());
		List<VolumeSlice> modelSlices = new ArrayList<>();
		List<VolumeSlice> addSlices = new ArrayList<>();
		List<VolumeSlice> deleteSlices = new ArrayList<>();
		
		for (var entered : enteredSlices) {
			// Rows that have no entry in the identity map were created in the table during this
			// session, so each one becomes a new VolumeSlice built from the row's values.
			if(!d_cloneToOGSliceMap.containsKey(entered)) {
				// A new row added to the table
				var newSlice = new VolumeSlice(entered.getName(),
											   entered.getMinx(),
											   entered.getMaxx(),
											   entered.getMiny(),
											   entered.getMaxy(),
											   entered.getMinz(),
											   entered.getMaxz(),
											   entered.getQuant(),
											   entered.isIncludeFlow(),
											   entered.isCellCentered());
				addSlices.add(newSlice);
				modelSlices.add(newSlice);
			}
			if(d_cloneToOGSliceMap.containsKey(entered)) {
				modelSlices.add(d_cloneToOGSliceMap.get(entered));
			}
		}
		
		// Any proxy from loading that is no longer among the rows was deleted by the user. For
		// each slice that remains, a fresh proxy of its pre-edit state is kept so the undo step
		// can restore it.
		for(var kvPair : d_cloneToOGSliceMap.entrySet()) {
			if(!enteredSlices.contains(kvPair.getKey())) {
				deleteSlices.add(kvPair.getValue());
			}
			else {
				var og = kvPair.getValue();
				refToPreEditProps.put(og, og.getProxyRep());
			}
		}

		// Edits, deletions, additions and the final reorder all run inside one undo transaction,
		// so a single undo reverts the whole save.
		Task task = () -> {
			try(var undo = d_pyroMod.undoStack().begin(Intl.intl("Save 3D Slices"))) {
				var op = new Object() {
					private void undo() {
						for(var kvPair : refToPreEditProps.entrySet()) {
							kvPair.getKey().restoreProps(kvPair.getValue());
						}
					}
					// Copies each edited row back onto the slice it was cloned from. Rows added
					// this session are skipped here because AddTask inserts them.
					private void run() {
						for(var entered : enteredSlices) {
							if(d_cloneToOGSliceMap.containsKey(entered)) {
								d_cloneToOGSliceMap.get(entered).restoreProps(entered);
							}
						}
					}
				};
				Tasks.taskConvertToUndoOpAndPerform(undo, op::run, op::undo);
				Tasks.taskDelete(undo, deleteSlices);
				AddTask.add(undo, d_pyroMod.getSlcf3dList(), addSlices);
				// This step runs last so that the list order matches the table rows, with new
				// slices placed where their rows sit. modelSlices never includes deleted slices.
				ChangeOrderTask.changeOrder(undo, d_pyroMod.getSlcf3dList(), children -> modelSlices);
			}
		};
		d_pyroMod.getTaskManager().exec(task);
	}
	
	/**
	 * Gets all 3D slices currently entered into the table.
	 * 
	 * @return All 3D slices in the table.
	 */
	private List<VolumeSlice.VolumeSliceProxy> getTableEntries() {
		ObjectTableModel<VolumeSlice.VolumeSliceProxy> model = (ObjectTableModel) d_table.getModel();
		return model.getRows();
	}
	
	/**
	 * Checks to see if there are no two equal slices in the given list.
	 * 
	 * @return	True when there are no two equal slices; otherwise, false.
	 */
	private static boolean noTwo3DSlicesSame(List<VolumeSlice.VolumeSliceProxy> slices) {
		Set<VolumeSlice.VolumeSliceProxy> vslices = new HashSet<>();
		
		for (var s3d : slices) {
			if(!vslices.add(s3d)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Displays this window as modal, waiting for the user to
	 * dismiss this window. When the window is confirmed,
	 * all of the <code>EltaBex</code>'s Slice3D objects are
	 * updated with the current state of the table.
	 */
	@Override
    public int doModal() {
	    int result = super.doModal();
	    savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(),
	    					PyroPrefs.LastSlcfDlgSizeY.key.toString());
	   
	    // Changes are saved only when the result is 1. The dialog size is stored whatever the
	    // result.
	    if (result == 1) {
			doSaveData();
	    }
	    
	    return result;
	}

}
