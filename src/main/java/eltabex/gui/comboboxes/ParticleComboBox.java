package eltabex.gui.comboboxes;

import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/** Chooses a particle of the model. */
public class ParticleComboBox extends PyroComboBox<Particle>
{
    private static final long serialVersionUID = 1L;

    /**
     * @param sel the particle selected first (null: the "no particle" row, if any)
     * @param nullName the text of the "no particle" row, or null for no such row
     */
    public ParticleComboBox(ParticleList particles, Particle sel, String nullName)
    {
        super(particles, nullName, Particle.class);
        // Null selects the "no particle" row if there is one, otherwise nothing.
        setSelectedItem(sel);
        // The first selection does not count as an edit.
        setModified(false);
    }
}
