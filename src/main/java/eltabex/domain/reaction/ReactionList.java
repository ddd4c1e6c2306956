/*
 * Groups reactions in a Composite and manages which of them are active, where a reaction's active
 * flag is its enabled state. Changes to the active set run as undo-session tasks that first
 * capture the currently active reactions so that undo can restore them. Adding a reaction through
 * add deactivates it.
 */
package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;

import thunderheadeng.gui.framework.UndoFramework;

public class ReactionList extends Composite<Reaction> implements Serializable {
	private static final long serialVersionUID = 1L;

	@Deprecated private List<Reaction> d_changes;
	@Deprecated private boolean d_trackChanges;
	@Deprecated private transient List<Reaction> d_reactionsBeforePaste;
	@Deprecated private transient Reaction d_activeReacBeforePaste;
		
	public ReactionList() {
		this(Intl.intl("Reactions"));
		d_trackChanges = false;
		d_changes = null;
	}

	public ReactionList(String name) {
		super(name, Reaction.class);
	}


	public List<Reaction> getActiveReactions() {
		// Returns a new list, so a caller's copy does not follow later activation changes.
		return flatten().stream().filter(r->r.isActive()).collect(Collectors.toList());
	}

	public void taskSetActiveReaction(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			Reaction newActive) {

		// Captured before the task runs; undo clears every flag and then reactivates exactly this
		// set.
		List<Reaction> oldReactions = getActiveReactions();

		class ReactionActivator {
			
			public void run() {
				setActiveReaction(newActive);
			}
			public void undo() {
				setActiveReactionList(oldReactions);
			}
		}
		ReactionActivator reactionActivator = new ReactionActivator();
		Tasks.taskConvertToUndoOpAndPerform(undo, reactionActivator::run, reactionActivator::undo);

	}


	public void taskSetActiveReactions(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			List<Reaction> newActives) {

		List<Reaction> initialActives = getActiveReactions();
		// The callback clears every flag before activating the given collection, so it replaces
		// the active set as a whole instead of adding to it.
		Tasks.taskReplaceRef(undo, initialActives, newActives, this::setActiveReactionList);
	}

	private void setActiveReactionList(Collection<Reaction> activateReacs) {
		clearActiveReactionList();
		for (Reaction r : activateReacs) {
			r.setActive(true);
		}
	}

	private void clearActiveReactionList() {
		for (Reaction r : flatten()) {
			r.setActive(false);
		}
	}

	/**
	 * Makes the given Reaction the only active one.
	 */
	public void setActiveReaction(Reaction r){
		// After the clear, every flattened reaction is inactive, so r ends as the only active one.
		List<Reaction> actives = getActiveReactions();
		clearActiveReactionList();
		actives.stream().filter(activeReac->!activeReac.getReacType().equals(r.getReacType()))
						 .forEach(activeReac->activeReac.setActive(false));
		r.setActive(true);
	}

	@Override
	public String toString() {
		StringBuffer str= new StringBuffer();
		str.append(getClass().getSimpleName());
		str.append(Arrays.toString(getMembers().toArray()));
		return str.toString();
	}


	@Override
	public boolean add(IPyroObject obj) {
		
		// Anything other than a reaction or a nested reaction list is rejected with an exception
		// that names its class.
		if(!(obj instanceof Reaction || obj instanceof ReactionList)) {
			throw new IllegalArgumentException(obj.getClass().getName());
		}
		if(super.add(obj)) {
			// Only a directly added reaction is deactivated; the members of a nested list keep
			// their flags.
			if(obj instanceof Reaction) {
				((Reaction)obj).setActive(false);
			}
			return true;
		}
		return false;
	}


	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
