/*
 * Copies model checks between the current model and library files. The constructor fills the
 * model-side list from the check manager's flattened checks, and `init` receives the preference
 * keys. Copying in either direction goes through `copyListSelection`, which clones the selected
 * checks, renames any name clash with a numbered suffix and reloads the target list. Checks copied
 * into the model are then added, with their tags, inside one undoable task. Checks copied into the
 * library only mark it unsaved until `serialize` writes the list. `deserialize` reads either a
 * stored check list or the checks inside a saved `.psm` model.
 */
package eltabex.gui.auditing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagsUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.util.Util;

import thunderheadeng.gui.ALibraryDlg;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

public class ModelCheckLibraryDlg extends ALibraryDlg<ModelCheck> {
    /**
     * Checks of the library that is open now. `deserialize` and `resetLibModel` replace the list,
     * so the field is not final.
     */
    private List<ModelCheck> d_libModel;
    /**
     * Working list behind the model-side `JList`. Copy and delete calls edit this list directly,
     * while the domain itself changes only through the tasks they start.
     */
    private final List<ModelCheck> d_curModel;
    private final PyroMod d_domain;
    private final String d_predefinedLibInstallPath;
    private final String d_predefinedLibAppDataPath;
    /**
     * Library file extension. It is passed to the base dialog and is also the suffix of the
     * default name offered when saving.
     */
    private final static String libExt = "pslib";

    public ModelCheckLibraryDlg(JFrame owner, EltaBex app) {
        super(owner, app, Intl.intl("Model Check Libraries"), libExt);
        d_domain = app.getMediator();
        d_curModel = new ArrayList<>();
        d_predefinedLibInstallPath = new File(d_app.getInstallDir()).getPath();
        d_predefinedLibAppDataPath = new File(d_app.getAppDataDir()).getPath();
        // The model list starts from the manager's flattened checks, taken once when the dialog is
        // built.
        d_curModel.addAll(d_domain.getModelCheckMgr().flatten());
        d_libModel = new ArrayList<>();
        loadList(d_curModel, d_modelObjs, ModelCheck.class);
        init(PyroPrefs.PREF_LASTLIBRARY,
                PyroPrefs.LastFDSDatabaseDirProp,
                ModelCheck.class);
    }

    @Override
    protected void loadFromLibrary() {
        d_app.beginWaitCursor();
        // The copy runs first, on the calling thread, so the model list already shows the clones.
        // The returned clones are then the objects the task adds. With no selection, `added` is
        // empty and the task only opens and closes its undo step.
        List<ModelCheck> added = this.copyListSelection(d_libObjs, d_modelObjs, d_curModel);
        d_domain.getTaskManager().exec(() -> {
            try (var undo = d_domain.undoStack().begin(Intl.intl("Add Checks"))) {
                for (ModelCheck check : added) {
                    // Each check's tag names are passed to `TagsUtil.taskAddRequiredTags` along
                    // with the domain's tags. The returned set of `Tag` objects is then assigned
                    // to the check before it is added.
                    Set<Tag> tags = TagsUtil.taskAddRequiredTags(undo, d_domain.getTags(), check.getTags().stream().map(NamedPyroObject::getName).collect(Collectors.toSet()));
                    TagsUtil.taskEditTagsDirect(undo, List.of(check), tags);
                    AddTask.add(undo, d_domain.getModelCheckMgr(), check);
                }
                // All the added checks are selected in the same undo step as the additions.
                SelectTask.select(undo, d_domain, added);
            }
        });
        d_app.endWaitCursor();
    }

    @Override
    protected void saveToLibrary() {
        d_app.beginWaitCursor();
        // Copies the selection into the library list. The library is flagged unsaved only when at
        // least one check was copied, and nothing is written to disk here.
        if (!(copyListSelection(d_modelObjs, d_libObjs, getLibModel())).isEmpty()) {
            setUnsaved(true);
        }
        d_app.endWaitCursor();
    }

