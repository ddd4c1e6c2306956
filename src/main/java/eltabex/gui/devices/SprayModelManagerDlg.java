/*
 * Runs the modal dialog that manages spray models. init binds it to a spray model manager and
 * hands the list, a SprayModelPanel editor and four actions to the base ManagerDlg. After that,
 * each list selection change re-enables the actions. The New action asks for a name and picks or
 * creates a particle. It then adds the spray model in its own undoable task and selects it in the
 * list. init must run before New is used, because the actions read d_sprayMgr.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;

public class SprayModelManagerDlg extends ManagerDlg
{
	private static final long serialVersionUID = 1403854967012767479L;
	private final Action[] d_actions;
	private final IEditor d_editor;
	private SprayModelMgr d_sprayMgr;
	private JFrame d_owner;
	
	public SprayModelManagerDlg(JFrame owner)
	{
		super(owner, Intl.intl("Spray Models"), true);
		d_owner = owner;
		
		// Order matters because updateActions and init index this array: 0 is New, 2 is Rename and
		// 3 is Delete. The library action at 1 is never toggled here.
		d_actions =
			new Action[]{
			new NewAction(),
			new LibraryAction(SprayModel.class),
			new RenameAction<SprayModel>(this),
			new DeleteAction()
		};
		
		d_editor = new SprayModelPanel(this);
		setPreviewTypes("PROP", "RAMP");
	}
	
	/**
	 * New needs only a bound manager. Rename and Delete also need a selected row; an index of -1
	 * means none.
	 */
	private void updateActions()
	{
		int selIx = getList().getSelectedIx();
		
		d_actions[0].setEnabled(d_sprayMgr != null);
		d_actions[2].setEnabled(d_sprayMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_sprayMgr != null && selIx > -1);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		super.valueChanged(evt);
		updateActions();
	}
	
	public void init(SprayModelMgr sprayMgr, SprayModel init)
	{
		d_sprayMgr = sprayMgr;
		((RenameAction)d_actions[2]).init(sprayMgr);
		super.init(d_sprayMgr, d_editor, d_actions, init);
		updateActions();
	}
	
	private class NewAction extends guiAction
	{
		private static final long serialVersionUID = 4182152059864970394L;
		
		public NewAction()
		{
			super(Intl.intl("New") + "...");
		}
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// Stops when preSave returns false, before the name dialog opens.
			if(!preSave())
				return;
			
			NewSprayModelDlg dlg = new NewSprayModelDlg(d_sprayMgr);
			PyroMod domain = d_sprayMgr.getDomain();
			// Only a result of 1 creates anything; any other result leaves the domain untouched.
			if(dlg.doModal() == 1)
			{
				String name = dlg.getSprayModelName();
				
				@SuppressWarnings("unchecked")
				Collection<Particle> parts =
				(Collection<Particle>)domain.getPartList().flatten(SprayModel.getParticleFilter());
				
				Particle part;
				// When no particle passes the spray model filter, it creates a liquid water
				// particle with the WATER VAPOR species. That particle is added under its own "New
				// Particle" undo step, so the new spray model always has a particle to reference.
				if(parts.isEmpty())
				{
					part = new Particle(Intl.intl("Water_PART"),
							Particle.Type.LIQUID,
							new Output(10),
							null);
					
					ExSpec waterSpec = domain.getExSpecList().get("WATER VAPOR");
					part.setSpecies(waterSpec);
					
					domain.getTaskManager().exec(()->
					{
						try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("New Particle"))){
	  							AddTask.add(undo, domain.getPartList(), part);
	  							SelectTask.select(undo, domain, part);
	  						}
	  						});
				}
				else
					part = parts.iterator().next();
				
				SprayModel newSprayModel = new SprayModel(name, part);
				// The spray model goes in a second, separate undo step from the particle.
				domain.getTaskManager().exec(()->
				{
					try(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack().begin(Intl.intl("New Spray Model"))){
								AddTask.add(undo, d_sprayMgr, newSprayModel);
								SelectTask.select(undo, domain, newSprayModel);
							}
							});
				// Refreshes the list from the manager before selecting the new model, so the model
				// is present in the list. The editor is then marked unmodified.
				getList().updateModelView(d_sprayMgr);
				getList().select(newSprayModel);
				d_editor.getEditorPanel().setModified(false);
				updateActions();
			}
		}
	}
}
