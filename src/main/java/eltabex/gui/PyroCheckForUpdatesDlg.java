package eltabex.gui;

import java.util.concurrent.CompletableFuture;

import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexLM;

import thunderheadeng.util.VersionUtil;

/**
 * Update check dialog for this application with its own splash image, version source and skip
 * preference.
 */
public class PyroCheckForUpdatesDlg
extends VersionUtil.CheckForUpdatesDlg
{
	private static final long serialVersionUID = 7623903220813997016L;
	
	public PyroCheckForUpdatesDlg(EltaBex app, boolean isCheckOnStart, CompletableFuture<? extends VersionUtil.IVersionSource> versionSource)
	{
		super(app.getMainFrame(),
				versionSource,
				isCheckOnStart,
				PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"),
				VersionUtil.getVersionSupplier(EltaBexLM.getInstance()),
				"2026.1.0526",
				skipVersion -> {
					// Both preferences are set when a version is skipped; the flag and the version
					// string together record what to ignore.
					EltaBex.setPref(PyroPrefs.SKIP_UPDATE, true, false);
					EltaBex.setPref(PyroPrefs.SKIP_UPDATE_VERSION, skipVersion, false);
				});
	}
}
