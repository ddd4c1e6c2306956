package eltabex.domain.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashSet;

/**Tagged objects are not the same as objects that can be sorted or placed into groups because:
 * 1. Sorting objects into groups, the objects are effectively owned by another object and can
 * only belong to one group (if any.)
 * 2. Sorting objects into groups confer some UI manipulation abilities, grouping/realizing.
 * */
public interface ITaggable extends IDirectDependent {
	/**
	 * CAN RETURN AN EMPTY SET.
	 * */
	Set<Tag> getTags();
	
	/**
	 * CAN HANDLE AN EMPTY SET
	 * */
	void setTags(Set<Tag> tags);
	
	static void addTagsToDepSnapshot(ITaggable taggable, DepList deps) {
		// Tags are listed as weak links, so a tag is a dependency of the taggable without owning
		// it.
		deps.add(DLink.WEAK, taggable.getTags());
	}
	
	static void taskReplaceTagDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, 
			IPyroObject old, IPyroObject replacement, ITaggable dependent) {
		// Nothing is recorded when the replaced object is not a tag.
		if (old instanceof Tag oldTag) {
			var repl = new Object() {
				//holds the most recent old tags fetched from getTags.
				private Set<Tag> oldTags = null;
				private void undo() {
					if (oldTags != null) {
						dependent.setTags(oldTags);
						oldTags = null;
					}
				}
				
				private void run() {
					if (dependent.getTags().contains(oldTag)) {
						// The set is kept as is and not copied, and later changes are made on new
						// sets, so it can be restored on undo.
						oldTags = dependent.getTags();
						
						if (replacement != null) {
							List<Tag> tagsList = new ArrayList<>(oldTags);
							// The replacement is put at the old tag's index so tag order is kept.
							int replacementIx = tagsList.indexOf(oldTag);
							tagsList.set(replacementIx, (Tag)replacement);
							// If the replacement is already among the tags, the identity set keeps
							// one copy and the set shrinks.
							dependent.setTags(new LinkedIdentityHashSet<>(tagsList));
						}
						else {
							LinkedIdentityHashSet<Tag> newTags = new LinkedIdentityHashSet<>(oldTags);
							newTags.remove(oldTag);
							dependent.setTags(newTags);
						}
					}
				}
			};
			
			Tasks.taskConvertToUndoOpAndPerform(undo, repl::run, repl::undo);
		
		}
	}	
	
	static <T extends IPyroObject> boolean removeInvalidTagReplacements(T old, Set<T> objs) {
		if (old instanceof Tag) {
			// Tag replacements may only be tags or null; the return value tells whether the old
			// object was a tag.
			Util.keepIfNullOrMatchesType(objs, Tag.class);
			return true;
		}
		else {
			return false;
		}
	}


}
