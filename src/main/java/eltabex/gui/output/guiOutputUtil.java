package eltabex.gui.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

/**
 * Static utilities for output objects.
 */
public class guiOutputUtil {
    /**
     * replace the objects contained in a root with new ones.
     * @param <T> type to be replaced.
     * @param undo Undo session.
     * @param root Container
     * @param newObjs Replacement object list.
     */
    public static <T extends IPyroObject> void taskReplaceObjs(
        UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, 
        Composite<T> root, 
        Collection<? extends T> newObjs
    ){
        // Snapshot taken before the delete and add change the root's contents.
        List<T> oldObjs = new ArrayList<>(root.flatten());
        List<T> removed = new ArrayList<>();
        List<T> added = new ArrayList<>();
        // loop through all oldObjects
        for(T oldObj : oldObjs){
            // remove only those which are not in the new objects
            if(!newObjs.contains(oldObj) ){
                removed.add(oldObj);
            }
        }
        // loop through all new Objects
        for(T newObj : newObjs){
            // add only those which are not in the old objects
            if(!oldObjs.contains(newObj)){
                added.add(newObj);
            }
        }
        // perform the delete on this undoEdit
        Tasks.taskDelete(undo, removed);  
        // add the new objects to the undoEdit
        AddTask.add(undo, root, added);
    }
}
