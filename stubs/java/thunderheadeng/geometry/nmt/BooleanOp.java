// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.util.Pair;

/**
 * Boolean operations on polygon models by binary space partitioning. A solid model is a closed
 * surface; a shell model (not solid) is only cut, never closed. Results return the first model
 * itself when nothing of it changed, and faces keep their group ids.
 */
public final class BooleanOp {
    private BooleanOp() {
    }

    private static final double EPS = 1e-7;

    /** a minus b. */
    public static Model subtract(Model a, boolean aSolid, Model b, boolean bSolid) {
        return subtractAndIntersect(a, aSolid, b, bSolid).v1;
    }

    /** (a minus b, the part of a inside b); the second is null when they do not meet. */
    public static Pair<Model, Model> subtractAndIntersect(Model a, boolean aSolid, Model b, boolean bSolid) {
        if (!bSolid || !a.getBoundingBox().intersects(b.getBoundingBox()))
            return new Pair<>(a, null);
        List<Poly> ap = polys(a), bp = polys(b);
        List<Poly> diff, isect;
        if (aSolid) {
            diff = csgSubtract(ap, bp);
            isect = csgIntersect(polys(a), polys(b));
        } else {
            diff = new Node(bp).clip(ap);
            Node inv = new Node(polys(b));
            inv.invert();
            isect = inv.clip(polys(a));
        }
        Model d = unchanged(diff, a) ? a : toModel(diff);
        return new Pair<>(d, isect.isEmpty() ? null : toModel(isect));
    }

    private static List<Poly> csgSubtract(List<Poly> ap, List<Poly> bp) {
        Node an = new Node(ap), bn = new Node(bp);
        an.invert();
        an.clipTo(bn);
        bn.clipTo(an);
        bn.invert();
        bn.clipTo(an);
        bn.invert();
        an.build(bn.all());
        an.invert();
        return an.all();
    }

    private static List<Poly> csgIntersect(List<Poly> ap, List<Poly> bp) {
        Node an = new Node(ap), bn = new Node(bp);
        an.invert();
        bn.clipTo(an);
        bn.invert();
        an.clipTo(bn);
        bn.clipTo(an);
        an.build(bn.all());
        an.invert();
        return an.all();
    }

    private static boolean unchanged(List<Poly> result, Model a) {
        if (result.size() != a.getFaces().size())
            return false;
        for (Poly p : result)
            if (p.src == null || p.flipped || !a.getFaces().contains(p.src))
                return false;
        return true;
    }

    private static List<Poly> polys(Model m) {
        List<Poly> r = new ArrayList<>();
        for (Face f : m.getFaces())
            if (f.verts.length >= 3)
                r.add(new Poly(f.verts, f.plane, f.groups, f, false));
        return r;
    }

    private static Model toModel(List<Poly> polys) {
        List<Face> faces = new ArrayList<>(polys.size());
        for (Poly p : polys)
            faces.add(p.src != null && !p.flipped ? p.src : new Face(p.verts, p.plane, p.groups));
        return new Model(faces);
    }

    /** A convex polygon; src is the unsplit original face, if any. */
    private record Poly(Point3d[] verts, Plane3d plane, int[] groups, Face src, boolean flipped) {
        Poly flip() {
            Point3d[] v = new Point3d[verts.length];
            for (int i = 0; i < v.length; i++)
                v[i] = verts[v.length - 1 - i];
            return new Poly(v, plane.negate(), groups, src, !flipped);
        }
    }

    private static final class Node {
        Plane3d plane;
        Node front, back;
        List<Poly> polys = new ArrayList<>();

        Node(List<Poly> ps) {
            build(ps);
        }

        void invert() {
            polys.replaceAll(Poly::flip);
            if (plane != null)
                plane = plane.negate();
            if (front != null)
                front.invert();
            if (back != null)
                back.invert();
            Node t = front;
            front = back;
            back = t;
        }

        /** The parts of ps outside this solid. */
        List<Poly> clip(List<Poly> ps) {
            if (plane == null)
                return new ArrayList<>(ps);
            List<Poly> f = new ArrayList<>(), b = new ArrayList<>();
            for (Poly p : ps)
                split(plane, p, f, b, f, b);
            f = front != null ? front.clip(f) : f;
            b = back != null ? back.clip(b) : new ArrayList<>();
            f.addAll(b);
            return f;
        }

        void clipTo(Node bsp) {
            polys = bsp.clip(polys);
            if (front != null)
                front.clipTo(bsp);
            if (back != null)
                back.clipTo(bsp);
        }

        List<Poly> all() {
            List<Poly> r = new ArrayList<>(polys);
            if (front != null)
                r.addAll(front.all());
            if (back != null)
                r.addAll(back.all());
            return r;
        }

        void build(List<Poly> ps) {
            if (ps.isEmpty())
                return;
            if (plane == null)
                plane = ps.get(0).plane;
            List<Poly> f = new ArrayList<>(), b = new ArrayList<>();
            for (Poly p : ps)
                split(plane, p, polys, polys, f, b);
            if (!f.isEmpty()) {
                if (front == null)
                    front = new Node(List.of());
                front.build(f);
            }
            if (!b.isEmpty()) {
                if (back == null)
                    back = new Node(List.of());
                back.build(b);
            }
        }
    }

    private static void split(Plane3d pl, Poly p, List<Poly> coFront, List<Poly> coBack, List<Poly> front,
        List<Poly> back) {
        int n = p.verts.length, type = 0;
        int[] types = new int[n];
        for (int i = 0; i < n; i++) {
            double d = pl.dot(p.verts[i]);
            types[i] = d < -EPS ? 2 : d > EPS ? 1 : 0;
            type |= types[i];
        }
        switch (type) {
            case 0 -> {
                double dot = pl.x * p.plane.x + pl.y * p.plane.y + pl.z * p.plane.z;
                (dot > 0 ? coFront : coBack).add(p);
            }
            case 1 -> front.add(p);
            case 2 -> back.add(p);
            default -> {
                List<Point3d> f = new ArrayList<>(), b = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    Point3d vi = p.verts[i], vj = p.verts[j];
                    if (types[i] != 2)
                        f.add(vi);
                    if (types[i] != 1)
                        b.add(vi);
                    if ((types[i] | types[j]) == 3) {
                        double di = pl.dot(vi), dj = pl.dot(vj);
                        Point3d v = new Point3d();
                        v.interpolate(vi, vj, di / (di - dj));
                        f.add(v);
                        b.add(new Point3d(v));
                    }
                }
                if (f.size() >= 3)
                    front.add(new Poly(f.toArray(new Point3d[0]), p.plane, p.groups, null, false));
                if (b.size() >= 3)
                    back.add(new Poly(b.toArray(new Point3d[0]), p.plane, p.groups, null, false));
            }
        }
    }
}
