package eltabex.gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SetNameTask;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiAction;

/**
 * Action to rename a domain object and refresh the dialog list.
 */
public class RenameAction<T extends INamed, MgrT extends Composite<T>>
   extends guiAction {
   private static final long serialVersionUID = -3997701728956750319L;
   private final ManagerDlg<T, MgrT> d_owner;
   private MgrT d_mgr;
   private final boolean d_checkFilenameSafe;

   /**
    * Construct the rename action object for this dialog.
    * 
    * @param owner the dialog which owns this action
    */
   public RenameAction(ManagerDlg<T, MgrT> owner) {
      this(owner, false);
   }

   /**
    * Construct the rename action object for this dialog.
    * 
    * @param owner the dialog which owns this action
    * @param checkFilenameSafe if true, require that the name be safe for using
    * as part of a filename.
    */
   public RenameAction(ManagerDlg<T, MgrT> owner, boolean checkFilenameSafe) {
      super(Intl.intl("Rename") + "...");
      d_owner = owner;
      d_checkFilenameSafe = checkFilenameSafe;
   }

   public void init(MgrT mgr) {
      d_mgr = mgr;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // Lets the dialog commit pending edits first; a false result cancels the rename before any
      // prompt appears.
      if (!d_owner.preSave()) {
         return;
      }

      final PyroMod domain = d_mgr.getDomain();

      int selIx = d_owner.getList().getSelectedIx();
      final T rec = d_owner.getList().getItem(selIx);
      String newName = null;
      // Keeps prompting until the name validates or the user cancels, so an invalid entry never
      // reaches the task manager.
      while (true) {
         newName = JOptionPane.showInputDialog(d_owner, Intl.intl("Name") + ": ",
               rec.getName());
         if (newName == null) {
            return;
         }
         try {
            // The validated result replaces the typed text, so the name that is stored may differ
            // from what was entered.
            newName = Util.validateName(domain, rec, newName);
            // The ".tmp" suffix checks the name as it would appear inside a real filename.
            if (d_checkFilenameSafe && !checkIfNameIsFilenameSafe(newName)) {
               throw new Exception(Intl.intl("Invalid character in name."));
            }
         } catch (Exception exc) {
            JOptionPane.showMessageDialog(d_owner, exc.getLocalizedMessage(),
                  Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            continue;
         }
         break;
      }
      
      // The lambda needs an effectively final copy, because newName is reassigned inside the loop.
      final String finalNewName = newName;
      domain.getTaskManager().exec(() -> {
         // The try-with-resources closes the undo session, so the rename is one undoable step
         // named "Rename".
         try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack()
               .begin(Intl.intl("Rename"))) {
            SetNameTask.setName(undo, rec, finalNewName);
         }
      });

      // Refreshes the editor and the list after the task is run, so both show the new name.
      d_owner.initItem(rec);
      d_owner.getList().updateModelView(d_mgr);
   }

   /**
    * Returns false only when the path API rejects the name; this does not check whether the file
    * could be created.
    */
   private boolean checkIfNameIsFilenameSafe(String name) {
      try {
         String fn = new File(name + ".tmp").getPath();
         Paths.get(fn);
         return true;
      } catch (InvalidPathException e) {
         return false;
      }
   }
}
