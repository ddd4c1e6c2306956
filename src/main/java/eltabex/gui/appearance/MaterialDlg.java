/*
 * Material pick-list dialog that connects the application's material database to a generic
 * material dialog and supplies its create, import, remove, remove-unused and commit actions. Each
 * action gets the mediator from the running application and wraps its changes in a Task run
 * through the mediator's task manager, paired with undo entries or undo sessions. The new and
 * import tasks record exceptions in a local list that is checked once exec returns, and only the
 * first one is shown. Edited attributes are merged into the material and written back to the
 * library file.
 */
package eltabex.gui.appearance;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.IActionOp;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;

/**
 * A pick list of materials.
 */
public class MaterialDlg extends AMaterialDialog<Material, MaterialDB>
{
    /**
     * automatically generated serial ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new MaterialDlg with a default selected material.
     *
     * @param parent the parent frame
     * @param title the dialog title
     * @param texDB the database of appearances to use
     * @param init the initial material, or <code>null</code>.
     * @param includeNull if true, a "null" material choice is allowed.
     */
    public MaterialDlg(JFrame parent, String title, MaterialDB texDB,
            Material init, boolean includeNull)
    {
        // Events come from the application mediator, so the application must already be running
        // when the dialog is built.
        super(parent, title, EltaBex.getApp().getMediator().getEvents(),
                Material.class, texDB, init, includeNull);
    }

    @Override
    protected void actionNew(ActionEvent e)
    {
        // A false result from preSave ends the action before the user is prompted or anything is
        // created.
        if (!preSave())
        {
            return;
        }
        // create op task
        List<Exception> exceptions = new ArrayList<>();
        PyroMod mod = EltaBex.getApp().getMediator();
        // create op
        Task op = () -> {
            // attempt to get a name for the new material
            String name = JOptionPane.showInputDialog(
                    MaterialDlg.this, Intl.intl("Enter material name:"));
            // A cancelled input dialog gives null and ends the task before any undo entry is made.
            // An empty name is replaced by the localized untitled name.
            if (name == null)
            {
                return;
            }
            try
            {
                // insert undo entry
                mod.undoStack().insertEntry_breakChain();
                // create the new material
                if (name.equals(""))
                {
                    name = Intl.intl("untitled");
                }

                // materials are created with empty properties
                IMatAttrs matAttrs = newAttrs(null);
                // newAttrs gets no texture here, whereas actionImport passes the texture loaded
                // from the image file.
                Material newMat = new Material(name, matAttrs);

                // save the material
                d_texDB.add(newMat);
                // The material is added to the database and imported into it before setChoice
                // selects it.
                d_texDB.importToDB(newMat);

                // then set this material as the choice
                setChoice(newMat);
            }
            catch (Exception exp)
            {
                // Errors are stored rather than thrown so the dialog can report them after the
                // task runs. The single try block means at most one is ever recorded.
                exceptions.add(exp);
            }
        };
        // exec the task
        mod.getTaskManager().exec(op, 1);
        if (!exceptions.isEmpty())
        {
            showException(exceptions.get(0),
                    Intl.intl("Error creating material."));
        }
    }

    @Override
    protected void actionImport(ActionEvent e)
    {
        if (!preSave())
        {
            return;
        }
        // browse for file
        guiJFXFileChooser chooser = new guiJFXFileChooser(null,
                PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF), null,
                Boolean.valueOf(true), Boolean.valueOf(true),
                Boolean.valueOf(false),
                d_texDB.getFileFilters());
        // A null or empty result from the multi-select dialog means nothing was chosen, so nothing
        // is stored or created.
        List<File> texfiles = chooser.showOpenMultipleDialog();
        if (texfiles == null || texfiles.isEmpty())
        {
            return;
        }

