package eltabex.domain;

import java.io.Serializable;
import java.util.Comparator;

import eltabex.geom.Geometry;

import thunderheadeng.units.UnitDouble;

/**
 * A floor of the building: a named elevation that the 2D view and the snapping grid work on, with
 * an optional background image (e.g. a floor plan).
 */
public class Floor extends NamedPyroObject {
    static final long serialVersionUID = 1L;

    private UnitDouble d_elevation;
    private ModelImage d_bgImage;

    public Floor(String name) {
        this(name, new UnitDouble(0, Geometry.LU));
    }

    public Floor(String name, UnitDouble elevation) {
        super(name);
        d_elevation = elevation;
    }

    public UnitDouble getElevation() {
        return d_elevation;
    }

    public void setElevation(UnitDouble elevation) {
        // The elevation must not be null. An equal value fires no event.
        if (elevation.equals(d_elevation))
            return;
        d_elevation = elevation;
        changedEvt();
    }

    /** @return the background image, or null. */
    public ModelImage getBgImage() {
        return d_bgImage;
    }

    public void setBgImage(ModelImage image) {
        // Images are compared by identity, so a different but equal image still fires a change.
        if (image == d_bgImage)
            return;
        d_bgImage = image;
        changedEvt();
    }

    /** Orders floors from the lowest elevation up (then by name). */
    public static class CompareLevel implements Comparator<Floor>, Serializable {
        static final long serialVersionUID = 1L;

        @Override
        public int compare(Floor a, Floor b) {
            // Both elevations are compared in the length unit Geometry.LU, so floors given in
            // different units still order by height.
            int c = Double.compare(a.getElevation().getValue(Geometry.LU), b.getElevation().getValue(Geometry.LU));
            // Null names compare as the text "null".
            return c != 0 ? c : String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
        }
    }
}
