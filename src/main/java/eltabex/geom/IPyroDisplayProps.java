/*
 * Extends the display settings with what drawing domain objects needs: hole filtering and
 * face-surface forcing per obstruction, a rasterizer, clipping, merged meshes, vent orientation
 * visibility and per-object text color.
 */
package eltabex.geom;

import java.awt.Color;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.GeomProximity;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.mv.displays.ClippingManager;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface IPyroDisplayProps extends IDisplayProps
{
	public Predicate<IHole> getHoleFilter(IObstruction obst);

	public boolean forceAllObstFaceSurfs(IObstruction obst);

	default GeomProximity getGeomProximity(IPyroObject obj) {
		PyroMod domain = obj.getDomain();

		// An object with no domain gets a fresh GeomProximity rather than the domain's shared one.
		return (domain == null) ? new GeomProximity() : domain.getGeomProx();
	}

	default Surface getFillSurface(IObstruction obj)
	{
		return obj.getDefaultFillSurface();
	}

	// SPECIAL FLAGS

	public FDSRasterization getRasterizer();

    ClippingManager getClippingManager();

    public GridMergeUtil.MergeResult getMergedMeshes(); // mesh merging

    boolean getVentOrientVisible();

	Color getTextColor(IPyroObject obj);
}
