package eltabex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import eltabex.io.EltaBexObjectOutputStream;

import thunderheadeng.gui.ModelBackup;

/** Writes the open model to a backup/autosave file in the same format as File > Save. */
public class PSMBackupHandler implements ModelBackup.Handler
{
    @Override
    public void save(File target) throws IOException {
        EltaBex app = EltaBex.getApp();
        // Checked before the stream opens, so target is neither created nor truncated when there
        // is no model.
        if (app == null || app.getMediator() == null)
            throw new IOException("No model to back up.");
        // try-with-resources closes, and so flushes, the stream even when writing fails.
        try (ObjectOutputStream oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            app.writeModel(app.getMediator(), oos);
        }
    }
}
