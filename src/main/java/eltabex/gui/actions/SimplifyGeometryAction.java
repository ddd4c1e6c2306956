/*
 * Simplifies the meshes of obstructions and generic geometry sources, taking either those in the
 * selection or all of them in the model, depending on the constructor flag. actionPerformed shows
 * a parameter dialog and builds one InputGeom per affected object. It runs SharedGeomSimplifier
 * over them and shows the results. Only if something was simplified does it write the new geometry
 * back, inside one undoable task that also selects the changed objects. The chosen parameters are
 * kept in a static field shared by every instance.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetObstGeomTask;

import thunderheadeng.geometry.objs.transform.IdentityXform;
import thunderheadeng.gui.dialogs.SimplifyGeometryDialog;
import thunderheadeng.gui.dialogs.SimplifyGeometryResultsDialog;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier.InputGeom;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier.Params;
import thunderheadeng.scene3d.geom.SharedGeomSimplifier.SimplifyGeometryResults;
import thunderheadeng.util.Events;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class SimplifyGeometryAction extends ComponentSensitiveAction
{
    /**
     * Static, so the selection and model variants share the last accepted parameters. It starts
     * from the defaults and changes only when a dialog is accepted.
     */
    private static Params d_opts = Params.getDefault();
    
    
    /** Simplify selected geometry rather than all model geometry. */
    private final boolean d_context;
    
    
    public SimplifyGeometryAction(final boolean context_)
    {
        super( context_ ? Intl.intl("Simplify Selected Geometry...")
            : Intl.intl("Simplify Model Geometry...") );
        
        d_context = context_;


        final String tt = context_
            ? Intl.intl("Simplifies the mesh for selected geometry objects.")
            : Intl.intl("Simplifies the mesh for all geometry objects.");

        this.putValue(SHORT_DESCRIPTION, tt);
    }
    
    
    /**
     * In selection mode the affected set is recomputed only when selChanged is true, so otherwise
     * the previous enabled state stays. In model mode it is recomputed on every call.
     */
    public void updateEnabled(final PyroMod mediator, final Events events, final boolean selChanged)
    {
        if (d_context)
        {
            // Minor optimization to only compute geometry objects in current 
            // selection when selection has changed.
            if (selChanged)
                this.setEnabled( !getAffectedObjs(mediator).isEmpty() );
        }
        else
        {
            // Always compute model objects...not needed often...
            this.setEnabled( !getAffectedObjs(mediator).isEmpty() );
        }
    }
    
    
    private Collection<IPyroObject> getAffectedObjs(final PyroMod mediator)
    {
        // Only obstructions and generic geometry sources are candidates; every other object is
        // ignored.
        final Predicate<IPyroObject> isGeom = obj -> (obj instanceof IObstruction) || (obj instanceof GenericGeomSrc);

        // Selection mode flattens the selection with the predicate; model mode filters the deep
        // members of the obstructions collection.
        return d_context
            ? mediator.getSelectionModel().flattenSel(IPyroObject.class, isGeom)
            : theUtil.filter( 
                mediator.getObstructions().getDeepMembers(),
                IPyroObject.class,
                isGeom );
    }


    @Override
    public void actionPerformed(ActionEvent e)
    {
        final PyroMod mediator = EltaBex.getApp().getMediator();
        
        final SimplifyGeometryDialog dlg = new SimplifyGeometryDialog(
            EltaBex.getApp().getMainFrame(),
            d_opts );

        if (dlg.doModal() != 1)
            return;
        
        
        // Stored only after OK, so a cancelled dialog leaves the previous parameters in place.
        d_opts = dlg.getParams();
        
        final Collection<IPyroObject> geomObjects = getAffectedObjs(mediator);

        // Initialize inputs
        final Collection<InputGeom> geomNodes = geomObjects.stream()
            .map(obj -> {
                if (obj instanceof IObstruction obst)
                {
                    return new InputGeom(
                        obst, 
                        obst.getGeom(), 
                        obst.getDisplayProps(true), 
                        IdentityXform.INSTANCE );
                }
                else if (obj instanceof GenericGeomSrc gsrc)
                {
                    return new InputGeom(
                        gsrc, 
                        gsrc.getGeom(), 
                        gsrc.getDisplayProps(),
                        IdentityXform.INSTANCE);
                }
                else
                    return null;
            })
            .filter(Objects::nonNull)
            .toList();

        
        // Calculate results
        final SimplifyGeometryResults results = SharedGeomSimplifier.simplifyAll(geomNodes, d_opts);
        // The results dialog is shown even when nothing was simplified.
        SimplifyGeometryResultsDialog.showSimplifyResults(EltaBex.getApp().getMainFrame(), results);


        // If nothing changed, no task is run and no undo entry is created.
        if ( ! results.wasSimplified())
            return;


        // Save results
        final Task task = () -> {
            try (var undo = mediator.undoStack().begin(Intl.intl("Simplify Geometry")))
            {
                final Set<IPyroObject> toSelect = new IdentityHashSet<>();
            
                for (var entry : results.simplifiedGeoms().entrySet())
                {
                    final Object obj = entry.getKey().obj();
                    if (obj instanceof IObstruction obst)
                    {
                        // getNumPrims(1) is taken as the face count. The surface and color arrays
                        // hold one slot per face, each filled from the props entry at the same
                        // index.
                        final int numFaces = entry.getValue().node().getNumPrims(1);

                        Surface[] surfaces = new Surface[numFaces];
                        Color[] colors = new Color[numFaces];

                        for (int i = 0; i < numFaces; ++i)
                        {
                            final IPrimProps props = entry.getValue().props().get(i);
                            
                            final IMaterial material = props.getMaterial();
                            // A slot whose material is not a Surface is left null in the surfaces
                            // array.
                            if (material instanceof Surface surface)
                                surfaces[i] = surface;
                            
                            colors[i] = props.getColor();
                        }
                        
                        // Both arrays go through GeomUtil.optimize before being stored on the
                        // obstruction.
                        surfaces = GeomUtil.optimize(surfaces);
                        colors = GeomUtil.optimize(colors);

                        SetObstGeomTask.setObstGeom(
                            undo, 
                            obst, 
                            entry.getValue().node(),
                            surfaces, 
                            colors);

                        toSelect.add(obst); 
                    }
                    else if (obj instanceof GenericGeomSrc gsrc)
                    {
                        // A clone receives the new geometry and props. gsrc itself changes only
                        // through taskImprint, which receives the undo session.
                        final GenericGeomSrc temp = gsrc.clone();
                        temp.setGeom(entry.getValue().node());
                        temp.setDisplayProps(entry.getValue().props());

                        gsrc.taskImprint(undo, temp);
                        toSelect.add(gsrc);
                    }
                }

                // Selecting inside the same session means one undo reverts both the geometry and
                // the selection.
                SelectTask.select(undo, mediator, toSelect);
            }
        };
        
        // The whole write-back runs through the model's task manager, not directly on the event
        // thread.
        mediator.getTaskManager().exec(task);
    }
}
