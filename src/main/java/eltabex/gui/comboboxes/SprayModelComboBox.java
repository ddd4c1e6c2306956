package eltabex.gui.comboboxes;

import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;

/** Chooses a spray model. */
public class SprayModelComboBox extends PyroComboBox<SprayModel>
{
    private static final long serialVersionUID = 1L;

    public SprayModelComboBox(SprayModelMgr models)
    {
        this(models, null);
    }

    /** @param nullName the text of the "no model" row, or null for no such row */
    public SprayModelComboBox(SprayModelMgr models, String nullName)
    {
        super(models, nullName, SprayModel.class);
    }

    /** Selects the first model spraying particles of the type; with none, the selection stays. */
    public void selectFirstOfType(Particle.Type type)
    {
        // Scans in row order. The "no model" row reads as null and models without a particle are
        // skipped.
        for (int i = 0; i < getItemCount(); i++)
        {
            SprayModel model = getItemAt(i);
            if (model != null && model.getParticle() != null && model.getParticle().isType(type))
            {
                setSelectedItem(model);
                return;
            }
        }
    }
}
