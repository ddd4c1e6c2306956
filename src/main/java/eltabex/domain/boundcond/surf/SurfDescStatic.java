package eltabex.domain.boundcond.surf;

import eltabex.Intl;

/** Descriptions without parameters: the boundary kinds of the predefined surfaces. */
public abstract class SurfDescStatic implements ISurfDesc
{
    private static final long serialVersionUID = 1L;

    private final String d_typeName;

    /**
     * typeName is the translated label, returned by both getTypeName and toString.
     */
    protected SurfDescStatic(String typeName) { d_typeName = typeName; }

    @Override
    public String getTypeName() { return d_typeName; }

    /** All static descriptions of one class are alike. */
    @Override
    public boolean equals(Object obj) { return obj != null && obj.getClass() == getClass(); }

    /**
     * Hashes the class alone to agree with equals. The translated name plays no part, so
     * descriptions made under different languages stay equal.
     */
    @Override
    public int hashCode() { return getClass().hashCode(); }

    @Override
    public String toString() { return d_typeName; }

    /** A solid wall held at the ambient temperature. */
    public static class Inert extends SurfDescStatic
    {
        private static final long serialVersionUID = 1L;
        /**
         * PredefSurf's suppliers call these no-argument constructors through references such as
         * Inert::new.
         */
        public Inert() { super(Intl.intl("Inert")); }
    }

    /** A wall with no heat transfer to it. */
    public static class Adiabatic extends SurfDescStatic
    {
        private static final long serialVersionUID = 1L;
        public Adiabatic() { super(Intl.intl("Adiabatic")); }
    }

    /** A passive opening to the outside. */
    public static class Open extends SurfDescStatic
    {
        private static final long serialVersionUID = 1L;
        public Open() { super(Intl.intl("Open")); }
    }

    /** A symmetry plane. */
    public static class Mirror extends SurfDescStatic
    {
        private static final long serialVersionUID = 1L;
        public Mirror() { super(Intl.intl("Mirror")); }
    }

    /** A boundary that wraps flow and heat to the opposite side of the domain. */
    public static class Periodic extends SurfDescStatic
    {
        private static final long serialVersionUID = 1L;
        public Periodic() { super(Intl.intl("Periodic")); }
    }

    /** A boundary that wraps only the flow to the opposite side of the domain. */
    public static class PeriodicFlowOnly extends SurfDescStatic
    {
        private static final long serialVersionUID = 1L;
        public PeriodicFlowOnly() { super(Intl.intl("Periodic Flow Only")); }
    }

    /** A boundary joined to an HVAC network. */
    public static class Hvac extends SurfDescStatic
    {
        private static final long serialVersionUID = 1L;
        public Hvac() { super(Intl.intl("HVAC")); }
    }
}
