package eltabex.gui.actions;

import java.awt.event.ActionEvent;

import eltabex.Intl;

import thunderheadeng.gui.guiAction;

/**
 * File > Export > IFC (shown only when the EXPORT_IFC_ENABLE flag is set). No IFC writer exists
 * in this program, so the item is shown disabled and does nothing.
 */
public class ExportIFCFileAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    public ExportIFCFileAction() {
        super(Intl.intl("IFC File") + "...");
        putValue(SHORT_DESCRIPTION, Intl.intl("IFC export is not available in this version."));
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
}
