package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import eltabex.Intl;

/** What lies behind the last layer of a layered surface (FDS SURF BACKING). */
public abstract class Backing implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The private constructor means only the nested kinds can extend Backing.
     */
    private Backing() { }

    /** @return the FDS BACKING value */
    public abstract String getFDSName();

    public static Backing newDefault() { return new Void(); }

    /** @return one of each kind, for choosers */
    public static Backing[] values() { return new Backing[] { new Void(), new Insulated(), new Exposed() }; }

    /**
     * The kinds hold no state, so the class alone decides equality and the hash.
     */
    @Override
    public boolean equals(Object obj) { return obj != null && obj.getClass() == getClass(); }

    @Override
    public int hashCode() { return getClass().hashCode(); }

    /** The back of the solid faces cold air at the ambient temperature. */
    public static final class Void extends Backing
    {
        private static final long serialVersionUID = 1L;
        @Override public String getFDSName() { return "VOID"; }
        @Override public String toString() { return Intl.intl("Air Gap"); }
    }

    /** No heat leaves through the back. */
    public static final class Insulated extends Backing
    {
        private static final long serialVersionUID = 1L;
        @Override public String getFDSName() { return "INSULATED"; }
        @Override public String toString() { return Intl.intl("Insulated"); }
    }

    /** The back exchanges heat with the gas on the other side of the obstruction. */
    public static final class Exposed extends Backing
    {
        private static final long serialVersionUID = 1L;
        @Override public String getFDSName() { return "EXPOSED"; }
        @Override public String toString() { return Intl.intl("Exposed"); }
    }
}
