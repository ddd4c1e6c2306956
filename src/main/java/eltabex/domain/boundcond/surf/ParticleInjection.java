/*
 * Holds a surface's particle injection settings: the particle, the particles per cell, a
 * time-based mass flux and an insertion interval. Only the particle reference changes after
 * construction, through the dependency hooks that swap in a replacement particle under an undo
 * session. Deserialization runs in two steps: readObject first upgrades old streams, then
 * readResolve rebuilds the object through the constructor so that the final fields get defaults.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class ParticleInjection implements IDirectDependent,Serializable {
    static final long serialVersionUID=1;

    private Particle d_particle;
    public final int d_numPartsPerCell;
    private Object d_massFlux;  // Null, UnitDouble, or TimeBasedValue<UnitDouble>
    public final UnitDouble d_dtInsert;

    public ParticleInjection() {
        // Defaults are no particle, one particle per cell, a zero mass flux with the default time
        // function, and a 0.01 second insertion interval.
        this(null, 1, new TimeBasedValue<>(new UnitDouble(0, SIUS.unit(45)),
                TimeFunction.newDefault()), new UnitDouble(0.01, SI.SECOND));
    }

    public ParticleInjection(Particle particle, int numPartsPerCell,
            TimeBasedValue<UnitDouble> massFlux, UnitDouble dtInsert) {
        d_particle=particle;
        d_numPartsPerCell=numPartsPerCell;
        d_massFlux=massFlux;
        d_dtInsert=dtInsert;
    }

    /**
     * Compares the particle, the count and the mass flux; d_dtInsert takes no part, in step with
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ParticleInjection)) { return false; }
        ParticleInjection pi=(ParticleInjection)obj;
        return d_numPartsPerCell==pi.d_numPartsPerCell
            && theUtil.equal(d_particle, pi.d_particle)
            && theUtil.equal(d_massFlux, pi.d_massFlux);
    }

    @Override
    public int hashCode() {
        return Objects.hash(d_numPartsPerCell, d_particle, d_massFlux);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // replace old Mass Flux value
        in.defaultReadObject();
        // Streams older than version 38 stored the mass flux as a bare UnitDouble; wrapping it
        // with the default time function lets the cast in getMassFlux succeed.
        if (EltaBexObjectInputStream.getVersion(in)<38 && d_massFlux!=null) {
            assert(d_massFlux instanceof UnitDouble);
            UnitDouble mf=(UnitDouble)d_massFlux;
            d_massFlux=new TimeBasedValue<UnitDouble>(mf, TimeFunction.newDefault());
        }
    }

    private Object readResolve() throws ObjectStreamException {
        // A missing insertion interval is replaced by a 0.01 value from SIUS.newud; the returned
        // instance, not the deserialized one, is what the stream hands back.
        UnitDouble dtInsert=(d_dtInsert==null? SIUS.newud(0.01, 2) : d_dtInsert);
        return new ParticleInjection(d_particle, d_numPartsPerCell, getMassFlux(), dtInsert);
    }

    public Particle getParticle() { return d_particle; }
    /**
     * Unchecked cast that yields null when no mass flux was stored.
     */
    public TimeBasedValue<UnitDouble> getMassFlux() {
        // version prior to 38 used just UnitDouble
        return (TimeBasedValue<UnitDouble>)d_massFlux;
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        // A weak link, recorded even when no particle is set.
        deps.add(DLink.WEAK, d_particle);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // Narrows the candidate replacements through Util.keepIfNullOrMatchesType with the
        // Particle type.
        Util.keepIfNullOrMatchesType(objs, Particle.class);
    }

    @Override
    public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement) {
        // Identity comparison, so for any other object the call does nothing; the assignment to
        // d_particle goes through Tasks.taskReplaceRef within the given undo session.
        if (old==d_particle)
            Tasks.taskReplaceRef(undo, Particle.class, old, replacement, (val)->d_particle=val);
    }

}
