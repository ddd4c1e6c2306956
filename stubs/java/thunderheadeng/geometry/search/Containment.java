// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.search;

/** How a tested bounding volume relates to a search region; positive means it is (at least partly) in. */
public enum Containment {
    INSIDE(true), INTERSECTS(true), OUTSIDE(false);

    public final boolean positive;

    Containment(boolean positive) {
        this.positive = positive;
    }
}
