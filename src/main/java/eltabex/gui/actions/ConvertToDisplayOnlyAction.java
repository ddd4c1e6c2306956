/*
 * Converts each selected obstruction into a generic display-only geometry object and replaces the
 * obstruction with it in one undoable step. The action is enabled only while the selection
 * contains at least one obstruction. When run, it asks whether holes should be subtracted and
 * warns if any selected obstruction has activation connections, bulk density or custom FDS
 * properties. It then builds display geometry for each obstruction from a fixed set of display
 * settings and copies the name, BIM type, description, tags, visibility and enabled state onto the
 * replacement. Finally it swaps the old objects for the new ones and selects the new ones inside a
 * single undo session.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.IPyroDisplayProps;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.Filters;

public class ConvertToDisplayOnlyAction extends ComponentSensitiveAction {

	private static final long serialVersionUID = 1L;
	public ConvertToDisplayOnlyAction() {
		super(Intl.intl("Convert to Display-only..."));
	}

	/**
	 * A shared instance of this action, exposed through the base action type.
	 */
	public static final ComponentSensitiveAction s_uiHook = new ConvertToDisplayOnlyAction();

	@Override
	public void updateEnabled() {
		PyroMod domain = EltaBex.getApp().getMediator();
		// Flattening the selection means only obstructions count, so a selection that has no
		// obstruction leaves the action disabled.
		setEnabled(!domain.getSelectionModel().flattenSel(IObstruction.class).isEmpty());
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		EltaBex app = (EltaBex) Application.getApp();
		PyroMod mediator = app.getMediator();
		
		// The result is the index of the chosen button: 0 for "Subtract Holes" and 1 for "Ignore".
		// Closing the dialog returns -1, which also means holes are not subtracted, and the
		// conversion still goes on.
		int choice = JOptionPane.showOptionDialog(app.getActiveFrame(), 
				Intl.intl("Would you like to subtract holes from the converted geometry? \n\n"
						+ "Note that holes will not be subtracted from display only geometry once converted."), 
				Intl.intl("Calculate Holes"),
		        JOptionPane.YES_NO_OPTION,
		        JOptionPane.WARNING_MESSAGE,
		        null, 
		        new String[]{Intl.intl("Subtract Holes"), Intl.intl("Ignore")},
		        Intl.intl("Subtract Holes")
		);
		
		// Determine whether to subtract holes
		boolean subtractHoles = (choice == 0);
		
 		// Check for incompatible features	

		Collection<IObstruction> selected = mediator.getSelectionModel().flattenSel(IObstruction.class);
		// Each flag is set as soon as any one obstruction has that feature, so a single warning
		// covers the whole selection.
		boolean activationSpecified = false;
		boolean bulkDensitySpecified = false;
		boolean advRecordsSpecified = false;		
		for (IObstruction obst: selected) {
			if (!obst.getInputPin().getConnections().isEmpty())
				activationSpecified = true; 
			if (obst.getBulkDensity() != null)
				bulkDensitySpecified = true;
			if (!obst.getCustomFDSProps().isEmpty())
				advRecordsSpecified = true;
			
		}
		
		// The message lists only the features that were found. For example, if only bulk density
		// is set, it shows the header line, "- Bulk Density" and the OK/CANCEL line.
		if (activationSpecified || bulkDensitySpecified || advRecordsSpecified) {
			String baseWarn = Intl.intl("One or more of selected obstructions specify the following:") + "\n";
			if (activationSpecified)
				baseWarn += Intl.intl("- Activation Logic") + "\n";
			if (bulkDensitySpecified)
				baseWarn += Intl.intl("- Bulk Density") + "\n";
			if (advRecordsSpecified)
				baseWarn += Intl.intl("- Advanced Records") + "\n";
			
			baseWarn += "\n" + Intl.intl("Click OK to continue, or CANCEL to stop conversion.");
			
			int proceedOption = JOptionPane.showConfirmDialog(app.getActiveFrame(), baseWarn, Intl.intl("Potential Loss of Data"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			
			// Only an explicit Cancel stops the conversion. Closing the dialog returns -1, not
			// CANCEL_OPTION, so it proceeds.
			if (proceedOption == JOptionPane.CANCEL_OPTION) {
				return;				
			}
		}
	
		// Calculate new objects
		List<IPyroObject> deleteObjs = new ArrayList<>();
		List<IPyroObject> addedObjs = new ArrayList<>();
		for (IObstruction obst: selected) {
			// Fixed display settings for the conversion: no wireframe, a hole filter that follows
			// the user's choice, face and curve error of 0.1, face surfaces forced on every
			// obstruction face, and no vent orientation. Merged meshes, clipping and the
			// rasterizer are all null. The anonymous class captures subtractHoles, which is why
			// that variable must stay effectively final.
			IPyroDisplayProps props = new IPyroDisplayProps() {
				
				@Override
				public boolean isWireframe(Object o) {
					return false;
				}
				
				@Override
				public Predicate<IHole> getHoleFilter(IObstruction obst) {
					return Filters.always(subtractHoles);
				}
				
				@Override
				public double getFaceError() {
					return 0.1;
				}
				
				@Override
				public double getCurveError() {
					return 0.1;
				}
				
				
				@Override
				public boolean forceAllObstFaceSurfs(IObstruction obst) {
					return true;
				}
				
				@Override
				public boolean getVentOrientVisible() {
					return false;
				}
				
				@Override
				public Color getTextColor(IPyroObject obj) {
					return Color.GREEN;
				}
				
				@Override
				public GridMergeUtil.MergeResult getMergedMeshes() {
					return null;
				}
				
				@Override
				public ClippingManager getClippingManager() {
					return null;
				}

				@Override
				public FDSRasterization getRasterizer() {
					return null;
				}
			};
			// The geometry is produced with the settings above, so it includes or leaves out holes
			// as the user chose.
			DisplayGeom displayGeom = obst.getDisplayGeom(props);
		
			// Only the name, node, display props and BIM type pass into the new object, plus the
			// four attributes copied below. Activation, bulk density and custom records do not
			// carry over, which is the loss the earlier warning describes.
			GenericGeomSrc genericSource = new GenericGeomSrc(obst.getName(), displayGeom.node, displayGeom.props, obst.getBIMType());
			genericSource.setDesc(obst.getDesc());
			genericSource.setTags(obst.getTags());
			genericSource.setVisible(obst.isVisible());
			genericSource.setEnabled(obst.isEnabled());
			
			// Both lists are filled in the same order, so each deleted obstruction sits at the
			// same index as its replacement.
			deleteObjs.add(obst);
			addedObjs.add(genericSource);
		}
		
		
		// Try-with-resources closes the undo session even if the replacement throws, and both
		// steps are recorded under the one "Convert to Display-Only" label.
		try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = mediator.undoStack().begin(Intl.intl("Convert to Display-Only"))) {
			Tasks.taskReplace(undo, deleteObjs, addedObjs, false);
			// The selection moves to the new display-only objects, because the obstructions it
			// pointed to have just been removed.
			SelectTask.select(undo, mediator, addedObjs);
		}
	}		
}
