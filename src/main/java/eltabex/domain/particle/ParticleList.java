/*
 * Holds the document's particles as a named composite limited to Particle, with a translated
 * default name.
 */
package eltabex.domain.particle;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of particles. */
public class ParticleList extends Composite<Particle>
{
    private static final long serialVersionUID = 1L;

    public ParticleList() { this(Intl.intl("Particles")); }

    public ParticleList(String name) { super(name, Particle.class); }
}
