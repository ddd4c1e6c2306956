package eltabex.gui.actions;

import eltabex.domain.SimError;

import thunderheadeng.util.WarningReport;

/** A run check that reports its findings as warnings in the model warnings dialog. */
public interface ISimErrorValidation
{
    /**
     * Implementations add what they find to the given report and return nothing.
     */
    void addWarnings(WarningReport<SimError> warnings);
}
