/*
 * Runs a modal dialog that lists zones beside a ZonePnl editor and offers new, rename and delete
 * actions. init must be called before use: it stores the manager, hands it to the rename action,
 * passes the panel and actions to the base dialog, then sets which actions are enabled. Selection
 * changes re-check that enablement. The new action adds a zone in an undo session and then
 * refreshes the list. setPreview renders the chosen zone together with the leakage areas currently
 * in the panel's table.
 */
package eltabex.gui.zones;

import static eltabex.Intl.intl;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.actions.Undo;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;

public class ZoneDlg extends ManagerDlg<Zone, ZoneMgr> {
	private static final long serialVersionUID = 3512251011518955295L;
	
	private final ZonePnl d_pnl;
	/**
	 * Stays null until init runs, and every action is disabled while it is null.
	 */
	private ZoneMgr d_mgr;

	private final Action d_new = new NewAction(),
						 d_rename = new RenameAction<Zone>(this),
						 d_delete = new DeleteAction();
	private final Action[] d_actions = { d_new, d_rename, d_delete };
	
	public ZoneDlg(JFrame owner, PyroMod mediator) {
		super(owner, intl("Edit Zones"), true);
		
		d_pnl = new ZonePnl(mediator);
		setResizable(true);
	}
	
	private void updateActions() {
		// A selection index of -1 means no row is selected, so rename and delete stay disabled.
		int selIx = getList().getSelectedIx();
		d_new.setEnabled(d_mgr != null);
		d_rename.setEnabled(d_mgr != null && selIx > -1);
		d_delete.setEnabled(d_mgr != null && selIx > -1);
	}
	
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		
		updateActions();
	}
	
	public void init(ZoneMgr mgr, Zone init) {
		d_mgr = mgr;
		((RenameAction) d_rename).init(mgr);
		super.init(d_mgr, d_pnl, d_actions, init);
		
		// Runs after the base init so that enablement reflects the manager and whatever selection
		// init produced.
		updateActions();
	}
	
	private class NewAction extends guiAction {
		private static final long serialVersionUID = 183129389776201158L;
		public NewAction() {
			super(intl("New")+"...");
		}
		public void actionPerformed(ActionEvent evt) {
			// When preSave returns false the action stops before the name dialog opens.
			if (!preSave()) return;
			
			NewDlg<Zone> dlg = new NewDlg<>(d_mgr, Zone.class, intl("zone"));
			if (dlg.doModal() == 1) {
				// A default Point3d puts the new zone at the origin (0, 0, 0).
				final Zone zone = new Zone(dlg.getName(), new Point(new Point3d()));
				PyroMod domain = d_mgr.getDomain();

				// Adding and selecting share one "New Zone" undo session, so a single undo reverts
				// both.
				domain.getTaskManager().exec(() -> {
					try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(intl("New Zone"))) {
						AddTask.add(undo, d_mgr, zone);
						SelectTask.select(undo, domain, zone);
					}
				});

				getList().updateModelView(d_mgr);
				getList().select(zone);
				// Clears the modified flag so the panel does not treat the newly shown zone as an
				// unsaved edit.
				d_pnl.getEditorPanel().setModified(false);
				updateActions();
			}
		}
	}
	
	@Override public void setPreview(Zone obj, boolean showDiff) {
		// render the zone together with the leakage areas currently edited in the panel
		BridgeList bridges = new BridgeList();
		
		// The leakage rows go into this fresh BridgeList rather than the model's, so previewing
		// never changes the stored bridges.
		d_pnl.previewLeakTblMdl(obj, bridges);
		List<IPyroObject> renderList = bridges.flatten().stream().collect(Collectors.toList());
		
		renderList.add(obj);
		
		getPreviewPnl().setRecord(renderList, showDiff, "");
	}
}
