/*
 * Groups a model's simulation parameters under one document object: a title plus five parts. It
 * exposes the parts as its members and passes domain attachment on to them with itself as parent,
 * so they join and leave the document together with it. Every setter raises a change event on the
 * object it changes, and fireAllChangedEvt raises one on all six at once. clone copies each part,
 * and equality compares the title and each part by its fields.
 */
package eltabex.domain;

import java.util.List;
import java.util.Objects;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * The simulation parameters (FDS HEAD, TIME, MISC, DUMP, RADI records and the OpenMP settings of
 * a run), grouped in parts. Each part is an object of the document so that a change to one part
 * can be observed on its own.
 */
public class SimParams extends APyroObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Never null: setTitle turns null into "".
     */
    private String d_title = "";
    private Time d_time = new Time();
    private Misc d_misc = new Misc();
    private FileOutput d_fileOutput = new FileOutput();
    private RadiationTransport d_radiation = new RadiationTransport();
    /**
     * These five fields are the parts. A new part has to be added to parts() and clone() as well,
     * or it is skipped by domain attachment, events, equality and copying.
     */
    private OpenMp d_openMp = new OpenMp();

    public SimParams() { }

    public String getTitle() { return d_title; }

    public void setTitle(String title)
    {
        d_title = title == null ? "" : title;
        changedEvt();
    }

    public Time getTime() { return d_time; }
    public Misc getMisc() { return d_misc; }
    public FileOutput getFileOutput() { return d_fileOutput; }
    public RadiationTransport getRadiationTransport() { return d_radiation; }
    public OpenMp getOpenMp() { return d_openMp; }

    /**
     * Built from the current fields on each call, so after clone() has replaced the copy's fields,
     * the copy's list holds the copy's parts. The order is fixed, and equals relies on it because
     * List.equals compares by position.
     */
    private List<Part> parts() { return List.of(d_time, d_misc, d_fileOutput, d_radiation, d_openMp); }

    @Override
    public List<? extends IPyroObject> getMembers() { return parts(); }

    /** Raises a change event on the parameters and on every part (after a whole replacement). */
    public void fireAllChangedEvt()
    {
        // The six events, one for the parameters and five for the parts, are raised between
        // pauseUpdates and resumeUpdates, which must stay paired.
        pauseUpdates();
        changedEvt();
        for (Part p : parts())
            p.changedEvt();
        resumeUpdates();
    }

    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent)
    {
        // The parameters join first and the parts after them, with this object as their parent;
        // removeFromDomain undoes this in reverse order.
        super.addToDomain(domain, parent);
        for (Part p : parts())
            p.setDomain(domain, this);
    }

    @Override
    protected void removeFromDomain(PyroMod domain)
    {
        // The parts are detached before the parameters leave, the mirror of addToDomain.
        for (Part p : parts())
            p.setDomain(null, this);
        super.removeFromDomain(domain);
    }

    /** A deep copy, detached from any document. */
    @Override
    public Object clone()
    {
        // super.clone is shallow, so without the lines below the copy would share its part objects
        // with the original and an edit to one would change both.
        SimParams copy = (SimParams) super.clone();
        copy.d_time = (Time) d_time.clone();
        copy.d_misc = (Misc) d_misc.clone();
        copy.d_fileOutput = (FileOutput) d_fileOutput.clone();
        copy.d_radiation = (RadiationTransport) d_radiation.clone();
        copy.d_openMp = (OpenMp) d_openMp.clone();
        return copy;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Parts are compared through their own equals, field by field, so two separate SimParams
        // holding the same values are equal.
        return obj instanceof SimParams p && Objects.equals(p.d_title, d_title) && p.parts().equals(parts());
    }

    @Override
    public int hashCode() { return Objects.hash(d_title); }

    @Override
    public String toString() { return Intl.intl("Simulation Parameters"); }

    /** Base of the parts: objects compared by their fields. */
    public abstract static class Part extends APyroObject
    {
        private static final long serialVersionUID = 1L;
    }

    /** FDS TIME: the simulated period. */
    public static class Time extends Part
    {
        private static final long serialVersionUID = 1L;

        /**
         * The simulated period defaults to begin 0 and end 1.
         */
        private UnitDouble d_begin = SIUS.newud(0.0, 2);
        private UnitDouble d_end = SIUS.newud(1.0, 2);

        public UnitDouble getBegin() { return d_begin; }
        public void setBegin(UnitDouble t) { d_begin = t; changedEvt(); }
        public UnitDouble getEnd() { return d_end; }
        public void setEnd(UnitDouble t) { d_end = t; changedEvt(); }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Time t && Objects.equals(t.d_begin, d_begin) && Objects.equals(t.d_end, d_end);
        }

        @Override
        public int hashCode() { return Objects.hash(d_begin, d_end); }
    }

    /** FDS MISC: the default surface and ambient conditions. */
    public static class Misc extends Part
    {
        private static final long serialVersionUID = 1L;

        /**
         * Null until setSurfDefault is called, which Serialized's constructor and initDefaults do.
         */
        private Surface d_surfDefault;
        private UnitDouble d_ambientTemp = SIUS.newud(20.0, 1);
        private UnitDouble d_ambientPressure = SIUS.newud(101325.0, 7);

        /** @return the surface used where none is given, or null before the document is set up */
        public Surface getSurfDefault() { return d_surfDefault; }

        public void setSurfDefault(Surface surf)
        {
            d_surfDefault = surf;
            changedEvt();
        }

        public UnitDouble getAmbientTemp() { return d_ambientTemp; }
        public void setAmbientTemp(UnitDouble t) { d_ambientTemp = t; changedEvt(); }
        public UnitDouble getAmbientPressure() { return d_ambientPressure; }
        public void setAmbientPressure(UnitDouble p) { d_ambientPressure = p; changedEvt(); }

        @Override
        public boolean equals(Object obj)
        {
            // The surface is compared by identity, so two Misc objects are equal only when they
            // hold the very same Surface object; hashCode leaves the surface out, which keeps it
            // consistent with this.
            return obj instanceof Misc m && m.d_surfDefault == d_surfDefault
                && Objects.equals(m.d_ambientTemp, d_ambientTemp) && Objects.equals(m.d_ambientPressure, d_ambientPressure);
        }

        @Override
        public int hashCode() { return Objects.hash(d_ambientTemp, d_ambientPressure); }
    }

    /** FDS DUMP: output intervals; a null interval leaves the file off (or at the FDS default). */
    public static class FileOutput extends Part
    {
        private static final long serialVersionUID = 1L;

        /**
         * Both intervals start as null.
         */
        private UnitDouble d_dtPlot3dFile;
        private UnitDouble d_dtHvacOutFile;

        public UnitDouble getDtPlot3dFile() { return d_dtPlot3dFile; }
        public void setDtPlot3dFile(UnitDouble dt) { d_dtPlot3dFile = dt; changedEvt(); }
        public UnitDouble getDtHvacOutFile() { return d_dtHvacOutFile; }
        public void setDtHvacOutFile(UnitDouble dt) { d_dtHvacOutFile = dt; changedEvt(); }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof FileOutput f && Objects.equals(f.d_dtPlot3dFile, d_dtPlot3dFile)
                && Objects.equals(f.d_dtHvacOutFile, d_dtHvacOutFile);
        }

        @Override
        public int hashCode() { return Objects.hash(d_dtPlot3dFile, d_dtHvacOutFile); }
    }

    /** FDS RADI: radiation transport. */
    public static class RadiationTransport extends Part
    {
        private static final long serialVersionUID = 1L;

        /** Valid values of a radiative fraction. */
        public static final DoubleVR RADIATIVE_FRACTION_RANGE = DoubleVR.between(0.0, 1.0, true, true);

        /**
         * Radiation is on by default.
         */
        private boolean d_enabled = true;

        public boolean isRadiationEnabled() { return d_enabled; }
        public void setRadiationEnabled(boolean b) { d_enabled = b; changedEvt(); }

        @Override
        public boolean equals(Object obj) { return obj instanceof RadiationTransport r && r.d_enabled == d_enabled; }

        @Override
        public int hashCode() { return Boolean.hashCode(d_enabled); }
    }

    /** OpenMP environment of a run: each value is used only when its flag is on. */
    public static class OpenMp extends Part
    {
        private static final long serialVersionUID = 1L;

        private boolean d_numThreadsFlag;
        /**
         * By default the thread count and stack size are empty and the MPI thread count is "1";
         * each applies only while its flag is on.
         */
        private String d_numThreads = "";
        private boolean d_numThreadsMPIFlag;
        private String d_numThreadsMPI = "1";
        private boolean d_stacksizeFlag;
        private String d_stacksize = "";

        public boolean getOmpNumThreadsFlag() { return d_numThreadsFlag; }
        public void setOmpNumThreadsFlag(boolean b) { d_numThreadsFlag = b; changedEvt(); }
        public String getOmpNumThreads() { return d_numThreads; }
        public void setOmpNumThreads(String s) { d_numThreads = s; changedEvt(); }
        public boolean getOmpNumThreadsMPIFlag() { return d_numThreadsMPIFlag; }
        public void setOmpNumThreadsMPIFlag(boolean b) { d_numThreadsMPIFlag = b; changedEvt(); }
        public String getOmpNumThreadsMPI() { return d_numThreadsMPI; }
        public void setOmpNumThreadsMPI(String s) { d_numThreadsMPI = s; changedEvt(); }
        public boolean getOmpStacksizeFlag() { return d_stacksizeFlag; }
        public void setOmpStacksizeFlag(boolean b) { d_stacksizeFlag = b; changedEvt(); }
        public String getOmpStacksize() { return d_stacksize; }
        public void setOmpStacksize(String s) { d_stacksize = s; changedEvt(); }

        @Override
        public boolean equals(Object obj)
        {
            // Values are compared even when their flag is off.
            return obj instanceof OpenMp o && o.d_numThreadsFlag == d_numThreadsFlag
                && Objects.equals(o.d_numThreads, d_numThreads) && o.d_numThreadsMPIFlag == d_numThreadsMPIFlag
                && Objects.equals(o.d_numThreadsMPI, d_numThreadsMPI) && o.d_stacksizeFlag == d_stacksizeFlag
                && Objects.equals(o.d_stacksize, d_stacksize);
        }

        /**
         * The flags are left out of the hash, which stays consistent with equals.
         */
        @Override
        public int hashCode() { return Objects.hash(d_numThreads, d_numThreadsMPI, d_stacksize); }
    }
}
