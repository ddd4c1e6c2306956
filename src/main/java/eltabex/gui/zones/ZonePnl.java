/*
 * Edits one zone: a read-only name, tags, colour, a location point and a table of leakage areas to
 * every other zone. init fills the fields from a zone, and editing is disabled for a null zone or
 * the outer zone. commit runs one undoable task that writes colour, location, leaks and tags back.
 * preview applies colour and location to a preview object after validation. LeakTblMdl keeps a map
 * from each other zone to its area, and its save replaces the zone's Leak bridges in a given
 * BridgeList with ones built from that map.
 */
package eltabex.gui.zones;

import static eltabex.Intl.intl;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.TagEditor;
import eltabex.gui.actions.Undo;
import eltabex.gui.geom.GeomGuiUtil;
import eltabex.gui.geom.Point3DPanel;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.SortCache;

public class ZonePnl extends guiPanel implements IEditor<Zone> {
	private static final long serialVersionUID = -1186846390114269095L;
	
	private final guiTextField d_nameFld;
	private final TagEditor d_tagsFld;
	private final ColorButton d_colorBtn;
	private final Point3DPanel d_pointPnl;
	private final LeakTblMdl d_leakTblMdl;
	private final guiTable d_leakTable;
	
	private final PyroMod d_mediator;
	
	public ZonePnl(PyroMod mediator) {
		super(new GridBagLayout());

		d_mediator = mediator;
		
		guiLabel nameLbl = new guiLabel(intl("Name:"));
		d_nameFld = new guiTextField();
		// The name is only displayed here and is not written back by save or commit.
		d_nameFld.setEditable(false);
		
		guiLabel tagsLbl = new guiLabel(intl("Tags:"));
		d_tagsFld = new TagEditor();
		
		guiLabel colorLbl = new guiLabel(intl("Color:"));
		d_colorBtn = new ColorButton();
		d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());
		
		d_pointPnl = new Point3DPanel(null, false);
		
		TitleSeparator geomLbl = new TitleSeparator(intl("Location")),
				leakLbl = new TitleSeparator(intl("Leakage Areas"));

		d_leakTblMdl = new LeakTblMdl();
		d_leakTable = new guiTable(d_leakTblMdl, JTable.AUTO_RESIZE_OFF);
		guiTableEditor tblEditor = new guiTableEditor(d_leakTable, 0);
		// Every change to the leak table marks the panel modified and reports the change to
		// listeners, which is what keeps the dialog's preview current.
		d_leakTblMdl.addTableModelListener(e -> { setModified(true); changed(this, d_leakTable); });
		d_leakTable.setPreferredScrollableViewportSize(new Dimension(300, 100));
		