        // The folder of the first chosen file becomes the remembered open directory, even if the
        // import later fails.
        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, texfiles.get(0).getParent());
        // create a list of new materials
        final List<Material> newMaterials = new ArrayList<>(texfiles.size());
        // create option task
        List<Exception> exceptions = new ArrayList<>();
        PyroMod mod = EltaBex.getApp().getMediator();
        // create op
        Task op = () -> {
            try
            {
                // Ensures only the first imported material becomes the current choice and sets the
                // image button's default file.
                boolean selected = false;
                // create material for each file
                for (File texFile : texfiles)
                {
                    // get the image
                    IImage img = ImageManager.getImage(
                            texFile.getAbsolutePath(),
                            3,
                            0);

                    // get the texture
                    String name = FilenameManager.splitFilename(
                        texFile.getName())[0];
                    // The name is the first element of the split file name, and the texture wraps
                    // the image in repeated mode.
                    Texture diffTex = Texture.repeated(img, "uvset");
                    // materials are created with empty properties
                    IMatAttrs matAttrs = newAttrs(diffTex);
                    Material newMat = new Material(name, matAttrs);

                    // create a new material around the texture
                    // and add it to the database
                    mod.undoStack().insertEntry_breakChain();

                    // add to list
                    d_texDB.add(newMat);
                    // Each file gets its own undo entry before it is added and imported. Because
                    // the catch sits outside the loop, a failure stops the remaining files and
                    // leaves the earlier ones imported.
                    d_texDB.importToDB(newMat);
                    newMaterials.add(newMat);

                    // select first imported material
                    if (!selected)
                    {
                        setChoice(newMat);
                        selected = true;
                        // set default dir
                        SwingUtilities.invokeLater(() -> {
                            // The image button update is posted to the Swing event thread because
                            // this code runs inside the task.
                            getImageBtnListener().setDefaultFile(texFile);
                        });
                    }
                }
            }
            catch (Exception exp)
            {
                exceptions.add(exp);
            }
        };
        // exec the task
        mod.getTaskManager().exec(op, 1);
        if (!exceptions.isEmpty())
        {
            showException(exceptions.get(0),
                    Intl.intl("Error importing material."));
        }
    }

    @Override
    protected void actionRemoveUnused(ActionEvent e)
    {
        PyroMod mod = EltaBex.getApp().getMediator();
        List<Material> unused = new ArrayList<>();
        // Candidates are materials not in the in-use set that are also stored locally, so entries
        // held in the global database are never deleted here.
        Set<Material> inuse = mod.getInUseAppearances();
        Predicate<Material> filter = Filters.< Material >reject(inuse).
            and((mat -> mod.getAppearances().isLocal(mat)));
        unused = new ArrayList<>(
                mod.getAppearances().flatten(Material.class, filter));
        if (unused.isEmpty())
        {
            // If no local unused material exists, nothing is deleted and a warning is shown
            // instead.
            JOptionPane.showMessageDialog(this,
                    Intl.intl("All unused appearances are stored "
                            + "in the global database and will not be deleted."),
                    Intl.intl("Delete Warning"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // prompt user to delete unused materials
        final IActionOp delOp = Actions.prepareDeleteTask(
                d_texDB.getDomain(),
                unused);
        // A null op from prepareDeleteTask ends the action without queuing a task.
        if (delOp == null)
        {
            return;
        }

        Task delTask = () -> {
            // Try-with-resources closes the undo session, so the whole deletion is recorded under
            // one named undo step.
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = mod.undoStack().begin(
                        Intl.intl("Remove Unused Appearances")))
            {
                delOp.accept(undo);
            }
        };
        // exec the task
        mod.getTaskManager().exec(delTask, 1);
    }

    @Override
    protected void actionRemove(ActionEvent e)
    {
        // With no current choice there is nothing to remove.
        if (d_choice == null)
        {
            return;
        }
        String id = d_choice.getName();

        // display modal warning before deleting permanent materials
        if (d_texDB.isPermanent(d_choice))
        {
            // Permanent database materials need an extra HTML-formatted confirmation because their
            // removal cannot be undone.
            String msg = String.format(Intl.intl(
                    "Permanently remove database appearance: %s?<br>"
                        + "<b>NOTE:</b> This operation cannot be undone."),
                    id);
            msg = "<html>" + msg + "</html>";
            String title = Intl.intl("Remove Appearance?");
            int choice = JOptionPane.showConfirmDialog(
                MaterialDlg.this, msg,
                title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

            // Any answer other than yes, including closing the dialog, cancels the removal.
            if (choice != JOptionPane.YES_OPTION)
            {
                return;
            }
        }
        // prompt user to delete material
        final IActionOp delRunner = Actions.prepareDeleteTask(
                d_texDB.getDomain(),
                Arrays.asList(d_choice));
        if (delRunner == null)
        {
            return;
        }

        // items must be immediately deleted from db files
        PyroMod mod = EltaBex.getApp().getMediator();
        // isPermanent is checked again to pick the kind of task: permanent items use an unnamed
        // session that breaks the undo chain, and session-only items use a named undoable session.
        if (d_texDB.isPermanent(d_choice))
        {
            // one time task
            Task oneTimeTask = () -> {
                try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = mod.undoStack().begin(""))
                {
                    // The chain break is inserted before the delete runs, so the permanent removal
                    // is kept apart from earlier undo steps.
                    undo.insertEntry_breakChain();
                    delRunner.accept(undo);
                }
            };
            mod.getTaskManager().exec(oneTimeTask, 1);
        }
        // items only exist in current session
        else
        {
            Task task = () -> {
                try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = mod.undoStack().begin(
                    Intl.intl("Remove Appearance")))
                {
                    // Session-only materials are deleted inside the named session, so this removal
                    // appears in the undo history as one step.
                    delRunner.accept(undo);
                }
            };
            mod.getTaskManager().exec(task, 1);
        }
    }

    @Override
    protected void commitMaterial(final Material entry, UnitDouble width,
            UnitDouble height, IMatAttrs previewAttrs,
            final Component source)
    {
        PyroMod mod = EltaBex.getApp().getMediator();
        Task op = () ->
        {
            // The undo entry is inserted outside the try, so it exists even when saving to the
            // file fails.
            mod.undoStack().insertEntry_breakChain();
            try
            {
                // The size is applied before the attributes are merged, and all of it happens
                // inside the task.
                entry.setSize(width, height);
                // update material attributes
                MatAttrs attrs = (MatAttrs) entry.getAttributes();
                // Preview attributes are merged into the material's current ones, limited to the
                // settable properties, and the result replaces the material's attributes.
                attrs = attrs.mergeWith(
                    previewAttrs,
                    MatAttrs.getSettableProps());
                entry.setAttributes(attrs);
                // save to libraries file
                mod.getAppearances().updateFile(entry);
            }
            catch (final IOException exp)
            {
                // IO errors are reported on the Swing event thread, anchored to the source
                // component. Other exception types are not caught here.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PyroGuiUtil.showError(source, Intl.intl("Error"),
                                Intl.intl("Error saving appearance to file."),
                                exp);
                    }
                });
            }
        };
        mod.getTaskManager().exec(
                op,
                1);
    }

    @Override
    protected MaterialDlg.ImageBtnListener getImageBtnListener()
    {
        // All dialogs share the single INSTANCE listener, so a default file set through one dialog
        // is seen by the others.
        return MaterialDlg.ImageBtnListener.INSTANCE;
    }

    @Override
    protected IUnitSrc getLengthUnit()
    {
        // Each unit getter looks up its unit source in UnitSystem by a fixed index.
        return UnitSystem.getSource(0);
    }

    @Override
    protected IUnitSrc getPercentageUnit()
    {
        return UnitSystem.getSource(84);
    }

    @Override
    protected IUnitSrc getUnitlessUnit()
    {
        return UnitSystem.getSource(28);
    }

}
