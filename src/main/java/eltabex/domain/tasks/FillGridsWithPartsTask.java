/*
 * Creates one particle cloud per grid, each covering that grid's bounding box, and adds them under
 * a "Particle Clouds" group in the root composite, creating the group when it is absent. The
 * constructors only store settings. fillGrids calls createGridClouds, which first sums the grid
 * volumes and then builds the clouds; when asked, it shares a constant droplet count or a periodic
 * mass rate among the grids by volume fraction. Every object added is recorded in a list that
 * getAddedObjects returns: the clouds first, then any new group.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;

public class FillGridsWithPartsTask 
{
    /**
     * Composite in which the cloud group is looked up, or created when missing.
     */
    private final ModelComposite d_root;
    /**
     * When non-null, each cloud is named as the grid name followed by this text; otherwise a
     * localized pattern with the grid and particle names is used.
     */
    private final String d_baseID;
    private final Collection<? extends Grid> d_grids;

    private final Particle d_particle;

    private final PartCloud.IDropletCount d_initDropCount;
    private final PartCloud.IInsertion d_insertion;
    /**
     * Collects the objects added by every fillGrids call and is never cleared.
     */
    private List<IPyroObject> d_addedObjects;
    /**
     * When true, quantities are split among grids by volume fraction instead of being given whole
     * to every cloud.
     */
    private final boolean d_distributeQuantities;

    public FillGridsWithPartsTask(
            PyroMod mediator,
            ModelComposite rootComp,
            String baseID,
            Collection<? extends Grid> grids,
            Particle particle,
            PartCloud.IDropletCount initDropCount,
            PartCloud.IInsertion insertion,
            boolean distributeQuantities
            )
    {
        d_root = rootComp;
        d_baseID = baseID;
        d_grids = grids;

        d_particle = particle;

        d_initDropCount = initDropCount;
        d_insertion = insertion;

        d_addedObjects = new ArrayList<IPyroObject>();

        d_distributeQuantities = distributeQuantities;
    }
    
    
    public FillGridsWithPartsTask(
            PyroMod mediator,
            String baseID,
            Collection<? extends Grid> grids,
            Particle particle,
            PartCloud.IDropletCount initDropCount,
            PartCloud.IInsertion insertion,
            boolean distributeQuantities
            )
    {
        // Uses the mediator's obstructions composite as the root.
        this(mediator, mediator.getObstructions(), baseID, grids, particle, initDropCount, 
                insertion, distributeQuantities);
    }

    public void fillGrids( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo ) 
    {
        // With no grids nothing is built, and no group is created either.
        if( d_grids.isEmpty() )
            return;

        List<PartCloud> clouds = createGridClouds(
                d_grids,
                d_particle,
                d_initDropCount,
                d_insertion,
                d_distributeQuantities
                );

        // The list can be empty when every grid's share rounds to zero, and then no group is
        // added.
        if( clouds.isEmpty() )
            return;

        d_addedObjects.addAll(clouds);

        String groupName = Intl.intl("Particle Clouds");

        ModelComposite cloudGroup =
            d_root.find( groupName, ModelComposite.class, false );

        if( cloudGroup == null )
        {
            cloudGroup = new ModelComposite( groupName );

            // The group is added through the undo session, so undoing also removes it.
            AddTask.add(undo, d_root, new ModelComposite[]{ cloudGroup });
            d_addedObjects.add(cloudGroup);
        }

        // The clouds are added only after the group is known to exist in the tree.
        AddTask.add(undo, cloudGroup, clouds);
    }

    public List<IPyroObject> getAddedObjects()
    {
        // Returns the live list, not a copy.
        return d_addedObjects;
    }

    private List<PartCloud> createGridClouds(
            Collection<? extends Grid> grids,
            Particle particle,
            PartCloud.IDropletCount initDropCount,
            PartCloud.IInsertion totInsertion,
            boolean distribute
            ) 
    {
        final Unit volUnit = SIUS.unit( 56 );

        /* Computes total volume */
        UnitDouble totVolume = new UnitDouble(0.0, volUnit);
        // Volumes are cached in iteration order, so the second loop pairs each grid with its own
        // volume through ix; both loops walk the same collection.
        List<UnitDouble> volumes = new ArrayList<UnitDouble>(grids.size());

        for( Grid grid : grids )
        {
            final UnitDouble volume = grid.getVolume();
            totVolume = totVolume.add(volume);
            volumes.add(volume);
        }

        List<PartCloud> clouds = new ArrayList<PartCloud>();
        int ix = 0;

        /* Create a cloud for each grid */
        for( Grid grid : grids )
        {
            final UnitDouble volume = volumes.get( ix++ );
            // For example, grids of volume 2 and 6 give fractions of 0.25 and 0.75.
            final double volFrac =
                volume.getValue( volUnit ) / totVolume.getValue( volUnit );

            PartCloud.IDropletCount count = initDropCount;
            PartCloud.IInsertion insertion = totInsertion;

            // Only a constant droplet count is split; any other kind of count is shared unchanged
            // by every cloud.
            if( distribute && initDropCount instanceof PartCloud.ConstDropletCount )
            {
                int totNumDrops = initDropCount.getNumDrops(null);
                // With 10 drops and fractions of 0.25 and 0.75, Math.round gives 3 and 8, so the
                // per-grid counts need not add up to the total.
                int numDrops = (int)Math.round(totNumDrops * volFrac);

                // A zero share drops this grid's cloud entirely, even when its insertion would be
                // nonzero.
                if (numDrops == 0) continue;

                count = new PartCloud.ConstDropletCount( numDrops );
            }

            if( distribute && totInsertion instanceof PartCloud.InsertPeriodically )
            {
                // Periodic insertion keeps its interval dt, and only the mass rate is scaled by
                // the volume fraction.
                PartCloud.InsertPeriodically perInsert = (PartCloud.InsertPeriodically)totInsertion;
                UnitDouble totMass = perInsert.massPerTime;
                UnitDouble mass = totMass.scale(volFrac);
                if (mass.getValueNoUnit() == 0.0) {
                    continue;
                }
                insertion = new PartCloud.InsertPeriodically( perInsert.dt, mass );
            }

            // The cloud region is the grid's axis-aligned bounding box, not the grid geometry
            // itself.
            AABox gridBounds = new AABox();
            grid.getGeom().getBoundingBox( gridBounds );

            final String name = getCloudName(grid, particle);

            PartCloud cloud = new PartCloud(
                    name, particle, new AABoxGeom(gridBounds) );

            cloud.setInsertion( insertion );
            cloud.setInitDrops( count );
            // New clouds start hidden.
            cloud.setVisible(false);

            clouds.add( cloud );
        }

        return clouds;
    }

    private String getCloudName(Grid g, Particle p)
    {
        String ret;

        // A non-null base ID overrides the localized name pattern.
        if( d_baseID != null )
        {
            ret = g.getName() + " " + d_baseID;
        }
        else
        {
            ret = String.format(
                    Intl.intl("%1$s %2$s cloud"),
                    g.getName(),
                    p.getName() );
        }

        return ret;
    }
}