    @Override
    protected File serialize(List<ModelCheck> checks, boolean prompt) {
        // Saves to the current library path without asking. A chooser opens only when that file
        // does not exist or `prompt` is true. Its default name is the first part from
        // `FilenameManager.splitFilename` joined with `.pslib`.
        File f = new File(d_currentLib);
        if (!f.exists() || prompt) {
            guiJFXFileChooser chooser = new guiJFXFileChooser(String.format("%s.%s", FilenameManager.splitFilename(d_currentLib)[0], libExt), PyroPrefs.get(PyroPrefs.LastFDSDatabaseDirProp), null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, FileFilters.EXT_FILTER_PSLIB);
            f = chooser.showSaveDialog();
        }
        // A null file from the chooser ends the save with nothing written and a null result.
        if (f == null) {
            return null;
        }
        // If writing fails, a warning is shown and the stack trace printed, but `f` is still
        // returned. The result alone therefore does not show whether the write succeeded.
        try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new FileOutputStream(f))) {
            oos.writeObject(checks);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this.getParent(), e.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
            e.printStackTrace();
        }

        return f;
    }

    @Override
    protected List<ModelCheck> deserialize(String filename, boolean showWarnings) {
        List<ModelCheck> newLibModel;
        try (FileInputStream fis = new FileInputStream(filename);
             BufferedInputStream bis = new BufferedInputStream(fis)) {
            // A `.psm` file holds a whole serialized model, so the checks are taken from its
            // manager's flattened list. Any other file is read as a bare `List<ModelCheck>`
            // through an unchecked cast.
            if (filename.endsWith(".psm")) {
                EltaBexObjectInputStream ois = new EltaBexObjectInputStream(bis, false, Optional.of(new File(filename)));
                newLibModel = new ArrayList<>(((Serialized) ois.readObject()).modelCheckManager.<ModelCheck>flatten(ModelCheck.class));
            } else {
                EltaBexObjectInputStream ois = new EltaBexObjectInputStream(bis, false);
                newLibModel = (List<ModelCheck>)ois.readObject();
            }
        } catch (ClassNotFoundException | IOException cnfe) {
            // On a read or class-loading error the method returns null and leaves `d_libModel` as
            // it was. The warning dialog appears only when `showWarnings` is true.
            if (showWarnings) {
                JOptionPane.showMessageDialog(this.getParent(), cnfe.getLocalizedMessage(), Intl.intl("Error"), JOptionPane.WARNING_MESSAGE);
            }
            cnfe.printStackTrace();
            return null;
        }
        // A successful read replaces the open library's list.
        d_libModel = newLibModel;
        return newLibModel;
    }

    @Override
    protected void decorateCells(ALibraryDlg<ModelCheck>.ManagerRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        var obj = (IPyroObject) value;
        r.setText(Util.getName(obj));

    }

    @Override
    protected void deleteModObjs() {
        // The selected rows leave the working list first. `Actions.prepareDeleteTask` then builds
        // the domain deletion, and when it returns null the method returns without running any
        // task.
        List<ModelCheck> deleted = deleteObjs(d_modelObjs, d_curModel);
        if (!deleted.isEmpty()) {
            var delOp = Actions.prepareDeleteTask(d_domain, deleted);
            if (delOp == null) {
                return;
            }
            Task t = () -> {
                try (var undo = d_domain.undoStack().begin(Intl.intl("Delete Objects"))) {
                    delOp.accept(undo);
                }
            };
            d_domain.getTaskManager().exec(t);
        }
    }

    @Override
    protected void deleteLibObjs() {
        if (!deleteObjs(d_libObjs, d_libModel).isEmpty()) {
            setUnsaved(true);
        }
    }

    /**
     * Returns the name unchanged when no item in the target has it. Otherwise it appends " (n)",
     * counting n up from 1 until the name is free; the comparison is by exact, case-sensitive
     * `equals`. Example: a target holding "Walls" and "Walls (1)" yields "Walls (2)".
     */
    private String getNewName(ModelCheck namedObj, Collection<? extends ModelCheck> containerCopiedTo) {
        String baseName = namedObj.getName();
        String newName = baseName;
        boolean alreadyExists;
        int i = 1;
        do {
            alreadyExists = false;
            for (INamed o : containerCopiedTo) {
                if (o.getName().equals(newName)) {
                    alreadyExists = true;
                    break;
                }
            }
            if (alreadyExists) {
                newName = baseName + " (" + (i++) + ")";
            }
        } while (alreadyExists);
        return newName;
    }

    /**
     * Returns the clones placed in the target list, in selection order, or an empty list when
     * nothing is selected.
     */
    public List<ModelCheck> copyListSelection(JList<ModelCheck> jlistBeingCopied, JList<ModelCheck> jlistCopiedTo, List<ModelCheck> containerCopiedTo) {
        List<ModelCheck> objsToCopy = jlistBeingCopied.getSelectedValuesList();
        if (objsToCopy.isEmpty()) {
            return Collections.emptyList();
        }
        Map<ModelCheck, ModelCheck> replacements = new LinkedHashMap<>();
        for (ModelCheck check : objsToCopy) {
            String newName = getNewName(check, containerCopiedTo);
            // Every copy is a clone, even when its name is free, so the source object itself never
            // enters the target list.
            ModelCheck newCheck = check.clone();
            if (!newName.equals(check.getName())) {
                newCheck.setName(newName);
            }
            replacements.put(check, newCheck);
        }
        // Each original in the selection list is replaced by its clone at the same index, so the
        // returned list keeps the selection order.
        for (var check : replacements.keySet()) {
            int replIndex = objsToCopy.indexOf(check);
            objsToCopy.remove(replIndex);
            objsToCopy.add(replIndex, replacements.get(check));
        }
        containerCopiedTo.addAll(objsToCopy);
        loadList(containerCopiedTo, jlistCopiedTo, ModelCheck.class);
        return objsToCopy;
    }

    /**
     * Removes the selected items from `model` by `equals`, reloads the list and returns the
     * removed items. When nothing is selected it returns a new empty list.
     */
    protected List<ModelCheck> deleteObjs(JList<ModelCheck> jlist, List<ModelCheck> model) {
        List<ModelCheck> objs = jlist.getSelectedValuesList();
        if (objs.isEmpty()) {
            return new ArrayList<>();
        }

        for (ModelCheck obj : objs) {
            model.remove(obj);
        }

        loadList(model, jlist, ModelCheck.class);
        return objs;
    }

    @Override
    protected List<ModelCheck> getLibModel() {
        return d_libModel;
    }

    @Override
    protected void resetLibModel() {
        d_libModel = new ArrayList<>();
    }

    @Override
    protected PyroMod getDomain() {
        return d_domain;
    }

    /**
     * The library filter comes first, then the second filter, matching the two kinds of file
     * `deserialize` accepts.
     */
    @Override
    protected FileChooser.ExtensionFilter[] getFileFilter() {
        FileChooser.ExtensionFilter[] filters = new FileChooser.ExtensionFilter[2];
        filters[0] = FileFilters.EXT_FILTER_PSLIB;
        filters[1] = FileFilters.EXT_FILTER_ELTABEX;
        return filters;
    }

    @Override
    protected String getPredefinedPath() {
        return d_predefinedLibInstallPath;
    }

    @Override
    protected String getAppDataPath() {
        return d_predefinedLibAppDataPath;
    }
}
