/*
 * Geometry kinds that carry no data, so equality and hashing go by runtime class alone. Any two
 * Cartesian objects are equal, including DEFAULT. values() builds fresh objects on each call. Each
 * kind gives the fixed keyword written as the FDS GEOMETRY value and a localized label from
 * toString.
 */
package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.Intl;

/** The shape heat conducts through in a layered surface (FDS SURF GEOMETRY). */
public interface IGeometry extends Serializable
{
    /**
     * Shared Cartesian used where no geometry is given, as LayeredSurfDesc does for a null
     * argument.
     */
    IGeometry DEFAULT = new Cartesian();

    /** @return the FDS GEOMETRY value */
    String getFDSName();

    /** @return one of each kind, for choosers */
    static IGeometry[] values() { return new IGeometry[] { new Cartesian(), new Cylindrical(), new Spherical() }; }

    abstract class AGeometry implements IGeometry
    {
        private static final long serialVersionUID = 1L;

        /**
         * Compares only exact runtime classes, so null or another kind gives false.
         */
        @Override
        public boolean equals(Object obj) { return obj != null && obj.getClass() == getClass(); }

        /**
         * Hashing the class keeps equal objects' hashes equal.
         */
        @Override
        public int hashCode() { return getClass().hashCode(); }
    }

    final class Cartesian extends AGeometry
    {
        private static final long serialVersionUID = 1L;
        /**
         * Upper-case keyword written to FDS; the label below is for display only.
         */
        @Override public String getFDSName() { return "CARTESIAN"; }
        @Override public String toString() { return Intl.intl("Cartesian"); }
    }

    final class Cylindrical extends AGeometry
    {
        private static final long serialVersionUID = 1L;
        @Override public String getFDSName() { return "CYLINDRICAL"; }
        @Override public String toString() { return Intl.intl("Cylindrical"); }
    }

    final class Spherical extends AGeometry
    {
        private static final long serialVersionUID = 1L;
        @Override public String getFDSName() { return "SPHERICAL"; }
        @Override public String toString() { return Intl.intl("Spherical"); }
    }
}
