/*
 * Edits solid profile records in a six-column table: ID; X, Y and Z in the constructor's length
 * unit; orientation; and quantity. init writes each record of the flattened ProfList into
 * consecutive rows and converts its point to that unit. taskSaveTo reads the rows back into new
 * ProfRec objects and replaces the list's contents through the undo session. Orientation is stored
 * as a signed axis number and shown as text, with ior2str and str2ior converting between the two.
 * validateData rejects the table while two IDs match ignoring case.
 */
package eltabex.gui.output;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitPoint3D;

public class ProfListDlg extends guiDialog {

	private static final long serialVersionUID = 9119082078203525066L;

	// PROPERTIES
	
	private guiTableEditor d_tableEd;
	/**
	 * Length unit used both when showing points and when rebuilding them on save, so coordinates
	 * round-trip in one unit.
	 */
	private Unit d_uLen;
	
	// CONSTRUCTOR

	public ProfListDlg(JFrame owner, Unit uLen) {
		super(owner, Intl.intl("Edit Solid Profiles"), 9);
		
		d_uLen = uLen;
		// Unit suffix appended to the three coordinate headers.
		String uLenStr = " (" + uLen.toString() + ")";
		String[] headers =
			new String[] { Intl.intl("ID"), Intl.intl("X") + uLenStr,
				Intl.intl("Y") + uLenStr, Intl.intl("Z") + uLenStr,
				Intl.intl("ORIENT"), Intl.intl("QUANTITY")};
		Class<?>[] classes =
			new Class<?>[] { String.class, Double.class, Double.class,
				Double.class, String.class, IQuantity.class};
		d_tableEd = new guiTableEditor(guiTableUtil.fixedColumnTable(
			headers, classes), 30);
		d_tableEd.getTable().setNullValuesAllowed(false);
		
		guiTable table = d_tableEd.getTable();
		// Column 4 offers only the six orientation strings, and these all parse back to a nonzero
		// axis.
		table.setColumnOptions(4,
			new String[] { ior2str(1), ior2str(-1), ior2str(2), ior2str(-2),
				ior2str(3), ior2str(-3)} );
		
		// Quantity column choices are every quantity, custom ones included, that passes this type
		// filter.
		Predicate<Quantity> quantFilter = new QuantityUtil.TypeFilter(256L);
		List<IQuantity> quantities = QuantityUtil.generateAllQuantities(
			EltaBex.getApp().getMediator(), quantFilter,  /*includeCustom*/
				true);
		table.setColumnOptions(5, quantities);
		
		// Sets one shared 50-pixel preferred width on the Double and String renderers before the
		// columns are autosized.
		Dimension szDef = ((DefaultTableCellRenderer)
			table.getDefaultRenderer( Double.class) ).getPreferredSize();
		szDef.width = 50;
		((DefaultTableCellRenderer)
			table.getDefaultRenderer( Double.class) ).setPreferredSize(szDef);
		((DefaultTableCellRenderer)
			table.getDefaultRenderer( String.class) ).setPreferredSize(szDef);
		table.autoSizeColumns(50);
		
		Container c = getDialogPane();
		c.setLayout(new BorderLayout());
		c.add(d_tableEd, BorderLayout.CENTER);
	}

	// METHODS
	
	public void init(ProfList profList) {
		int row = 0;
		for(ProfRec rec : profList.flatten()) {
			setRow(row, rec);
			row++;
		}
	}
	
	/**
	 * Fills one row, reading the point in d_uLen so the X, Y and Z values agree with the column
	 * headers.
	 */
	private void setRow(int row, ProfRec rec) {

		TableModel tMod = d_tableEd.getTable().getModel();

		IQuantity m = rec.getQuantity();
		UnitPoint3D upPt = rec.getPoint();
		Point3d pt = upPt.getPoint3dValue(d_uLen);

		tMod.setValueAt(rec.getName(), row, 0);
		tMod.setValueAt(pt.x, row, 1);
		tMod.setValueAt(pt.y, row, 2);
		tMod.setValueAt(pt.z, row, 3);
		tMod.setValueAt(ior2str(rec.getIOR()), row, 4);
		tMod.setValueAt(m, row, 5);
	
	}
	
	public void taskSaveTo(
		UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
		PyroMod pyMod, ProfList profList) {
		
		List<ProfRec> newProfs = new ArrayList<>();
		
		guiTable table = d_tableEd.getTable();
		// The last table row is not saved; rows 0 through rowCount-2 become profiles in table
		// order.
		int n = table.getRowCount() - 1;
		for (int row = 0; row < n; row++) {
			String id = (String) table.getValueAt(row, 0);
			double x = (Double) table.getValueAt(row, 1);
			double y = (Double) table.getValueAt(row, 2);
			double z = (Double) table.getValueAt(row, 3);
			int ior = str2ior((String) table.getValueAt(row, 4));
			IQuantity q = (IQuantity) table.getValueAt(row, 5);
			UnitPoint3D pt = new UnitPoint3D(x, y, z, d_uLen);
			ProfRec prof = new ProfRec(id, ior, q, pt);
			newProfs.add(prof);
		}

		// Records, in the undo session, the replacement of the list's objects with the rebuilt
		// records.
		guiOutputUtil.taskReplaceObjs(undo, profList, newProfs);

	}

	@Override
	public boolean validateData (boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}
		// Disallow duplicate ID strings
		guiTable table = d_tableEd.getTable();
		List<String> ids = new ArrayList<>();
		// Uses the same row range as taskSaveTo, so only rows that would be saved are checked.
		int n = table.getRowCount() - 1;
		for (int i = 0; i < n; i++) {
        	String id = (String) table.getValueAt(i, 0);
			// IDs are compared case-insensitively.
			String idUp = id.toUpperCase();
			// Example: IDs "Prof1" and then "PROF1" both become "PROF1", so the second stops
			// validation with a message quoting it as typed.
			if (ids.contains(idUp)) {
				String msg = Intl.intl("Error: Duplicate ID ")
					+ "\"" + id + "\"\n"
					+ Intl.intl("Please enter a unique ID for each profile.");
				showMessageBox(msg);
				requestFocusHack();
				return false;
			}
			ids.add(idUp);
		}
		return true;
	}
	
	/**
	 * Inverse of ior2str; for example "Y-" gives -2, and any other string gives 0, which ior2str
	 * shows as "?".
	 */
	private int str2ior(String s) {
		if(s.equals("X+")) return  1;
		if(s.equals("X-")) return -1;
		if(s.equals("Y+")) return  2;
		if(s.equals("Y-")) return -2;
		if(s.equals("Z+")) return  3;
		if(s.equals("Z-")) return -3;
		return 0;
	}
	
	/**
	 * The magnitude picks the axis (1 X, 2 Y, 3 Z) and the sign picks the direction.
	 */
	private String ior2str(int ior) {
		switch(ior) {
		case  1: return "X+";
		case -1: return "X-";
		case  2: return "Y+";
		case -2: return "Y-";
		case  3: return "Z+";
		case -3: return "Z-";
		default: return "?";
		}
	}
	
}
