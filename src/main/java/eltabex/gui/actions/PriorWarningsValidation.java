package eltabex.gui.actions;

import eltabex.domain.SimError;

import thunderheadeng.util.WarningReport;

/** Passes on warnings found earlier (e.g. while refining meshes) so they are shown with the rest. */
public class PriorWarningsValidation implements ISimErrorValidation
{
    private final WarningReport<SimError> d_prior;

    public PriorWarningsValidation(WarningReport<SimError> prior) {
        d_prior = prior;
    }

    @Override
    public void addWarnings(WarningReport<SimError> warnings) {
        // A null prior report adds nothing.
        if (d_prior != null)
            warnings.addWarnings(d_prior);
    }
}
