/*
 * Opens one named file inside an undo session, giving OpenModel callbacks that prompt through
 * dialogs and pass the view settings it reads to the application. On success it commits the open
 * to the undo stack, sets the filename, updates the recent-file menu and writes a backup copy. On
 * failure or a missing file it shows an error and, when a backup file exists, offers to open it
 * with a nested task. Whatever the status, it then saves preferences and syncs render properties.
 */
package eltabex;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Undo;
import eltabex.mv.ModelView;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.task.Task;
import thunderheadeng.io.CopyFile;

/**
 * This class handles opening EltaBex model files.
 */
public class OpenModelTask implements Task {
	private final EltaBex d_pySim;
	private final PyroMod d_pyMod;
	private final String d_fn;
	/**
	 * Becomes true only after a SUCCEEDED open; callers read it through success().
	 */
	private boolean d_success;
	/**
	 * Set by the setError callback when OpenModel catches a throwable, and printed when the open
	 * fails.
	 */
	private Throwable d_errOpenModel = null;

	public OpenModelTask(EltaBex pySim, PyroMod pyMod, String fn) {
		d_pySim = pySim;
		d_pyMod = pyMod;
		d_fn = fn;
		d_success = false;
	}

	public boolean success() {
		return d_success;
	}

	/**
	 * The undo session stays open for the whole method, so a nested backup open also runs while it
	 * is still open.
	 */
	@Override
	public void run() {
		try (
			UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = d_pyMod.undoStack().begin(Intl.intl("Open"))
		) {
			OpenModel.Callbacks callbacks = new OpenModel.Callbacks() {

				@Override
				public boolean confirmOpenUnsupported(int version) {
					return OpenModelTask.this.confirmOpenUnsupported(version);
				}

				@Override
				public boolean doBackup() {
					return OpenModelTask.this.doBackup(d_fn);
				}

				@Override
				public void setSnapToSpacing(double meters) {
					d_pySim.setSnapToSpacing(meters);
				}

				@Override
				public void setModelViewFilters(ModelView.ModelViewFilterProps mvProps) {
					d_pySim.getModelView().setViewFilters(mvProps);
				}

				@Override
				public void setActiveSnapper(int snapper) {
					d_pySim.getModelView().setActiveSnapper(snapper);
				}

				@Override
				public void setError(Throwable t) {
					d_errOpenModel = t;
				}
			};

			// showWarnings is true here, so conversion warnings appear in a dialog.
			final int result = OpenModel.openModel(d_pyMod, new File(d_fn), true, callbacks);

			// CANCELLED and UNSUPPORTED match no branch and end without a message, because the
			// dialogs that produced them already informed or asked the user.
			if (result == OpenModel.SUCCEEDED) {
				// A failed backup copy after commitOpen only shows a warning; the open still
				// counts as successful.
				commitOpen(undo);
				if (!d_pySim.getBackup().createBackupFile(d_fn)) {
					JOptionPane.showMessageDialog(
						d_pySim.getActiveFrame(),
						Intl.intl("Failed to create backup on open."),
						Intl.intl("Error Creating Backup"),
						JOptionPane.WARNING_MESSAGE
					);

				}
				d_success = true;

			} else if (result == OpenModel.TOO_NEW) {
				// File was made with a newer version of EltaBex.
				showError(String.format(Intl.intl("Could not open %s.  The file was made with a newer version of EltaBex."), d_fn));

			} else if (result == OpenModel.TOO_OLD) {
				// File was made with an older version of EltaBex.
				showError(String.format(Intl.intl("Could not open %s.  The file was made with an old version of EltaBex."), d_fn));

			} else if (
				result == OpenModel.FAILED
				|| result == OpenModel.NO_EXIST
			) {
				if (d_errOpenModel != null) {
					d_errOpenModel.printStackTrace();
				}

				// When no backup file is returned, only the error message is shown.
				File bakFile = d_pySim.getBackup().getBackupFile(d_fn);
				String reasonStr = "";
				if (result == OpenModel.FAILED) {
					reasonStr = "The file may be corrupt.";
				} else if (result == OpenModel.NO_EXIST) {
					reasonStr = "The file could not be found.";
				}

				if (bakFile == null) {
					showError(String.format(Intl.intl("Could not open %s.  %s"), d_fn, reasonStr));
				} else {
					int option = JOptionPane.showConfirmDialog(
						EltaBex.getApp().getActiveFrame(),
						String.format(Intl.intl("Could not open %s.  %s\nWould you like to open the backup file, %s?"), d_fn, reasonStr, bakFile.getAbsolutePath()),
						Intl.intl("Open Backup File?"),
						JOptionPane.YES_NO_OPTION
					);

					if (option == JOptionPane.YES_OPTION) {
						// The backup is opened by a nested task on this thread, which may in turn
						// offer its own backup. This task's success() stays false even if the
						// backup opens.
						Task backupTask = new OpenModelTask(d_pySim, d_pyMod, bakFile.getAbsolutePath());
						backupTask.run();
					}
				}
			}

			System.gc();
			d_pySim.savePreferences();
			d_pySim.synchronizeRenderProps();
		}
	}

