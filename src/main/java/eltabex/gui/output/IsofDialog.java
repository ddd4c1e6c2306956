/*
 * Shows a dialog table with one row per available quantity, where each row pairs an enable
 * checkbox with a list of contour values held as UnitDouble in the unit system's unit for that
 * quantity. The inner table model keeps parallel per-row arrays, and d_ixMap maps a quantity back
 * to its row. The table is filled from the isosurface manager at construction, then edited through
 * the custom renderer and editor, which turn a contour list into "; "-joined text and back. A
 * model listener links the columns: contour edits set the checkbox, and the velocity sign combo is
 * enabled only while the velocity row is checked. Only when doModal returns 1 are the enabled rows
 * rebuilt as Isosurface objects and swapped into the manager as one undoable task.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Dialog used to create/modify/delete animated mesh surface outputs.
 */
public class IsofDialog extends guiDialog {
	private static final long serialVersionUID = -2175863594477471684L;
	
	// associations
	private final PyroMod d_pyroMod = EltaBex.getApp().getMediator();
	private final UnitSystem d_unitSystem = EltaBex.getApp().getUnitSystem();
	private final IsosurfaceMgr d_isofList = d_pyroMod.getIsofList();
	
	// members
	private final guiTable d_table;
	private final IsofTableModel d_model = new IsofTableModel();
	private final guiComboBox<VelocitySign> d_velSignCB;
	
	public IsofDialog(JFrame parent) {
		super(parent, Intl.intl("Animated Isosurfaces"), 9);
		
		// table with isofs
		d_table = new guiTable(d_model, 0);
		
		// Column 2 holds List<UnitDouble> values, so it needs its own renderer and editor to show
		// and parse them as text.
		TableColumn contoursCol = d_table.getColumnModel().getColumn(2);
		contoursCol.setCellRenderer(new UnitDoubleListRenderer());
		contoursCol.setCellEditor(new UnitDoubleListEditor());
		
		JScrollPane tablesp = new JScrollPane(d_table);
		
		// auto-resize the table, keeping the checkbox column narrow
		TableColumn checkCol = d_table.getColumnModel().getColumn(0);
		// Capping the maximum at the preferred width keeps auto-resize from widening the checkbox
		// column.
		checkCol.setMaxWidth(checkCol.getPreferredWidth());
		
		contoursCol.setPreferredWidth(200);
		d_table.autoSizeColumns(true, 200);
		
		// velocity sign components
		final guiLabel velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
		velSignLbl.setToolTipText("VELO_INDEX");
		
		d_velSignCB = new guiComboBox<VelocitySign>(VelocitySign.values());
		
		// setup the layout
		guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new GridBagLayout());
		
		// add format notes
		guiLabel formatNote = new guiLabel(Intl.intl(
				"Multiple contour values must be separated by a semi-colon (;)."));
		
		int row = 0;
		
		// [0][0] ... holds the table
		GridBagUtil.add(mainPanel, tablesp, 0, row++, 2, 1, 
				0, 18, 6, 12, 
				1, 1D, 1D, 17);
		
		// [1][0] ... holds the format notes
		GridBagUtil.add(mainPanel, formatNote, 0, row++, 2, 1, 
				0, 18, 12, 6, 
				0, 0D, 0D, 17);
		
		// [2][0] ... holds velocity sign
		GridBagUtil.add(mainPanel, velSignLbl, 0, row, 1, 1, 
				0, 18, 6, 6, 
				0, 0D, 0D, 17);
		// [2][1]
		GridBagUtil.add(mainPanel, d_velSignCB, 1, row++, 1, 1, 
				0, 0, 6, 6, 
				0, 0D, 0D, 17);
		
		// load the values
		d_model.loadValues();
		
