// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The points a drawing tool has been given: committed clicks and, last, an uncommitted hover point.
package thunderheadeng.scene3d.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

public class MouseHistory {
    public interface IListener {
        void pointAdded(MouseHistory history, Point p);
    }

    public static final class Point {
        public final Point3d snap;
        public final boolean committed;
        public final boolean dragged;

        public Point(Point3d snap, boolean committed, boolean dragged) {
            this.snap = new Point3d(snap);
            this.committed = committed;
            this.dragged = dragged;
        }

        /** Points are equal when they snapped to the same location. */
        @Override public boolean equals(Object o) { return o instanceof Point p && p.snap.equals(snap); }
        @Override public int hashCode() { return Objects.hashCode(snap); }
    }

    private final ArrayDeque<Point> d_points = new ArrayDeque<>();
    private final List<IListener> d_listeners = new CopyOnWriteArrayList<>();

    public void addListener(IListener l) { d_listeners.add(l); }
    public void removeListener(IListener l) { d_listeners.remove(l); }

    public void addPoint(Point3d snap, boolean committed) {
        addPoint(snap, committed, false);
    }

    /** Adds a point; an uncommitted last point is replaced. */
    public void addPoint(Point3d snap, boolean committed, boolean dragged) {
        if (!d_points.isEmpty() && !d_points.peekLast().committed)
            d_points.removeLast();
        Point p = new Point(snap, committed, dragged);
        d_points.addLast(p);
        for (IListener l : d_listeners)
            l.pointAdded(this, p);
    }

    /** Drops the uncommitted hover point, leaving only clicks. */
    public void finalizePoints() {
        if (!d_points.isEmpty() && !d_points.peekLast().committed)
            d_points.removeLast();
    }

    public void clear() { d_points.clear(); }

    public Deque<Point> getHistory() { return d_points; }

    public int size() { return d_points.size(); }

    public int committedSize() {
        return (int) d_points.stream().filter(p -> p.committed).count();
    }

    public List<Point3d> getAllPoints() {
        List<Point3d> pts = new ArrayList<>(d_points.size());
        for (Point p : d_points) pts.add(new Point3d(p.snap));
        return pts;
    }
}
