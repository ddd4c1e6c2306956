package eltabex.domain.devices.sprayers;

import eltabex.Intl;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.particle.Particle;
import eltabex.domain.Composite;

/** The document's list of spray models. */
public class SprayModelMgr extends Composite<SprayModel>
{
    private static final long serialVersionUID = 1L;

    public SprayModelMgr() { this(Intl.intl("Spray Models")); }

    public SprayModelMgr(String name) { super(name, SprayModel.class); }

    /**
     * @return the first spray model whose particle is liquid water (of the particle list), or null
     */
    public SprayModel getDefaultWaterSpray(ParticleList particles)
    {
        // Models are tried in flatten order and the first match wins. A liquid particle that the
        // given list does not contain is skipped.
        for (SprayModel m : flatten())
        {
            Particle p = m.getParticle();
            if (p != null && p.getType() == Particle.Type.LIQUID && particles.containsDeep(p)
                && p.getSpecies() != null && "WATER VAPOR".equals(p.getSpecies().getName()))
                return m;
        }
        return null;
    }
}
