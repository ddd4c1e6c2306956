/*
 * Appends a block of text to the model's unprocessed records as an undoable step and fires the
 * records-changed event. Blank text, or text already contained in the records, is left alone. The
 * anonymous op's added flag tells undo whether the last run appended anything, so undo never
 * strips text that was present beforehand.
 */
package eltabex.domain.tasks;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class InsertAdditionalRecordsTask {
	public static void insert(
			UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			PyroMod pyroMod,
			String toAdd) {
		var op = new Object() {
			// Whether the last run actually appended the records
			private boolean added;

			private void undo() {
				if (toAdd.trim().length()==0) return;
				if (!added) return;
				String existRecs = pyroMod.getUnprocessedRecords();
	    		if(existRecs.contains(toAdd)) {
	    			// replace removes every occurrence of the text; a separator inserted by run
	    			// stays behind.
	    			String newAddRecs = existRecs.replace(toAdd,"");
	    			pyroMod.setUnprocessedRecords(newAddRecs);
	    			pyroMod.getEvents().changed(pyroMod, PyroMod.EVT_UNPROC_RECS_CHANGED);
	    		} else {
	    			System.out.println(Intl.intl("Unable to undo changes to modified additional records."));
	    		}
			}

			private void run() {
				added = false;
				if (toAdd.trim().length()==0) return;
				String existRecs = pyroMod.getUnprocessedRecords();
	    		if(existRecs.contains(toAdd)) {
	    			System.out.println("proposed unprocessed records already present in this model");
	    			return;
	    		} else {
	    			StringBuilder newAddRecs = new StringBuilder(existRecs);
	    			// A separator is inserted only between existing text and the new block:
	    			// existing "A" plus "B" becomes "A", a line separator, then "B".
	    			if(existRecs.length()>0 && !existRecs.endsWith(System.getProperty("line.separator"))) {
	    				newAddRecs.append(System.getProperty("line.separator"));
	    			}
	    			newAddRecs.append(toAdd);
	    			pyroMod.setUnprocessedRecords(newAddRecs.toString());
	    			added = true;
	    			pyroMod.getEvents().changed(pyroMod, PyroMod.EVT_UNPROC_RECS_CHANGED);
	    		}
			}
		};
		Tasks.taskConvertToUndoOpAndPerform(undo, op::run, op::undo);
    }
}
