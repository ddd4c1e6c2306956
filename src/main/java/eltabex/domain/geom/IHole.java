package eltabex.domain.geom;

/** A hole (FDS HOLE record): its geometry is cut out of the obstructions it overlaps. */
public interface IHole extends FDSObject {
}
