/*
 * Builds the Swing actions for views: saving and showing viewpoints, adding, resetting and
 * creating section boxes, duplicating views, setting the active view and adding new views. Each
 * action recomputes its enabled state and tooltip in updateEnabled, using the selection model and
 * the change events passed in. In actionPerformed it picks its targets from the selection (context
 * variants) or from the active view. It then queues the change as a Task on the domain's task
 * manager, inside a named undo session. Static helpers shared by the actions compute padded
 * section box bounds, create new views, add section boxes through ViewPropTask and swap box
 * geometry as a reversible undo op. Each action collects its targets before the task is queued, so
 * the task works on that snapshot.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JOptionPane;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetActiveViewTask;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.View.NavTool;
import eltabex.domain.view.ViewList;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.view.Viewpoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.framework.UndoFramework.UndoOp;
import thunderheadeng.gui.framework.UndoFramework.UndoSession;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ViewActions {
	/**
	 * A context flag picks between two forms: the context-menu form saves into the selected views
	 * or the views owning selected viewpoints, and the menu form saves into the active view only.
	 */
	public static class SaveViewpoint extends ComponentSensitiveAction {
		private static final long serialVersionUID = 2377655270982195770L;

		/**
		 * True for the context-menu form; only that form gets its name and tooltip from the
		 * selection, while the menu form gets its fixed tooltip and accelerator in the
		 * constructor.
		 */
		private final boolean d_context;

		public SaveViewpoint(boolean context) {
			super(Intl.intl("Save Viewpoint"));
			d_context = context;
			if (!d_context) {
				this.putValue(SHORT_DESCRIPTION, Intl.intl("Saves the current viewpoint to the active view."));
				this.putValue(Action.ACCELERATOR_KEY, Accelerators.SAVE_VIEWPOINT);
			}
		}

		/**
		 * Only the context form reacts, and only to selection changes; otherwise the enabled state
		 * is left as it was.
		 */
		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			if (d_context && selChanged) {
				final Pair<String, String> enText = getEnabledText(domain);
				setEnabled(enText != null);
				if (enText != null) {
					setName(enText.v1);
					this.putValue(SHORT_DESCRIPTION, enText.v2);
				}
			}
		}

		/**
		 * Returns null to mean disabled. A selection that holds exactly one view and passes the
		 * exclusivity test wins; failing that, any selected viewpoint is enough, even when other
		 * objects are selected too.
		 */
		private Pair<String, String> getEnabledText(final PyroMod domain) {
			final EltaBexSelectionModel sel = domain.getSelectionModel();
			final IFilteredCollection<View> selViews = sel.getSelected(View.class);

			if (selViews.isExclusive() && selViews.size() == 1) {
				return new Pair<>(Intl.intl("Save Viewpoint"), Intl.intl("Saves the current viewpoint to the selected view."));
			}
			else {
				final IFilteredCollection<Viewpoint> selCams = sel.getSelected(Viewpoint.class);
				if (!selCams.isEmpty()) {
					return new Pair<>(Intl.intl("Save Viewpoint"), Intl.intl("Saves the current viewpoint to the selected viewpoint(s)."));
				}
			}

			return null;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final PyroMod domain = EltaBex.getApp().getMediator();
			List<View> views;
			if (d_context) {
				// The LinkedHashSet keeps selection order and drops duplicates, so selecting view
				// A together with one of A's viewpoints yields just [A] and A is saved once.
				final Set<View> viewSet = new LinkedHashSet<>(domain.getSelectionModel().flattenSel(View.class));
				for (final Viewpoint cstate : domain.getSelectionModel().flattenSel(Viewpoint.class))
					viewSet.add((View)cstate.getParent());
				views = new ArrayList<>(viewSet);
			}
			else
				views = Arrays.asList(domain.getViews().getActiveView());

			doSave(domain, views);
		}

		private void doSave(final PyroMod domain, final List<View> views) {
			final Task t = () -> {
				// Try-with-resources closes the session once taskSaveViewState returns, so every
				// op it records is grouped under one "Save Viewpoint" undo entry.
				try (final UndoSession undo = domain.undoStack().begin(Intl.intl("Save Viewpoint"))) {
					EltaBex.getApp().getModelView().taskSaveViewState(undo, views);
				}
			};
			domain.getTaskManager().exec(t);
		}
	}

	/**
	 * Moves the scene camera to a view's stored viewpoint and navigation tool; it opens no undo
	 * session and queues no task.
	 */
	public static class ShowViewpoint extends ComponentSensitiveAction {
		private static final long serialVersionUID = -8747821806111685304L;

		private final boolean d_context;

		public ShowViewpoint(boolean context) {
			super(context ? Intl.intl("Show Selected Viewpoint") : Intl.intl("Show Viewpoint"));
			d_context = context;
			final String tt = d_context
					? Intl.intl("Resets the scene camera to the selected viewpoint.")
							: Intl.intl("Resets the scene camera to the viewpoint of the active view.");
			this.putValue(SHORT_DESCRIPTION, tt);
			if (!d_context)
				this.putValue(Action.ACCELERATOR_KEY, Accelerators.SHOW_VIEWPOINT);
		}

		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			setEnabled(getEnabled(domain));
		}

		/**
		 * The context form is enabled for one exclusively selected view that has a camera, or else
		 * for one exclusively selected viewpoint. The menu form needs the active view to have a
		 * camera.
		 */
		private boolean getEnabled(final PyroMod domain) {
			if (d_context) {
				final IFilteredCollection<View> views = domain.getSelectionModel().getSelected(View.class);
				if (views.size() == 1 && views.isExclusive() && views.iterator().next().get(View.PROP_CAMERA) != null)
					return true;

				final IFilteredCollection<Viewpoint> cams = domain.getSelectionModel().getSelected(Viewpoint.class);
				return cams.size() == 1 && cams.isExclusive();
			}
			else
				return domain.getViews().getActiveView().get(View.PROP_CAMERA) != null;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final EltaBex app = EltaBex.getApp();
			final PyroMod domain = app.getMediator();
			View view;

			if (d_context) {
				final IFilteredCollection<View> views = domain.getSelectionModel().getSelected(View.class);
				// Selected views take precedence; otherwise the first selected viewpoint's owner
				// is used, and the action stops if that owner is not a View.
				if (!views.isEmpty())
					view = views.iterator().next();
				else {
					final Viewpoint cstate = domain.getSelectionModel().getSelected(Viewpoint.class).iterator().next();
					if (!(cstate.getParent() instanceof View))
						return;
					view = (View)cstate.getParent();
				}
			}
			else
				view = domain.getViews().getActiveView();

			run(app, view);
		}

		/**
		 * Reads both the camera and the navigation tool from the view and passes them together to
		 * app.setView.
		 */
		private void run(final EltaBex app, final View view) {
			final Viewpoint cstate = view.get(View.PROP_CAMERA);
			final NavTool ntool = view.get(View.PROP_NAV_TOOL);
			app.setView(cstate, ntool);
		}
	}

	/**
	 * Adds a section box to views that lack one: to the selected views in the context form, or to
	 * the active view otherwise.
	 */
	public static class AddSectionBox extends ComponentSensitiveAction {
		private static final long serialVersionUID = 735067923511468190L;

		private final boolean d_context;

		public AddSectionBox(boolean context) {
			super(Intl.intl("Add Section Box"));
			d_context = context;
			if (!d_context)
				this.putValue(Action.ACCELERATOR_KEY, Accelerators.NEW_SECTION_BOX);
		}

		/**
		 * Passes only views without a section box, so views that already have one are skipped both
		 * when deciding enablement and when acting.
		 */
		private static Predicate<View> getViewFilter() {
			return v -> v.get(View.PROP_SECTION_BOX) == null;
		}

		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			// Enablement is recomputed only when the selection, some view's section box or the active
			// view changes, because those are the only inputs the text depends on.
			if (selChanged || events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW)) {
				final String text = getEnabledText(domain);
				if (text != null)
					this.putValue(SHORT_DESCRIPTION, text);
				setEnabled(text != null);
			}
		}

		/**
		 * The context form needs the selection to pass the exclusivity test over View and
		 * ViewList, plus at least one flattened view without a box; the tooltip is singular for
		 * one such view and plural for more.
		 */
		private String getEnabledText(final PyroMod domain) {
			if (d_context) {
				if (domain.getSelectionModel().getSelected(IPyroObject.class,
						View.class, ViewList.class).isExclusive()) {
					final Collection<View> views = domain.getSelectionModel().flattenSel(View.class, getViewFilter());
					if (!views.isEmpty()) {
						final String msg = views.size() == 1
								? Intl.intl("Add a section box to the selected view.")
									: Intl.intl("Add a section box to the selected views.");
						return msg;
					}
				}
			}
			else if (getViewFilter().test(domain.getViews().getActiveView()))
				return Intl.intl("Add a section box to the active view.");

			return null;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final EltaBex app = EltaBex.getApp();
			final PyroMod domain = app.getMediator();
			List<View> views;
			if (d_context)
				views = new ArrayList<>(domain.getSelectionModel().flattenSel(View.class, getViewFilter()));
			else
				views = Arrays.asList(domain.getViews().getActiveView());

			run(app, domain, views);
		}

		/**
		 * The boxes are created inside the task, so their bounds come from the model as it is when
		 * the task runs, not when the action fired.
		 */
		private void run(final EltaBex app, final PyroMod domain, final List<View> selViews) {
			final Task task = () -> {
				try (final UndoSession undo = domain.undoStack().begin(Intl.intl("Add Section Box"))) {
					taskAddSectionBox(app, domain, undo, selViews, true);
				}
			};

			// The extra task option flag is set only when the sole target is the active view;
			// otherwise the task runs with no options.
			int options = 0;
			if (selViews.size() == 1 && selViews.contains(domain.getViews().getActiveView()))
				options |= 0x20;
			domain.getTaskManager().exec(task, options);
		}
	}

	/**
	 * Replaces the geometry of section boxes with the padded bounds of the unclipped model: the
	 * selected boxes in the context form, or the active view's box otherwise.
	 */
	public static class ResetSectionBox extends ComponentSensitiveAction {
		private static final long serialVersionUID = 4332802972926192290L;

		private final boolean d_context;

		public ResetSectionBox(boolean context) {
			super(Intl.intl("Reset Section Box"));
			d_context = context;
			if (!d_context)
				this.putValue(Action.ACCELERATOR_KEY, Accelerators.RESET_SECTION_BOX);
		}

		/**
		 * Recomputes on selection changes, active-view switches, section box property changes, and
		 * section boxes being added or removed.
		 */
		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			if (selChanged
					|| events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW)
					|| events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(SectionBox.class).hasAddedObjs()
					|| events.getEvents(SectionBox.class).hasRemovedObjs()) {
				final String enText = getEnabledText(domain);
				this.putValue(SHORT_DESCRIPTION, enText);
				setEnabled(enText != null);
			}
		}

		private String getEnabledText(final PyroMod domain) {
			if (d_context) {
				if (!domain.getSelectionModel().flattenSel(SectionBox.class).isEmpty())
					return Intl.intl("Resets the selected section box(es) to the visible objects.");
			}
			else if (domain.getViews().getActiveView().get(View.PROP_SECTION_BOX) != null)
				return Intl.intl("Reset the active view's section box to the visible objects.");

			return null;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final EltaBex app = EltaBex.getApp();
			final PyroMod domain = app.getMediator();
			List<SectionBox> boxes;
			if (d_context)
				boxes = new ArrayList<>(domain.getSelectionModel().flattenSel(SectionBox.class));
			else
				boxes = Arrays.asList(domain.getViews().getActiveView().get(View.PROP_SECTION_BOX));
			doReset(app, domain, boxes);
		}

		/**
		 * Bounds are computed once, before the task is queued, and one AABoxGeom instance is
		 * shared by every box, so three boxes receive three references to the same geometry.
		 */
		private void doReset(final EltaBex app, final PyroMod domain, final List<SectionBox> boxes) {
			final AABox bounds = getSectionBoxBounds(app);
			final IGeom geom = new AABoxGeom(bounds);
			final List<IGeom> newGeoms = new ArrayList<>(boxes.size());
			for (int i = 0; i < boxes.size(); i++)
				newGeoms.add(geom);

			final Task task = () -> {
				try (final UndoSession undo = domain.undoStack().begin(Intl.intl("Reset Section Box"))) {
					taskSetSectionBoxGeom(undo, boxes, newGeoms);
				}
			};
			domain.getTaskManager().exec(task);
		}
	}

	/**
	 * Fits a section box around the selected geometry sources. It adds the box to the active view,
	 * or, after asking the user, either creates a new view holding the box or resizes the active
	 * view's existing box.
	 */
	public static class CreationSection extends ComponentSensitiveAction {
		private static final long serialVersionUID = 64806327984810562L;

		public CreationSection() {
			super("");
		}

		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			if (selChanged
					|| events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(SectionBox.class).hasAddedObjs()
					|| events.getEvents(SectionBox.class).hasRemovedObjs()) {
				final Pair<String, String> enText = getEnabledText(domain);
				if (enText != null) {
					setName(enText.v1);
					this.putValue(SHORT_DESCRIPTION, enText.v2);
				}
				setEnabled(enText != null);
			}
		}

		private Pair<String, String> getEnabledText(final PyroMod domain) {
			// The name ends in "..." when the active view already has a box, because the action
			// will then open a dialog before doing anything.
			if (!domain.getSelectionModel().flattenSel(IPyroGeomSrc.class).isEmpty()) {
				final String name = domain.getViews().getActiveView().get(View.PROP_SECTION_BOX) != null
						? Intl.intl("Create Section...")
							: Intl.intl("Create Section");

				final String desc = Intl.intl("Creates a section box surrounding the selected objects.");
				return new Pair<>(name, desc);
			}

			return null;
		}

		/**
		 * Keeps the user's last dialog choice across invocations so the dialog preselects it;
		 * until a choice is made, the "modify" option is preselected.
		 */
		private Object d_prevSel = null;
		@Override
		public void actionPerformed(final ActionEvent e) {
			final EltaBex app = EltaBex.getApp();
			final PyroMod domain = app.getMediator();
			enum Option {
				ADD_SECTION_TO_CURRENT_VIEW, ADD_SECTION_TO_NEW_VIEW, MODIFY_CURR_SECTION }
			Option option;
			final View aview = domain.getViews().getActiveView();

			// Without an existing box no dialog is shown and the box goes straight into the active
			// view.
			if (aview.get(View.PROP_SECTION_BOX) == null) {
				option = Option.ADD_SECTION_TO_CURRENT_VIEW;
			}
			else {
				final String msg =
						Intl.intl("The active view already has a section box. How would\n"
								+ "you like to proceed?");
				final String newView = Intl.intl("Create a new view with the section box.");
				final String resetBox = Intl.intl("Modify the section box in the active view.");
				final Object initSel = d_prevSel != null ?
						d_prevSel : resetBox;
				final Object sel = JOptionPane.showInputDialog(
						app.getActiveFrame(),
						msg,
						Intl.intl("Section Box Exists"),
						JOptionPane.QUESTION_MESSAGE,
						null,
						new Object[] { resetBox, newView },
						initSel
						);
				// A cancelled dialog returns null; the action ends with nothing changed and the
				// remembered choice untouched.
				if (sel == null) return;
				d_prevSel = sel;

				// The choice is matched against the same translated string that was offered, so
				// any answer other than the new-view text means modifying the existing box.
				if (newView.equals(sel))
					option = Option.ADD_SECTION_TO_NEW_VIEW;
				else
					option = Option.MODIFY_CURR_SECTION;
			}

			// Bounds come from the display objects of the selected sources, gathered before the
			// task so a later change of selection does not affect them.
			final Collection<IPyroGeomSrc> selObjs = domain.getSelectionModel().flattenSel(IPyroGeomSrc.class);
			final AABox bounds = getSectionBoxBounds(app, selObjs);
			final IGeom geom = new AABoxGeom(bounds);

			final Task task = () -> {
				try (final UndoSession undo = domain.undoStack().begin(Intl.intl("Create Section"))) {
					switch (option) {
					case ADD_SECTION_TO_CURRENT_VIEW:
						// Passes false so the new box is not selected after it is added.
						taskAddSectionBox(app, domain, undo, Arrays.asList(aview),
								Arrays.asList(new SectionBox(geom)), false);
						break;
					case ADD_SECTION_TO_NEW_VIEW:
						// The cast expects the active view's parent to be a ViewList.
						final ViewList parent = (ViewList)domain.getViews().getActiveView().getParent();
						// The new view gets the new box and becomes active, but it is not
						// selected.
						taskNewView(app, undo, parent, new SectionBox(geom), false, true);
						break;
					case MODIFY_CURR_SECTION:
						// Reuses the reversible geometry op, so undo restores the box's previous
						// geometry.
						taskSetSectionBoxGeom(undo, Arrays.asList(aview.get(View.PROP_SECTION_BOX)), Arrays.asList(geom));
						break;
					}
				}
			};
			domain.getTaskManager().exec(task);
		}
	}

	/**
	 * Clones every selected view, places each clone right after its original in the same list, and
	 * then selects all the clones.
	 */
	public static class DuplicateView extends ComponentSensitiveAction {
		private static final long serialVersionUID = 4400422772447713039L;

		public DuplicateView() {
			super("");
		}

		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			if (selChanged) {
				final Pair<String, String> text = getEnabledText(domain);
				if (text != null) {
					setName(text.v1);
					this.putValue(SHORT_DESCRIPTION, text.v2);
				}
				setEnabled(text != null);
			}
		}

		private Pair<String, String> getEnabledText(final PyroMod domain) {
			final Collection<View> selViews = domain.getSelectionModel().flattenSel(View.class);
			if (!selViews.isEmpty()) {
				if (selViews.size() == 1)
					return new Pair<>(Intl.intl("Duplicate View"), Intl.intl("Duplicates the selected view."));
				else
					return new Pair<>(Intl.intl("Duplicate Views"), Intl.intl("Duplicates the selected views."));
			}

			return null;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final PyroMod mod = EltaBex.getApp().getMediator();

			// An identity-based linked set keeps selection order and treats two views as the same
			// only when they are the same object.
			final Set<View> views = new LinkedIdentityHashSet<>(mod.getSelectionModel().flattenSel(View.class));
			final Set<ViewList> affectedParents = new LinkedIdentityHashSet<>();

			// Collects each distinct parent list once, so each list is reordered exactly once in
			// the task.
			for (final View v : views)
				affectedParents.add((ViewList)v.getParent());

			// Filled inside the task across all parents, so the final selection covers clones from
			// every list.
			final List<View> allNewViews = new ArrayList<>(views.size());
			final Task task = () -> {
				try (final UndoSession undo = mod.undoStack().begin(Intl.intl("Duplicate View"))) {
					// Walks the parent's members in order: unselected members keep their place,
					// and each selected view is followed by its clone. For example, members [A, B,
					// C] with B selected become [A, B, B'].
					for (final ViewList parent : affectedParents) {
						final List<View> newViews = new ArrayList<>();
						final List<IPyroObject> newOrder = new ArrayList<>(parent.getChildren().size());

						for (final IPyroObject child : parent.getMembers()) {
							if (!views.contains(child)) {
								newOrder.add(child);
								continue;
							}
							else if (child instanceof View) {
								final View childView = (View)child;
								final View newView = childView.clone();
								newViews.add(newView);
								newOrder.add(child);
								newOrder.add(newView);

								allNewViews.add(newView);
							}
						}

						// Adding comes before reordering, so the clones are already members of the
						// parent when the precomputed order, which includes them, is applied.
						AddTask.addAutoRename(undo, parent, newViews);
						ChangeOrderTask.changeOrder(undo, parent, children -> newOrder);
					}
					SelectTask.select(undo, mod, allNewViews);
				}
			};
			mod.getTaskManager().exec(task);
		}
	}

	/**
	 * Performs the geometry swap at once and records the returned inverse op as the undo entry.
	 */
	private static void taskSetSectionBoxGeom(
			final UndoSession undo,
			final List<SectionBox> boxes,
			final List<IGeom> newGeom) {
		undo.insertEntry(new SetSectionBoxGeomOp(boxes, newGeom).perform());
	}

	/**
	 * Swaps box i's geometry with geom entry i and returns an op holding the old geometries, so
	 * performing the result reverts the change and performing that result reapplies it. For
	 * example, a box holding g0 set to g1 yields an op with [g0]. Both lists must be the same
	 * length.
	 */
	private static record SetSectionBoxGeomOp(
			List<SectionBox> boxes, List<IGeom> geom) implements UndoOp {
		@Override
		public boolean isMajor() { return true; }

		@Override
		public UndoOp perform() {
			final List<IGeom> oldGeom = new ArrayList<>(boxes.size());
			for (int i = 0; i < boxes.size(); i++) {
				final SectionBox box = boxes.get(i);
				oldGeom.add(box.get());
				box.set(geom.get(i));
			}
			return new SetSectionBoxGeomOp(boxes, oldGeom);
		}
	}

	/**
	 * Makes the selected view, or the view owning the selected viewpoint, the active view. Its
	 * taskSetActiveView is also called from taskNewView through Actions.SET_ACTIVE_VIEW_ACTION.
	 */
	static class SetActiveViewAction extends guiAction {
		private static final long serialVersionUID = -2715114454323192460L;

		public SetActiveViewAction() {
			super(Intl.intl("Set Active"));
			this.putValue(SHORT_DESCRIPTION, Intl.intl("Sets as the active view"));
		}

		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			if (selChanged
					|| events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW)) {
				setEnabled(getEnabled(domain));
			}
		}

		/**
		 * Enabled only for one exclusively selected view that is not already active, or one
		 * exclusively selected viewpoint whose parent is not the active view.
		 */
		private boolean getEnabled(final PyroMod domain) {
			final IFilteredCollection<View> selViews = domain.getSelectionModel().getSelected(View.class);
			if (selViews.isExclusive() && selViews.size() == 1 &&
					selViews.iterator().next() != domain.getViews().getActiveView())
				return true;

			final IFilteredCollection<Viewpoint> selCameras = domain.getSelectionModel().getSelected(Viewpoint.class);
			if (selCameras.isExclusive() && selCameras.size() == 1 &&
					selCameras.iterator().next().getParent() != domain.getViews().getActiveView())
				return true;

			return false;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final PyroMod domain = EltaBex.getApp().getMediator();
			Object selView = null;

			final Collection<View> selViews = domain.getSelectionModel().getSelected(View.class);
			if (!selViews.isEmpty())
				selView = selViews.iterator().next();
			else {
				final Collection<Viewpoint> selCameras = domain.getSelectionModel().getSelected(Viewpoint.class);
				if (!selCameras.isEmpty())
					selView = selCameras.iterator().next().getParent();
			}

			// The instanceof check handles both an empty selection (null) and a viewpoint whose
			// parent is not a View.
			if (!(selView instanceof View))
				return;
			final View newView = (View)selView;

			final Task task = () -> {
				try (final UndoSession undo = domain.undoStack().begin(Intl.intl("Set Active View"))) {
					taskSetActiveView(undo, domain, newView);
				}
			};
			domain.getTaskManager().exec(task);
		}

		public void taskSetActiveView(final UndoSession undo, final PyroMod domain, final View newView) {
			SetActiveViewTask.setActiveView(undo, domain, newView);
		}
	}

	/**
	 * Adds a new view that captures the current view state: to the top-level view list in the menu
	 * form, or to the selected view list in the context form.
	 */
	public static class AddViewAction extends ComponentSensitiveAction {
		private static final long serialVersionUID = 5701921527395540689L;

		private final boolean d_contextMenu;

		public AddViewAction(final boolean contextMenu) {
			super(Intl.intl("New View"), TVEntryPoints.CameraStateEP.ICON);
			this.putValue(SHORT_DESCRIPTION, Intl.intl("Adds a new view to the model."));
			d_contextMenu = contextMenu;
			if (!d_contextMenu)
				this.putValue(Action.ACCELERATOR_KEY, Accelerators.NEW_VIEW);
		}

		public void updateEnabled(final PyroMod domain, final Events events, final boolean selChanged) {
			if (d_contextMenu && selChanged) {
				final EltaBexSelectionModel sel = domain.getSelectionModel();
				final IFilteredCollection<ViewList> views = sel.getSelected(ViewList.class);
				// The context form needs one or more ViewLists selected, with the selection
				// passing the exclusivity test.
				setEnabled(!views.isEmpty() && views.isExclusive());
			}
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final PyroMod domain = EltaBex.getApp().getMediator();

			ViewList parent;
			if (!d_contextMenu)
				parent = domain.getViews();
			else
				parent = (ViewList)domain.getSelectionModel().getSelected(ViewList.class)
				.iterator().next();

			// The active view's section box is read before the task runs; taskNewView gives the
			// new view a clone of it, or no box if this is null.
			final SectionBox sbox = domain.getViews().getActiveView().get(View.PROP_SECTION_BOX);

			final Task task = () -> {
				try (final UndoSession undo = domain.undoStack().begin(Intl.intl("New View"))) {
					// The new view is both selected and made active.
					taskNewView(EltaBex.getApp(), undo, parent, sbox, true, true);
				}
			};
			domain.getTaskManager().exec(task);
		}
	}

	/**
	 * Creates a view with a generated name and stores the current view state in it. It then
	 * optionally copies a section box, adds the view to the parent, and optionally selects it and
	 * makes it active, all within the caller's undo session.
	 */
	private static void taskNewView(
			final EltaBex app, final UndoSession undo,
			final ViewList parent,
			final SectionBox sbox,
			final boolean select,
			final boolean setActive) {

		final PyroMod domain = app.getMediator();
		final View view = new View(domain.getNames(View.class).generateName());

		// Save the view state in an "ignore undo" branch so that none of it is undone.
		try (final UndoSession ignoreUndo = undo.beginIgnoreNextUndoOps()) {
			EltaBex.getApp().getModelView().taskSaveViewState(
					ignoreUndo, Arrays.asList(view));
		}

		if (sbox != null)
			view.set(View.PROP_SECTION_BOX, (SectionBox)sbox.clone());

		// Adding comes before selecting and activating, so those steps act on a view that is
		// already in the parent list.
		AddTask.add(undo, parent, view);
		if (select)
			SelectTask.select(undo, domain, view);
		if (setActive)
			Actions.SET_ACTIVE_VIEW_ACTION.taskSetActiveView(undo, domain, view);
	}

	/**
	 * Uses the clip manager's unclipped bounds, which ignores any current section box, and then
	 * applies the shared size check and padding.
	 */
	private static AABox getSectionBoxBounds(final EltaBex app) {
		return finalizeSectionBounds(
				app.getModelView().getClipManager().getUnclippedBounds());
	}

	@SuppressWarnings("unused")
	private static AABox getSelectionSectionBoxBounds(final EltaBex app) {
		final Collection<? extends IPyroGeomSrc> objs =
				app.getMediator().getSelectionModel().flattenSel(IPyroGeomSrc.class);
		return ViewActions.getSectionBoxBounds(app, objs);
	}

	/**
	 * Maps the sources to their display objects, keeps only the Object3D ones and takes the
	 * combined bounds of those.
	 */
	private static AABox getSectionBoxBounds(final EltaBex app,
			final Collection<? extends IPyroGeomSrc> objs) {
		final List<Object3D> displays = new ArrayList<>(objs.size());
		displays.addAll(theUtil.filter(
				app.getModelView().getDisplayManager().getDisplayObjs(objs),
				Object3D.class));

		final BoundsCalculator boundsCalc = new BoundsCalculator();
		boundsCalc.add(theUtil.toArray(displays, Object3D.class));

		return finalizeSectionBounds(boundsCalc.getBounds());
	}

	private static AABox finalizeSectionBounds(AABox bounds) {
		// The bounds go through ensureValidSize with 1.0 for both arguments before being scaled by
		// 1.1, so a box 10 units wide ends up 11 units wide.
		bounds = bounds.ensureValidSize(1.0, 1.0);

		// add a little bit of padding
		bounds = bounds.scale(1.1);
		return bounds;
	}

	/**
	 * Builds one new SectionBox per target view, all sharing one geometry computed from the
	 * unclipped model at the time the task runs.
	 */
	private static void taskAddSectionBox(
			final EltaBex app,
			final PyroMod domain,
			final UndoSession undo,
			final List<View> selViews,
			final boolean selNewBoxes) {
		final AABox bounds = getSectionBoxBounds(app);
		final IGeom geom = new AABoxGeom(bounds);
		final List<SectionBox> newBoxes = new ArrayList<>(selViews.size());

		for (int i = 0; i < selViews.size(); i++)
			newBoxes.add(new SectionBox(geom));

		taskAddSectionBox(app, domain, undo, selViews, newBoxes, selNewBoxes);
	}

	private static void taskAddSectionBox(
			final EltaBex app,
			final PyroMod domain,
			final UndoSession undo,
			final List<View> selViews,
			final List<SectionBox> newBoxes,
			final boolean selNewBoxes) {
		// The producer ignores the view and picks the box by index, so newBoxes must line up
		// one-to-one with selViews.
		final BiFunction<View, Integer, SectionBox> boxProducer = (v, i) -> newBoxes.get(i);
		ViewPropTask.set(undo, selViews, View.PROP_SECTION_BOX, boxProducer);

		// Only AddSectionBox passes true here, which selects the new boxes; CreationSection passes
		// false.
		if (selNewBoxes)
			SelectTask.select(undo, domain, newBoxes);
	}
}
