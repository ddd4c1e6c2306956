/*
 * A modal dialog lists the HVAC components of one HvacList and offers New, Rename and Delete
 * actions on them, with an editor for the selected item. Until init supplies the list, the list
 * reference is null and all three actions stay disabled. New asks for a type and name in a reused
 * sub-dialog, adds the built component inside one undo session run by the model's task manager,
 * then refreshes the list and selects the new item. Type maps each combo choice to its component
 * class and constructor.
 */
package eltabex.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;

public class HvacManagerDlg extends ManagerDlg<IHvacObject,HvacList> {
  private static final long serialVersionUID = -3811235398216606102L;

  /**
   * Holds New, Rename and Delete in that fixed order; updateActions and init reach them by index,
   * so reordering the array breaks both.
   */
  private final Action[] d_actions;
  private final IEditor d_editor;

  private HvacList d_mgr;
  private NewDlgHvac d_newDlg;

  public HvacManagerDlg( final JFrame owner, final PyroMod mod, final UnitSystem usys ) {
    super(owner,Intl.intl("Edit HVAC"),true);
    d_editor = new HvacEditor(mod,usys);
    d_actions = new Action[]{
      new NewAction(),new RenameAction<>(this),new DeleteAction()
    };
    d_mgr = null;
    updateActions();
  }

  /**
   * New needs only a list, while Rename and Delete also need a selected row, meaning an index
   * above -1.
   */
  public void updateActions() {
    d_actions[0].setEnabled(d_mgr!=null);
    d_actions[1].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);
    d_actions[2].setEnabled(d_mgr!=null && getList().getSelectedIx()>-1);
  }

  @Override
  public void valueChanged( final ListSelectionEvent evt ) {
    // The base class handles the selection first, then the action states are re-evaluated for the
    // new selection.
    super.valueChanged(evt);
    updateActions();
  }

  public void init( final HvacList mgr, final IHvacObject init ) {
    d_mgr = mgr;
    ((RenameAction)d_actions[1]).init(mgr);
    super.init(d_mgr,d_editor,d_actions,init);
    updateActions();
  }

  private class NewAction extends guiAction {
    private static final long serialVersionUID = -8429755501175962407L;

    public NewAction() {
      super(Intl.intl("New..."));
    }
    @Override
    public void actionPerformed( final ActionEvent e ) {
      // If preSave reports failure, the click ends here and no component is created.
      if(!preSave())
        return;
      // Created on the first click and kept for later clicks, bound to the list current at that
      // time.
      if(d_newDlg==null) {
        d_newDlg = new NewDlgHvac(HvacManagerDlg.this,d_mgr);
      }
      // 1 means the dialog was confirmed
      if(d_newDlg.doModal()!=1)
        return;
      final IHvacObject rec = d_newDlg.createNewComponent();
      assert rec!=null;
      final PyroMod domain = d_mgr.getDomain();
      // The add runs through the task manager inside a try-with-resources undo session, so the
      // session is closed even if AddTask throws and the addition becomes one undoable step.
      domain.getTaskManager().exec(() -> {
        try (UndoFramework<PyroMod,IPyroObject,IPyroObject,Undo>.UndoSession undo=domain.undoStack().begin(Intl.intl("New HVAC Component"))) {
          AddTask.add(undo,d_mgr,rec);
        }
      });
      // The view is rebuilt from the model before selecting the new record, so the record is
      // present in the list when it is selected.
      getList().updateModelView(d_mgr);
      getList().select(rec);
      updateActions();
    }
  }

  protected static enum Type {
    /**
     * getType and createNewComponent switch over these same four constants and must stay in step
     * with them.
     */
    AIRCOIL("AIRCOIL"), FAN("FAN"), FILTER("FILTER"), LEAK("LEAK");
    public final String fdsKey;
    private Type( final String fdsKey ) {
      this.fdsKey = fdsKey;
    }
    public Class<? extends IHvacObject> getType() {
      switch(this) {
      case AIRCOIL: return HvacAircoil.class;
      case FAN: return HvacFan.class;
      case FILTER: return HvacFilter.class;
      case LEAK: return HvacLeak.class;
      default: assert false; return null;
      }
    }
    public IHvacObject createNewComponent( final String name ) {
      switch(this) {
      case AIRCOIL: return new HvacAircoil(name);
      case FAN: return new HvacFan(name);
      case FILTER: return new HvacFilter(name);
      case LEAK: return new HvacLeak(name);
      default: assert false; return null;
      }
    }
  }

  private static class NewDlgHvac extends NewTypeDlg<IHvacObject,Type> {
    private static final long serialVersionUID = -1205262744754657282L;

    public NewDlgHvac( final Window owner, final HvacList mgr ) {
      super(owner,Intl.intl("New HVAC Component"),mgr,Intl.intl("Type:"),new guiComboBox<>(HvacManagerDlg.Type.values()));
    }
    @Override
    protected String getNameSuggestion( final PyroMod domain, final HvacManagerDlg.Type type ) {
      // Suggestions come from the name registry for the chosen component class.
      return domain.getNames(type.getType()).generateName();
    }
    @Override
    protected void validateName( final PyroMod domain, final HvacManagerDlg.Type type, final String name ) throws Exception {
      // Uniqueness is checked only in the chosen type's registry; a registered name throws
      // NameInUseException.
      if(domain.getNames(type.getType()).isRegistered(name))
        throw new NameInUseException();
    }
    public IHvacObject createNewComponent() {
      // Builds a new component of the selected type with the entered name; the caller adds it to
      // the list.
      return getSelectedType().createNewComponent(getSelectedName());
    }
  }
}