		// dialog properties
		setResizable(true);
		setMinimumSizeEnabled(true);
		loadPreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(),
						  PyroPrefs.LastIsofDlgSizeY.key.toString());
		
		// add listeners
		d_model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent event) {
				// The listener is added after loadValues, so loading fires no events here; the
				// call at the end of the constructor syncs the velocity components instead.
				final int row = event.getFirstRow();
				final int col = event.getColumn();
				
				if(col == 0) {
					// Checking a row moves the selection to its contour cell so values can be
					// typed at once.
					if(((boolean)d_model.getValueAt(row, col)) == true)
						// immediately jump the selection to list if item was checked
						d_table.changeSelection(row, 2, false, false);
					
					// make the velocity index combo box match the state of the item
					updateVelIndexComps(velSignLbl, d_velSignCB);
					
				 } else if(col == 2) {
					List<UnitDouble> val = (List<UnitDouble>)d_model.getValueAt(row, col);
					// enable the item only if it has contour values defined
					boolean enabled = val != null && !val.isEmpty();
					
					// This writes back into the model from inside its own event, so a column 0
					// event follows and re-enters this listener. An empty contour list unchecks
					// the row and a non-empty one checks it.
					d_model.setValueAt(enabled, row, 0);
				}
			}
		});
		
		// ensure the velocity combo box matches the state of the list item
		updateVelIndexComps(velSignLbl, d_velSignCB);
	}
	
	// updates the state of components associated with the velocity index selection
	private void updateVelIndexComps(Component ... comps) {
		// VELOCITY.create() must equal one of the available quantities; if it is not a key, get
		// returns null and unboxing throws NullPointerException.
		int ix = d_model.d_ixMap.get(Quantity.VELOCITY.create());
		boolean enabled = d_model.d_enableStatus[ix];
		
		for(Component comp : comps)
			comp.setEnabled(enabled);
	}
	
	@Override
	public int doModal() {
		// The window size is saved whatever the result, and values are saved only for result 1.
		int result = super.doModal();
		savePreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(),
						  PyroPrefs.LastIsofDlgSizeY.key.toString());
		
		// save the data if requested (we know it's valid if we arrive here)
		if(result == 1)
			d_model.doSaveValues();
		
		return result;
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Base-dialog validation runs first, and the model check runs only if it passes.
		if(!super.validateData(showWarn, allowModify)) return false;
		
		return d_model.validateData();
	}
	
	/////////////////////////////////////////////////////////////////
	/////////////////////////// Model ///////////////////////////////
	/////////////////////////////////////////////////////////////////
	
	// table model that contains a row for each mesh quantity
	// it allows editing of only certain columns (sets to false for non-editable)
	private class IsofTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 4722072538908121092L;
		
		// members
		private final Map<IQuantity, Integer> d_ixMap; // maps a mesh quantity to
													   // row number
		private final IQuantity[] d_availQuant;        // list of available quantities 
		private final boolean[] d_enableStatus;
		private final List<UnitDouble>[] d_contours; 
		
		/**
		 * Rows are ordered with object quantities first and static quantities after, which fixes
		 * every row index used by the arrays.
		 */
		public IsofTableModel() {
			Predicate<Quantity> filter = 
					new QuantityUtil.TypeFilter(32L);
			
			// get the available quantities
			List<IQuantity> quantities = new ArrayList<IQuantity>();
			quantities.addAll(
					QuantityUtil.generateAllObjectQuanties(d_pyroMod, filter, true));
			quantities.addAll(
					QuantityUtil.generateStaticQuantities(filter, true));
			d_availQuant = quantities.toArray(new IQuantity[quantities.size()]);
			
			// insert into the index map
			d_ixMap = new HashMap<IQuantity, Integer>();
			// Keys depend on IQuantity equals and hashCode, and if two entries were equal the
			// later row index would replace the earlier one.
			int ix = 0;
			for(IQuantity quant : d_availQuant)
				d_ixMap.put(quant, ix++);
			
			// init arrays
			d_enableStatus = new boolean[d_availQuant.length];
			Arrays.fill(d_enableStatus, false);
			
			// Each row starts with an empty list, so column 2 never yields null.
			d_contours = new List[d_availQuant.length];
			for(int i = 0; i < d_availQuant.length; ++i)
				d_contours[i] = new ArrayList<UnitDouble>();
		}
		
		// test that all enabled items have at least one contour value defined
		public boolean validateData() {
			for(int i = 0; i < getRowCount(); ++i) {
				// check enabled item
				if((boolean)getValueAt(i, 0)) {
					// The list is never null because setValueAt swaps null for an empty list.
					List<UnitDouble> vals = (List<UnitDouble>)getValueAt(i, 2);
						
					// make sure vals is not empty
					if(vals.isEmpty()) {
						showMessageBox(
								Intl.intl("Each enabled quantity must have a list of contour values."));
						return false;
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Loads the values from the mesh output manager
		 */
		public void loadValues() {
			for(Isosurface iso : d_isofList.flatten()) {
				// Every stored isosurface quantity must be in d_ixMap, or unboxing the missing
				// index throws NullPointerException.
				int ix = d_ixMap.get(iso.getQuantity());
				
				setValueAt(true, ix, 0);
				// setValueAt copies this list, so later table edits do not change the isosurface's
				// own list.
				setValueAt(iso.getContours(), ix, 2);
				
				// a bit of hackery here -- get the sign for velocity
				if(iso.getQuantity().get().equals(Quantity.VELOCITY))
					d_velSignCB.setSelectedItem(iso.getVelocitySign());
			}
		}
		
		/**
		 * Saves the values to the mesh output manager
		 */
		public void doSaveValues() {
			// now extract out defined isosurfaces to the list of surfaces
			List<Isosurface> newIsofs = new ArrayList<Isosurface>();			
			
			// Unchecked rows are skipped even if they still hold contour values; those values stay
			// in the table but are not saved.
			for(int i = 0; i < getRowCount(); ++i) if(d_enableStatus[i]) {
				IQuantity quant = d_availQuant[i];
				List<UnitDouble> vals = (List<UnitDouble>)getValueAt(i, 2);
				
				Isosurface isof = new Isosurface(quant, vals);
				
				// set velocity index (a bit of hackery)
				if(quant.get().equals(Quantity.VELOCITY))
					isof.setVelocitySign(d_velSignCB.getSelectedItem());
				
				newIsofs.add(isof);
			}
			
			
			// use the task manager to execute an undo/redo task
			Task task = () -> {
				// try-with-resources closes the undo session after the replacement, so the whole
				// swap becomes a single undo step named "Save Isosurfaces".
				try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo =
						d_pyroMod.undoStack().begin(Intl.intl("Save Isosurfaces"))) {
					guiOutputUtil.taskReplaceObjs(undo, d_isofList, newIsofs);
				}
			};
			
			// The replacement runs through the task manager, not inline on the dialog's thread of
			// control.
			d_pyroMod.getTaskManager().exec(task);
		}
		
		@Override
		public int getColumnCount() { return 4; }
		
		@Override
		public int getRowCount() { return d_availQuant.length; }
		
		@Override
		public String getColumnName(int col) {
			switch(col) {
			case 0:  return Intl.intl("Output");
			case 1:  return Intl.intl("Quantity");
			case 2:  return Intl.intl("Contour Values");
			case 3:  return Intl.intl("Unit");
			default: return null;
			}
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public Class getColumnClass(int col) {
			switch(col) {
			case 0:  return Boolean.class;
			case 1:  return String.class;
			case 2:  return List.class;
			case 3:  return Unit.class;
			default: assert(false); return null;
			}
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			switch(col) {
			case 0:  return d_enableStatus[row];
			case 1:  return d_availQuant[row].getDescription();
			case 2:  return d_contours[row];
			// The unit comes from the unit system for the quantity's unit type, the same lookup
			// used when rendering and parsing contours.
			case 3:  return d_unitSystem.getUnit(d_availQuant[row].get().unitType);
			default: assert(false); return null;
			}
		}
		
		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the checkbox and contour columns take edits.
			return col == 0 || col == 2;
		}
		
		@Override
		public void setValueAt(Object value, int row, int col) {
			boolean modified = true;
			
			switch(col) {
			case 0:
				// A null value leaves the flag as it was, but an update event is still fired.
				if(value != null)
					d_enableStatus[row] = (Boolean)value;
				
				break;
			case 2: {
				// get the list, and ensure valid unit for each val
				List<UnitDouble> vals = value == null ? new ArrayList<UnitDouble>(0) :
								  						new ArrayList<UnitDouble>((List<UnitDouble>)value);
				
				IQuantity quant = d_availQuant[row];
				Unit unit = d_unitSystem.getUnit(quant.get().unitType);
				for(int i = 0; i < vals.size(); ++i) {
					UnitDouble val = vals.get(i);
					// A value whose unit is incompatible keeps its number but takes the row's
					// unit, so 5 in a foreign unit becomes 5 in the row unit; compatible values
					// keep their own unit and are converted when shown.
					if(!UnitDouble.areCompatible(val.getUnit(), unit))
						vals.set(i, new UnitDouble(val.getValueNoUnit(), unit));
				}
				
				// set the value
				d_contours[row] = vals;
			} break;
			// Other columns fire no update event.
			default: assert(false); modified = false;
			}
			
			if(modified) fireTableCellUpdated(row, col);
		}
	}
	
	/**
	 * Each value is converted to the row's current unit before formatting, so two values of 300
	 * and 600 in that unit render as the formatted numbers joined by "; ", and an empty list
	 * renders as an empty string.
	 */
	private String renderUDList(JTable table, int row, int col, List<UnitDouble> list) {
		IQuantity quant = d_model.d_availQuant[row];
		Unit unit = d_unitSystem.getUnit(quant.get().unitType);
		
		StringBuffer buffer = new StringBuffer();
		if(!list.isEmpty()) {
			for(int i = 0; i < list.size(); ++i) {
				if(i != 0) buffer.append("; ");
				buffer.append(Global.format(list.get(i).getValue(unit)));
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Both space and semicolon act as separators, so "300; 600" and "300 600" each give two
	 * values, and blank text gives an empty list. A single unparseable token makes the whole
	 * result null.
	 */
	private List<UnitDouble> parseUDList(IQuantity quant, String text) {
		Unit unit = d_unitSystem.getUnit(quant.get().unitType);
		
		List<UnitDouble> result = new ArrayList<UnitDouble>();
		StringTokenizer tok = new StringTokenizer(text, " ;");
		while(tok.hasMoreTokens()) {
			String nextTok = tok.nextToken().trim();
				
			try {
				double value = Global.parseDouble(nextTok);
				result.add(new UnitDouble(value, unit));
				
			} catch(ParseException e) {
				return null;
			}
		}
		
		return result;
	}
	
	/////////////////////////////////////////////////////////////
	/////////////////        RENDERER       /////////////////////
	/////////////////////////////////////////////////////////////
	private class UnitDoubleListRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 7427803260924126284L;
		
		public UnitDoubleListRenderer() {
			super();
			// Right alignment matches the editor's text field, so numbers stay in place when
			// editing starts.
			setHorizontalAlignment(SwingConstants.RIGHT); // right align
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Component getTableCellRendererComponent(JTable table,
		        Object value, boolean isSelected, boolean hasFocus, 
					  				int row, int column) {
			// The superclass call sets selection and focus colors, and the text is then replaced
			// with the formatted list.
			Component comp = super.getTableCellRendererComponent(table, value, 
																 isSelected, hasFocus, row, column);
			
			List<UnitDouble> list = (List<UnitDouble>)value;
			setText(renderUDList(table, row, column, list));
			
			return comp;
		}
	}
	
	
	/////////////////////////////////////////////////////////////
	/////////////////        EDITOR         /////////////////////
	/////////////////////////////////////////////////////////////
	private class UnitDoubleListEditor extends DefaultCellEditor {
		private static final long serialVersionUID = -1074854858125563035L;
		
		// members
		private IQuantity d_editingQuant;
		private List<UnitDouble> d_list;
		
		public UnitDoubleListEditor() {
			super(new JTextField());
			((JTextField)getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			JTextField field = (JTextField)getComponent();
			// The row's quantity is kept so that stopCellEditing parses the text in that
			// quantity's unit.
			d_editingQuant = d_model.d_availQuant[row];
			d_list = (List<UnitDouble>)value;
			
			field.setText(renderUDList(table, row, column, d_list));
			
			return field;
		}
		
		@Override
		public boolean stopCellEditing() {
			// see if the editor contains valid data
			JTextField field = (JTextField)getComponent();
			// A null result returns false, which leaves the editor open with the user's text until
			// it parses.
			List<UnitDouble> result = parseUDList(d_editingQuant, field.getText());
			if(result == null) return false;
			
			// update the list
			d_list = result;
			
			// d_list must be set before this call, because stopping the edit makes the table read
			// getCellEditorValue and pass it to the model's setValueAt.
			super.stopCellEditing();
			return true;
		}
		
		@Override
		public Object getCellEditorValue() {
			// This returns the parsed list, or the original list if no edit was committed.
			return d_list;
		}
	}
}
