package eltabex.domain.boundcond.surf;

import java.io.Serializable;
import java.util.Objects;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;

/** How a surface burns: not at all, by the pyrolysis reactions of its materials, or at a given rate. */
public final class Fuel
{
    /**
     * Only holds the reaction kinds and is never instantiated.
     */
    private Fuel() { }

    /** The burning behaviour of a surface. */
    public interface IReaction extends Serializable
    {
        String getDescription();
    }

    /** The surface does not burn. */
    public static final class NoReac implements IReaction
    {
        private static final long serialVersionUID = 1L;

        @Override public String getDescription() { return Intl.intl("None"); }
        /**
         * Stateless, so all instances are equal and hash by class.
         */
        @Override public boolean equals(Object obj) { return obj instanceof NoReac; }
        @Override public int hashCode() { return NoReac.class.hashCode(); }
    }

    /** The surface burns as its materials' reactions decide. */
    public static final class PyrolysisReac implements IReaction
    {
        private static final long serialVersionUID = 1L;

        @Override public String getDescription() { return Intl.intl("Pyrolysis Model"); }
        /**
         * Stateless, so all instances are equal and hash by class.
         */
        @Override public boolean equals(Object obj) { return obj instanceof PyrolysisReac; }
        @Override public int hashCode() { return PyrolysisReac.class.hashCode(); }
    }

    /** The surface releases heat at a given rate per area once it reaches its ignition temperature. */
    public static final class ManualReac implements IReaction
    {
        private static final long serialVersionUID = 1L;

        /** Heat release rate per unit area. */
        public final UnitDouble hrrpua;
        /** Ignition temperature, null to burn from the start. */
        public final UnitDouble ignitionTemp;

        public ManualReac(UnitDouble hrrpua, UnitDouble ignitionTemp)
        {
            this.hrrpua = hrrpua;
            this.ignitionTemp = ignitionTemp;
        }

        @Override public String getDescription() { return Intl.intl("Specified Heat Release Rate"); }

        @Override
        public boolean equals(Object obj)
        {
            // Compared by value; a null ignition temperature equals only another null, i.e.
            // burning from the start.
            return obj instanceof ManualReac m && Objects.equals(hrrpua, m.hrrpua)
                && Objects.equals(ignitionTemp, m.ignitionTemp);
        }

        @Override public int hashCode() { return Objects.hash(hrrpua, ignitionTemp); }
    }
}