		// row is incremented before each label, so the first layout row is 1.
		int row = 0;
		row++; GridBagUtil.add(this, nameLbl, 0, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_nameFld, 1, row, 1, 1, 0, 6, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		row++; GridBagUtil.add(this, tagsLbl, 0, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_tagsFld.getEditor(), 1, row, 1, 1, 0, 6, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		row++; GridBagUtil.add(this, colorLbl, 0, row, 1, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_colorBtn, 1, row, 1, 1, 0, 6, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
		row++; GridBagUtil.add(this, leakLbl, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		row++; GridBagUtil.add(this, tblEditor, 0, row, 2, 1, 0, 12, 6, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
		row++; GridBagUtil.add(this, geomLbl, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		row++; GridBagUtil.add(this, d_pointPnl, 0, row, 2, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
	}
	
	public guiPanel getEditorPanel() { return this; }
	/**
	 * Returns null if validation fails. Otherwise it writes colour and location into previewObj;
	 * leakage areas reach the preview through previewLeakTblMdl instead.
	 */
	public Zone preview(Zone previewObj) {
		if (!validateData(false, false)) return null;
		
		save(previewObj);

		return previewObj;
	}

	/**
	 * Turns a zone's geometry into an x, y, z triple and back. EmptyGeom reads as zeros and is
	 * returned unchanged when rebuilt, so saving a location never gives an empty geometry a point.
	 */
	private static class LocProp extends GeomGuiUtil.AGeomProp<IGeom> {
		protected double[] saveData(IGeom geom) {
			if (geom instanceof Point) {
				return new double[] { ((Point)geom).loc.x, ((Point)geom).loc.y, ((Point)geom).loc.z };
			} else {
				// assume EmptyGeom
				assert geom instanceof EmptyGeom;
				return new double[] { 0, 0, 0 };
			}
		}
		protected IGeom constructGeom(IGeom baseGeom, double[] data) {
			if (baseGeom instanceof EmptyGeom) return baseGeom;
			return new Point(new Point3d(data[0], data[1], data[2]));
		}
	}
	
	public void init(Zone dataObj) {
		setEnabled((dataObj != null) && !dataObj.isOuter());
		if (dataObj != null) {
			d_nameFld.setText(dataObj.getName());
			d_tagsFld.initTags(dataObj);
			d_colorBtn.setColor(dataObj.getColor());
			// Reads the three coordinates of the single zone in Geometry.LU units.
			UnitDouble[] loc = GeomGuiUtil.getDataVals(Collections.singleton(dataObj), new LocProp(), 3, Geometry.LU);
			d_pointPnl.setX(loc[0]);
			d_pointPnl.setY(loc[1]);
			d_pointPnl.setZ(loc[2]);
			
			d_leakTblMdl.load(dataObj, d_mediator);
		}
		// Runs for a null zone as well, so the panel always starts out unmodified.
		setModified(false);
	}
	public Zone commit(final Zone dataObj) {
		// The outer zone is returned untouched and no task runs.
		if (dataObj.isOuter()) return dataObj;

		final PyroMod domain = EltaBex.getApp().getMediator();
    	// Colour, location, leaks and tags are all written inside one "Edit Zone" undo session, so
    	// a single undo reverts the whole edit.
    	Task editTask = () -> {
	    	try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(intl("Edit Zone"))) {
	    		undo.insertEntry_breakChain();

		    	save(dataObj);
		    	// Writes into the mediator's live bridge list, replacing this zone's earlier
		    	// leaks.
		    	d_leakTblMdl.save(dataObj, EltaBex.getApp().getMediator().getBridges());
			    d_tagsFld.taskUpdateTags(domain, undo, List.of(dataObj));
	    	}
	    };

	    EltaBex.getApp().getMediator().getTaskManager().exec(editTask);
		
		setModified(false);
		
		return dataObj;
	}
	protected void save(Zone dataObj) {
		if (dataObj.isOuter()) return;
		
		dataObj.setColor(d_colorBtn.getColor());
		UnitDouble[] loc = { d_pointPnl.x(), d_pointPnl.y(), d_pointPnl.z() };
		GeomGuiUtil.setDataVals(Collections.singleton(dataObj), new LocProp(), Geometry.LU, loc);
	}
	
	public void previewLeakTblMdl(Zone zone, BridgeList bridges) {
		// save but do not commit
		d_leakTblMdl.save(zone, bridges);
	}
	
	private static class LeakTblMdl extends AbstractTableModel {
		private static final long serialVersionUID = 7104561013331363347L;
		
		private static final int COL_ZONE = 0,
										COL_LEAK_AREA = 1;
		/**
		 * The unit that areas are shown and entered in; stored values are converted to it for
		 * display.
		 */
		private final Unit d_areaUnit = EltaBex.getApp().getUnitSystem().getUnit(68);
		
		/**
		 * The table rows: every zone except the one being edited, in sorted order.
		 */
		private SortCache<Zone> d_sortedZones;
		/**
		 * Identity-keyed map holding only nonzero areas; a zone with no entry shows 0.
		 */
		private Map<Zone, UnitDouble> d_leaks;
		
		public LeakTblMdl() {
			d_leaks = new LinkedIdentityHashMap<>();
			d_sortedZones = new SortCache<>(Collections.EMPTY_LIST);
		}
		
		public void load(Zone zone, PyroMod mediator) {
			// The edited zone is filtered out so it cannot leak into itself.
			Collection<Zone> zones = mediator.getZoneMgr().flatten((o) -> o != zone);
			d_sortedZones = new SortCache<>(Util.sort(zones));
			d_leaks.clear();
			// Each leak is keyed by the zone on its far side; if two leaks reach the same zone,
			// the later one overwrites the earlier.
			for (Leak leak : LeakUtil.getLeaks(mediator, zone)) {
				Zone otherZone = leak.otherZone(zone);
				d_leaks.put(otherZone, leak.area);
			}
			
			fireTableDataChanged();
		}
		/**
		 * Removes all of the zone's leaks from bridges, then adds one Leak per map entry. With an
		 * empty map the zone ends up with no leaks in that list.
		 */
		public void save(Zone zone, BridgeList bridges) {
			// remove old bridges
			List<Leak> oldLeaks = new ArrayList<>(LeakUtil.getLeaks(bridges, zone));
			bridges.removeAll(oldLeaks);
			
			// add new leakage areas
			List<Leak> newLeaks = new ArrayList<>(d_leaks.size());
			for (Map.Entry<Zone, UnitDouble> entry : d_leaks.entrySet()) {
				Leak leak = new Leak(zone, entry.getKey(), entry.getValue());
				newLeaks.add(leak);
				
			}
			bridges.addAll(newLeaks);			
		}
		
		public int getRowCount() { return  d_sortedZones.size(); }
		public int getColumnCount() { return 2; }
		
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case COL_ZONE: return String.class;
				case COL_LEAK_AREA: return Double.class;
				default: return null;
			}
		}
		public String getColumnName(int column) {
			switch (column) {
				case COL_ZONE: return intl("Zone");
				case COL_LEAK_AREA: return intl("Leak Area")+" ("+d_areaUnit+")";
				default: return null;
			}			
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Column 1 is COL_LEAK_AREA, so only the area column can be edited.
			return columnIndex == 1;
		}
		
		public Object getValueAt(int rowIndex, int columnIndex) {
			Zone zone = d_sortedZones.get(rowIndex);
			switch (columnIndex) {
			case COL_ZONE: return zone.getName();
			case COL_LEAK_AREA: {
				UnitDouble la = d_leaks.get(zone);
				return (la == null) ? 0d : la.getValue(d_areaUnit);
			}
			default: return null;
			}
		}
		/**
		 * Negative input is ignored and fires no event. A null or zero value removes the row's
		 * entry, so save emits no Leak for that zone. For example, entering 2.5 stores 2.5 in the
		 * area unit, and entering 0 later deletes it.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			if (columnIndex != COL_LEAK_AREA) return;
			
			Double val = (Double) value;
			if ((val != null) && (val < 0)) return;
			
			Zone zone = d_sortedZones.get(rowIndex);
			if ((val != null) && (val != 0)) {
				d_leaks.put(zone, new UnitDouble(val, d_areaUnit));
			} else {
				d_leaks.remove(zone);
			}
			
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