	private void showError(String msg) {
		JFrame parent = d_pySim.getActiveFrame();
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("File Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Reserved backup paths are set as the filename with the special flag and are kept out of the
	 * recent-file menu. Listeners then get filename and model change events.
	 */
	private void commitOpen(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo) {
		undo.insertEntry_breakChain();

		boolean specialFile = d_pySim.getBackup().isReservedPath(d_fn);

		d_pySim.setFilename(d_fn, specialFile);
		if (!specialFile) {
			d_pySim.getMRUMenu().usedFile(d_fn);
		}

		d_pyMod.getEvents().changed(d_pyMod, PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED);
	}

	/**
	 * Returns true only when the user presses OK; Cancel or closing the dialog returns false.
	 */
	private boolean confirmOpenUnsupported(int version) {
		String title = String.format(Intl.intl("Unsupported Version (%d)"), version);
		String msg = Intl.intl(
			 "This model was made with a version of EltaBex that is not supported.\n"
		    + "Data may be lost during the conversion process, subtle errors may appear\n"
		    + "in the model, and EltaBex may crash.\n\n"
		    + "Attempt to load unsupported data?"
		);
		JFrame parent = d_pySim.getActiveFrame();
		int val = JOptionPane.showConfirmDialog(parent,
							msg,
							title,
							JOptionPane.OK_CANCEL_OPTION);
		return val == JOptionPane.OK_OPTION;
	}

	/**
	 * Returns true to go on with the open, either after copying the file to fn plus ".bak" or when
	 * the user chooses No. It returns false on Cancel, on a closed dialog or on a failed copy,
	 * which makes the legacy reader return CANCELLED.
	 */
	private boolean doBackup(String fn) {

		// The value 1 equals JOptionPane.YES_NO_CANCEL_OPTION, so the dialog shows three buttons.
		int YES_NO_CANCEL = 1;
		String title = Intl.intl("Create Backup File");
		String msg = Intl.intl("This model was made with a previous version of EltaBex.\n" +
		    "Some data may be lost during the conversion process.\n" +
		    "Would you like to create a backup of the original data?");

		JFrame parent = d_pySim.getActiveFrame();
		int val = JOptionPane.showConfirmDialog(parent,
							msg,
							title,
							YES_NO_CANCEL);
		if (val == JOptionPane.YES_OPTION) {
			// create a backup of the file.
			File orig = new File(fn);
			File backup = new File(fn+".bak");
			try {
			CopyFile.copy(orig, backup);
			String confTitle = Intl.intl("Success");
			String confMsg = Intl.intl("Backup created: " + backup.getName());
			int type = JOptionPane.INFORMATION_MESSAGE;
			JOptionPane.showMessageDialog(parent,
							confMsg,
							confTitle, type);
			} catch (IOException e) {
				e.printStackTrace();
				// file could not be written to...
				String errTitle =  Intl.intl("Error");
				String errMsg = Intl.intl(
					"EltaBex has encountered an error while trying to \n"
					+ "create the backup file.  Open operation aborted. \n"
					+ "Error details:\n") + e.getLocalizedMessage();
				int type = JOptionPane.WARNING_MESSAGE;
				JOptionPane.showMessageDialog(parent,
							errMsg,
							errTitle, type);
				return false;
			}
			return true;
		} else if (val == JOptionPane.NO_OPTION) {
			// open without a backup
			return true;
		} else {
			return false;
		}
	}

}
