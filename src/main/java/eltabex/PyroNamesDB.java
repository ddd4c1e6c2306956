/*
 * Produces new names for a batch of named objects through NamesDB.generateNames and a
 * NameGenerator. When the objects are already in the model, their current names are given to the
 * generator as accepted names. The second overload keeps one shared base name when all objects
 * share a name. Otherwise it builds each name from that object's own name, rejecting names already
 * handed out in the batch.
 */
package eltabex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.INamed;

import thunderheadeng.util.Filters;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.NamesDB;
import thunderheadeng.util.theUtil;

public class PyroNamesDB extends NamesDB {
	private static final long serialVersionUID = 6720933778221151162L;

	/**
	 * Every object gets a name built from baseName; with objsInModel false the accepted set is
	 * empty.
	 */
	public <T extends INamed> List<String> generateValidNames(
		Collection<T> objs, final String baseName, final boolean objsInModel
	) {
		return generateNames(objs, new INameGen<T>() {

			@Override
			public List<String> generate(NameGenerator gen, List<T> list) {
				// We should ignore names of objects when they are being moved outside the tree.
				Set<String> currNames = new HashSet<>();
				if (objsInModel) {
					for (T obj : list) {
						currNames.add(obj.getName());
					}
				}

				Predicate<String> acceptNames = Filters.accept(currNames);

				return gen.generateValidNames(list.size(), baseName, acceptNames);
			}

		});
	}

	public <T extends INamed> List<String> generateValidNames(
		Collection<T> objs, final boolean objsInModel
	) {
		return generateNames(objs, new INameGen<T>() {

			@Override
			public List<String> generate(NameGenerator gen, List<T> list) {
				// We should ignore names of objects when they are being moved outside the tree.
				Set<String> currNames = new HashSet<>();
				if (objsInModel) {
					for (T obj : list) {
						currNames.add(obj.getName());
					}
				}

				// This lambda accepts exactly the names in currNames, and it sees the removals
				// made in the loop below.
				Predicate<String> acceptNames = (s) -> currNames.contains(s);

				if (getUniformNames(list)) {
					return gen.generateValidNames(list.size(), list.get(0).getName(), acceptNames);
				} else {
					Set<String> newNamesSet = new HashSet<>();
					// newNamesSet grows during the loop, so each generated name differs from the
					// names given to earlier objects in the list.
					Predicate<String> rejectNames = (s) -> ! newNamesSet.contains(s);
					List<String> newNames = new ArrayList<>(list.size());
					for (T obj : list) {
						String name = gen.generateValidNames(1, obj.getName(), acceptNames, rejectNames).get(0);
						newNames.add(name);
						newNamesSet.add(name);
						// A name that was handed out is no longer accepted for later objects
						currNames.remove(name);
					}
					return newNames;
				}
			}

		});
	}

	/**
	 * An empty or single-element list counts as uniform; otherwise every name must equal the first
	 * according to theUtil.equal.
	 */
	private static boolean getUniformNames(List<? extends INamed> objs) {
		if (objs.isEmpty()) {
			return true;
		}
		String name = objs.get(0).getName();
		for (int m=1; m<objs.size(); m++) {
			if (! theUtil.equal(name, objs.get(m).getName())) {
				return false;
			}
		}
		return true;
	}

}
