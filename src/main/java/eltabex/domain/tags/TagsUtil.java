/*
 * Resolves tag names into Tag objects, creating the missing ones. Changes the tag sets of taggable
 * objects through undoable operations, and converts between tag sets and delimited text. Edits go
 * either through EditTagsDirectOp, whose perform returns its own inverse, or through
 * AddRemoveTagsTask, whose run/undo pair is registered with Tasks.taskConvertToUndoOpAndPerform.
 * Both store and restore whole tag sets per object rather than single tags.
 */
package eltabex.domain.tags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class TagsUtil {
	//returns the tags for the given names, adding the ones that don't exist yet
	public static Set<Tag> taskAddRequiredTags(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, TagRoot dataRoot, Set<String> tagStrings) {
		// Each name becomes a pair of its Tag and whether it already existed. Example: a root
		// holding "exit", given {"exit","zone"}, creates only "zone", yet returns both tags in the
		// input's order.
		List<Pair<Tag, Boolean>> tagsPresentList = queueNewTagIds(dataRoot, tagStrings);
		
		
		//get the inserts, and do them in one bulk operation.
		Set<Tag> inserts = tagsPresentList.stream()
			//skip tags that already exist
			.filter(kvPair -> !kvPair.v2)
			.map(pair -> pair.v1)
			.collect(Collectors.toCollection(LinkedHashSet::new));

		AddTask.add(undo, dataRoot, inserts);
		
		//report the updated tags.
		return tagsPresentList.stream()
			.map(p -> p.v1)
			.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
	}

	/**
	 * Lookup is an exact key match on the root's name map; no trimming or case folding happens
	 * here.
	 */
	private static List<Pair<Tag, Boolean>> queueNewTagIds(TagRoot dataRoot, Set<String> ids){
		List<Pair<Tag, Boolean>> tagIsPresentList = new ArrayList<>();
		
		Map<String, Tag> currTags = dataRoot.getNameToTagMap();
		
		//iterate through the tags, fetching the value for the id if it exists, making a new tag if it doesn't.
		//we'll determine if we need to insert in a second operation
		for (String id : ids) {
			if (currTags.containsKey(id)) {
				tagIsPresentList.add(new Pair<>(currTags.get(id), true));
			}
			else {
				tagIsPresentList.add(new Pair<>(new Tag(id), false));
			}
		}
		return tagIsPresentList;
	}
	
	/**
	 * Every object whose tags differ receives the same assignTags set instance, and objects
	 * already equal are skipped. The op's perform result, which is the inverse, becomes the undo
	 * entry.
	 */
	public static void taskEditTagsDirect(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, Collection<ITaggable> editObjs, Set<Tag> assignTags) {
		if (editObjs.isEmpty()) return;
		
		// Don't need to save the results because this operation will not
		// create or remove, and the edit operations will be on Tag objects used.
		undo.insertEntry(new EditTagsDirectOp(editObjs, assignTags).perform());
	}
	
	private static class EditTagsDirectOp implements UndoFramework.UndoOp{
		private final List<Pair<ITaggable, Set<Tag>>> d_tags;
		
		public EditTagsDirectOp(Collection<ITaggable> taggables, Set<Tag> tags) {
			this(organizeTags(taggables, tags));
		}
		
		private static List<Pair<ITaggable, Set<Tag>>> organizeTags(Collection<ITaggable> taggables, Set<Tag> assignTags){
			List<Pair<ITaggable, Set<Tag>>> filteredUpdates = new ArrayList<>(taggables.size());
			for (ITaggable obj : taggables) {
				// Set.equals compares contents, so an object already holding equal tags in another
				// set instance is left out.
				if (!obj.getTags().equals(assignTags)) {
					filteredUpdates.add(new Pair<>(obj, assignTags));
				}
			}
			return filteredUpdates;
		}
		
		private EditTagsDirectOp(List<Pair<ITaggable, Set<Tag>>> tags) {
			d_tags = tags;
		}
		
		@Override
		public UndoFramework.UndoOp perform() {
			List<Pair<ITaggable, Set<Tag>>> oldTags = new ArrayList<>(d_tags.size());
			for (Pair<ITaggable, Set<Tag>> taggableAndTags : d_tags) {
				ITaggable obj = taggableAndTags.v1;
				oldTags.add(new Pair<>(obj, obj.getTags()));
				obj.setTags(taggableAndTags.v2);
			}
			return new EditTagsDirectOp(oldTags);
		}

		@Override
		public boolean isMajor() {
			return true;
		}
	}
	
	private static class AddRemoveTagsTask{
		private final List<ITaggable> d_taggables;
		private final Set<Tag> d_addTags;
		private final Set<Tag> d_removeTags;
		
		private List<Pair<ITaggable, Set<Tag>>> d_oldTags = null;
		

		private AddRemoveTagsTask(Collection<ITaggable> taggables, Set<Tag> addTags, Set<Tag> removeTags) {
			d_taggables = new ArrayList<>(taggables);
			d_addTags = addTags;
			d_removeTags = removeTags;
		}
		
		private void run() {
			Map<Set<Tag>, Set<Tag>> tagCache = new HashMap<>();
			
			d_oldTags = new ArrayList<>(d_taggables.size());
			for (ITaggable obj : d_taggables) {
				// An object that already has every added tag and none of the removed ones would
				// end up unchanged, so it is skipped and not recorded for undo.
				if (!d_addTags.stream().anyMatch(t -> !obj.getTags().contains(t)) && 
					!d_removeTags.stream().anyMatch(obj.getTags()::contains)) {
					continue;
				}
				
				d_oldTags.add(new Pair<>(obj, obj.getTags()));
				Set<Tag> tagsForObj = new LinkedIdentityHashSet<>(obj.getTags()) ;
				tagsForObj.addAll(d_addTags);
				// Removal runs after addition, so a tag listed in both sets ends up absent.
				tagsForObj.removeAll(d_removeTags);
				if (tagsForObj.isEmpty()) {
					// An empty result is replaced by the shared immutable empty set.
					tagsForObj = Collections.emptySet();
				}
				
				// Objects whose resulting sets are equal share the first such instance, since
				// putIfAbsent returns the cached set when an equal key exists.
				Set<Tag> tags = tagCache.putIfAbsent(tagsForObj, tagsForObj);
				if (tags == null) {
					tags = tagsForObj;
				}
				obj.setTags(tags);
			}
		}
		
		private void undo() {
			// Restores in reverse order of the changes. It needs run to have filled d_oldTags
			// first.
			for (Pair<ITaggable, Set<Tag>> entry : d_oldTags.reversed()) {
				entry.v1.setTags(entry.v2);
			}
			d_oldTags = null;
		}
	}
	
	public static void taskAddRemoveTags(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, 
			Collection<ITaggable> editObjs, Set<Tag> addTags, Set<Tag> removeTags) {
		if (editObjs.isEmpty()) return;
		// With nothing to add or remove, or no objects, no undo entry is created.
		if (addTags.isEmpty() && removeTags.isEmpty()) return;
		
		AddRemoveTagsTask task = new AddRemoveTagsTask(new ArrayList<>(editObjs), addTags, removeTags);
		
		Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
	}

	/**
	 * Joins with single spaces and no escaping, so only names without spaces, commas or semicolons
	 * survive a round trip through splitStrings.
	 */
	public static String renderTagsAsString(Set<String> tags){
		return String.join(" ", tags);
	}
	
	public static Set<String> tagsToStrings(Collection<Tag> tags){
		return tags.stream()
				.map(tag -> tag.getName())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Splits on runs of spaces, commas and semicolons, lowercases with Locale.ROOT, drops empty
	 * pieces such as the one before a leading separator, and keeps first occurrences in order.
	 * Example: " Exit,Zone;exit" gives {"exit","zone"}.
	 */
	public static Set<String> splitStrings(String input){
		return Stream.of(input.split("[ ,;]+"))
				.map(s -> s.trim().toLowerCase(Locale.ROOT))
				.filter(s -> !s.isEmpty())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	

}
