package eltabex.gui;

import eltabex.PyroMod;
import eltabex.io.fds.FDSRenderProps;

/**
 * The render settings for an interactive FDS export (one the user asked for, as opposed to a
 * silent one): a copy of the application's settings, so whatever the export changes while it
 * renders stays with this export.
 */
public class PromptingFDSRenderProps extends FDSRenderProps
{
    /** @param mod the model being exported (the settings are the same for every model) */
    public PromptingFDSRenderProps(PyroMod mod, FDSRenderProps base) {
        // Each setting is read from base once here; changing it on this object afterwards leaves
        // base as it was.
        setRenderMultiLine(base.getRenderMultiLine());
        setLinkPyroGeom(base.getLinkPyroGeom());
        setDecimalFormatter(base.getDecimalFormatter());
        setGridProcessSetting(base.getGridProcessSetting());
        setMPIProcessRule(base.getMPIProcessRule());
    }
}
