/*
 * Collects the enabled aspiration samplers that no enabled aspirator is connected to, so the
 * inherited warning can report and select them.
 */
package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;

/** Aspiration samplers that no aspiration detector draws from: they measure nothing. */
public class AspiratorSamplerValidation extends AWarnValidation
{
    public AspiratorSamplerValidation(EltaBex app, PyroMod mod) {
        super(app, mod, Intl.intl("%d aspiration samplers are not connected to an aspiration detector."),
                Intl.intl("Select Unconnected Samplers"));
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // Fetched once, outside the loop. Disabled aspirators are left out, so a sampler fed only
        // by a disabled aspirator is still reported.
        List<Aspirator> aspirators = enabled(Aspirator.class);
        List<IPyroObject> out = new ArrayList<>();
        // With no enabled aspirators, noneMatch is true for every sampler, so every enabled
        // sampler is reported.
        for (AspiratorSampler s : enabled(AspiratorSampler.class))
            if (aspirators.stream().noneMatch(a -> a.isConnectedTo(s)))
                out.add(s);
        return out;
    }
}
