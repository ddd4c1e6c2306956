/*
 * Menu action that replaces each qualifying selected geometry source with an Obstruction built
 * from the same geometry, name, description, tags, visibility and enabled state, then selects the
 * new objects. updateEnabled and actionPerformed use the same filter, so the action is enabled
 * exactly when there is something to convert.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.Pair;

public class ConvertDisplayOnlyToObst extends ComponentSensitiveAction
{
	/**
	 * Shared instance for wiring into the UI, apart from any instances made through the public
	 * constructor.
	 */
	public static final ComponentSensitiveAction s_uiHook = new ConvertDisplayOnlyToObst();

	private static final long serialVersionUID = 1L;

	public ConvertDisplayOnlyToObst() {
		super(Intl.intl("Convert Display Geometry to Obstruction"));
	}

	@Override
	public void updateEnabled() {
		PyroMod domain = EltaBex.getApp().getMediator();
		setEnabled(!getSourcesWithFaces(domain).isEmpty());
	}

	private static Collection<GenericGeomSrc> getSourcesWithFaces(PyroMod domain)
	{
		// A source qualifies when getNumPrims(1) is positive and getNumPrims(6) is zero: for
		// example, 12 and 0 keep it, while 12 and 2 drop it.
		return domain.getSelectionModel().flattenSel(GenericGeomSrc.class, (geom)->{
			// Include if it has faces and no primitives of type 6
			return geom.getGeom().getNumPrims(1) > 0 && geom.getGeom().getNumPrims(6) == 0;
		});
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Obtain lists of stuff
		EltaBex app = (EltaBex)Application.getApp();
		PyroMod mediator = app.getMediator();
		DefaultSurface defaultSurf = mediator.getSurfaceMgr().getDefaultSurfaceObj();
		Collection<GenericGeomSrc> geomsToTransform = getSourcesWithFaces(mediator);
		List<IPyroObject> deleteObjs = new ArrayList<>(),
				addObjs = new ArrayList<>();
		for (GenericGeomSrc geom : geomsToTransform) {
			int numFaces = geom.getGeom().getNumPrims(1);
			// Select surfaces, create new object
			Pair<Surface[],Color[]> surfsAndColors = GeomUtil.getSurfsAndColors(numFaces, geom.getDisplayProps(), defaultSurf);
			Obstruction newObj = new Obstruction(geom.getName(), geom.getGeom(), surfsAndColors.v1);
			newObj.setColors(surfsAndColors.v2);
			newObj.setDesc(geom.getDesc());
			newObj.setTags(geom.getTags());
			newObj.setVisible(geom.isVisible());
			newObj.setEnabled(geom.isEnabled());
			// Flag replace operation
			deleteObjs.add(geom);
			addObjs.add(newObj);
		}
		// The replacement and the new selection share one undo session, so a single undo reverts
		// both.
		try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = mediator.undoStack().begin(Intl.intl("Convert to Obstructions"))) {
			// Swap old objects for new obstructions
			Tasks.taskReplace(undo, deleteObjs, addObjs, false);
			// Select replaced objects
			SelectTask.select(undo, mediator, addObjs);
		}
	}
}
