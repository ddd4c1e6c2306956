/*
 * Manager dialog for heat detector link models, with New, Library, Rename and Delete actions. init
 * must run before New, Rename or Delete are enabled, because d_heatMgr is null until then. Each
 * list selection change recomputes which actions are enabled. New asks for a name, then adds and
 * selects the model in one undo session through the domain's task manager, and refreshes the list.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;

public class HeatLinkModelManagerDlg extends ManagerDlg{

	private static final long serialVersionUID = -7747337896907429802L;
	/**
	 * Order matters: index 0 is New, 2 is Rename and 3 is Delete, read by position. Library at 1
	 * is never toggled here.
	 */
	private final Action[] d_actions;	
	private final IEditor d_editor;
	private HeatLinkModelMgr d_heatMgr;
	private JFrame d_owner;
	
	public HeatLinkModelManagerDlg(JFrame owner){
		super(owner, Intl.intl("Heat Detector Models"), true);
		d_owner = owner;
		
		d_actions = new Action[]{ 
				new NewAction(), 
				new LibraryAction(HeatLinkModel.class),
				new RenameAction<>(this),  
				new DeleteAction() };
		
		d_editor = new HeatLinkModelPanel(this);
		
		setPreviewTypes("PROP","RAMP");
	}
	
	private void updateActions(){
		// -1 means no row is selected.
		int selIx = getList().getSelectedIx();
		d_actions[0].setEnabled(d_heatMgr != null);
		// Rename and Delete need both a manager and a selected row; New needs only the manager.
		d_actions[2].setEnabled(d_heatMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_heatMgr != null && selIx > -1);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent evt){
		// Base handling runs first, then enablement is recomputed for the new selection.
		super.valueChanged(evt);
		updateActions();			
	}
	
	public void init(HeatLinkModelMgr heatMgr, HeatLinkModel heat){
		
		d_heatMgr = heatMgr;
		((RenameAction<HeatLinkModel>)d_actions[2]).init(heatMgr);
		super.init(d_heatMgr, d_editor, d_actions, heat);
		// Enablement is recomputed now that d_heatMgr is set.
		updateActions();
	}
	
	
	private class NewAction extends guiAction{
		private static final long serialVersionUID = 2455904156008757164L;
		
		public NewAction(){ super(Intl.intl("New") + "..."); }
		
		public void actionPerformed(ActionEvent evt){	
			// Creation stops when preSave returns false.
			if(preSave()==false) return;
			
			PyroMod domain = d_heatMgr.getDomain();
			NewHeatLinkModelDlg dlg = new NewHeatLinkModelDlg(domain);						
			// Only a dialog result of 1 goes on to create the model.
			if(dlg.doModal() == 1){
				
				HeatLinkModel newHeatLinkModel =
						new HeatLinkModel(dlg.getHeatLinkName());
				
				domain.getTaskManager().exec(() -> {
					// Add and select share one undo session, so one undo reverts both.
					// Try-with-resources closes the session.
					try(var undo = domain.undoStack().begin(Intl.intl("New Heat Detector Link Model"))){
						AddTask.add(undo, d_heatMgr, newHeatLinkModel);
						SelectTask.select(undo, domain, newHeatLinkModel);
					}
				});
				
				getList().updateModelView(d_heatMgr);
				getList().select(newHeatLinkModel);
				// The new model is shown unmodified, so it is not treated as holding unsaved
				// edits.
				d_editor.getEditorPanel().setModified(false);
				
				updateActions();
			}
		}
	}
}
