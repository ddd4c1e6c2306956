/*
 * Builds a modal dialog that collects an API key and, unless opened for credentials only, the
 * solver version, vCPU count and memory option for a cloud run. The constructor fills the combo
 * boxes from built-in lists and lays them out, then init selects the newest version, loads the
 * saved key and, if one exists, refreshes the vCPU and memory lists from the service on a worker
 * thread behind a progress monitor. validateData refuses a blank key, doModal stores the key in
 * preferences when the result is 1, and getParams packs the current selections into one parameter
 * object.
 */
package eltabex.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.gui.actions.CloudFDSUtil;

import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TaskProgress;

/**
 * Cloud FDS dialog.
 */
public class CloudFDSDlg extends guiDialog
{
	static final long serialVersionUID = 1;

	//----------------------------------------------------------------------

	/**
	 * FDS versions offered for CFD FEA runs
	 */
	public static enum FDS_VERS
	{
		FDS_6_7_0("fds6.7.0", "FDS 6.7.0"),
		FDS_6_7_1("fds6.7.1", "FDS 6.7.1"),
		FDS_6_7_4("fds6.7.4", "FDS 6.7.4"),
		FDS_6_7_5("fds6.7.5", "FDS 6.7.5"),
		FDS_6_7_6("fds6.7.6", "FDS 6.7.6"),
		FDS_6_7_7("fds6.7.7", "FDS 6.7.7"),
		FDS_6_7_8("fds6.7.8", "FDS 6.7.8"),
		FDS_6_7_9("fds6.7.9", "FDS 6.7.9"),
		FDS_6_8_0("fds6.8.0", "FDS 6.8.0"),
		FDS_6_9_0("fds6.9.0", "FDS 6.9.0"),
		FDS_6_9_1("fds6.9.1", "FDS 6.9.1"),
		FDS_6_10_0("fds6.10.0", "FDS 6.10.0"),
		FDS_6_10_1("fds6.10.1", "FDS 6.10.1");

		/**
		 * value is the identifier string for a version and name the label shown to the user; this
		 * field does not change what Enum.name() returns.
		 */
		public final String value;
		public final String name;

		FDS_VERS(String value, String name)
		{
			this.value = value;
			this.name = name;
		}

		@Override
		public String toString()
		{
			// Combo boxes show this label rather than the constant's identifier.
			return this.name;
		}
	}

	/**
	 * Fallback vCPU counts, kept when the service returns an empty list.
	 */
	private static final Collection<Integer> s_cpuOpts = 
				Collections.unmodifiableList(Arrays.asList(1, 2, 4, 8, 16, 32, 48, 64, 96, 112, 180, 224));
	/**
	 * Fallback memory options, replaced in the same way.
	 */
	private static final Collection<String> s_memOpts = Collections.unmodifiableList(Arrays.asList("highcpu", "standard", "highmem", "hypercpu", "highcore", "hypercore"));

	private final guiComboBox<CloudFDSUtil.CLOUD_PROVIDERS> 	d_cloudServCombo = new guiComboBox<CloudFDSUtil.CLOUD_PROVIDERS>(new CloudFDSUtil.CLOUD_PROVIDERS[] { CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA });
	private final guiTextField d_apiKeyField = new guiTextField();
	private final guiComboBox<FDS_VERS> d_fdsVerCombo;
	private final guiComboBox<String> 		d_ramCombo;
	private final guiComboBox<Integer> 	d_cpuCombo;

	/**
	 * Names one constant explicitly, so appending a newer version to FDS_VERS does not change the
	 * default until this is updated.
	 */
	static final Object LATEST = FDS_VERS.FDS_6_10_1;

	//----------------------------------------------------------------------

	public static class CFD_FEA_Params
	{
		/**
		 * Snapshot of one set of run choices; every field is fixed at construction.
		 */
		public final FDS_VERS version;
		public final String ramOpt;
		public final int numCores;
		public final String uri;
		public final String apiKey;

		public CFD_FEA_Params(String apiKey, FDS_VERS vers, String ram, int cores)
		{
			this.apiKey = apiKey;
			this.version = vers;
			this.ramOpt = ram;
			this.numCores = cores;

			// The address is the provider's unless a setting points it elsewhere
			// (CloudFDSUtil.getBaseUri), whatever provider is selected in the dialog.
			this.uri = CloudFDSUtil.getBaseUri();
		}
	}

	//----------------------------------------------------------------------

	public CloudFDSDlg(JFrame owner) {
		this(owner, false);
	}

	public CloudFDSDlg(JFrame owner, boolean credsOnly)
	{
		super(owner, Intl.intl("Cloud FDS Parameters"), 9);
		
		d_apiKeyField.setToolTipText(Intl.intl("Enter the API Key from your CFD FEA Service Account Profile"));
		// The combos are created whether or not credsOnly hides them, so init and the getters
		// still work on a credentials-only dialog.
		d_fdsVerCombo = new guiComboBox<FDS_VERS>(FDS_VERS.values());
		d_ramCombo = new guiComboBox<String>(s_memOpts);
		d_cpuCombo = new guiComboBox<Integer>(s_cpuOpts);
		
		guiPanel panel = getDialogPane();
		// Three columns: labels, then two of width 50; the key field spans both and the links skip
		// the label column.
		panel.setLayout(new MigLayout("insets 0", "[][50][50]"));

		String serviceMsg = Intl.intl("Create a new CFD FEA Service Account");
		HTMLLabel serviceLink = new HTMLLabel("<a href=https://cloudhpc.cloud/cloud-hpc-registration-thunderheadeng/>" + serviceMsg + "</a>", 200);

		String docMsg = Intl.intl("Read about provisioning options");
		HTMLLabel docLink = new HTMLLabel("<a href=https://cfdfeaservice.it/wiki/cloud-hpc/#!simulation.md>" + docMsg + "</a>", 200);

		panel.add(new guiLabel(Intl.intl("Cloud Provider:")));
		panel.add(d_cloudServCombo, "growx, wrap");
		panel.add(new guiLabel(Intl.intl("API Key:")));
		panel.add(d_apiKeyField, "wrap, growx, span 2");
		panel.add(serviceLink, "gapbottom 2, wrap, skip 1, spanx 2");

		if (!credsOnly) {
			panel.add(new guiLabel(Intl.intl("FDS Version:")));
			panel.add(d_fdsVerCombo, "growx, wrap");
			panel.add(new guiLabel(Intl.intl("Number of vCPUs:")));
			panel.add(d_cpuCombo, "growx, wrap");
			panel.add(new guiLabel(Intl.intl("Memory Options:")));
			panel.add(d_ramCombo, "growx, wrap");
			panel.add(docLink, "gapbottom 2, wrap, skip 1, spanx 2");
		}
		// select default version and fetch available options
		init();
	}

	private void init()
	{
		d_fdsVerCombo.setSelectedItem(LATEST);

		String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
		d_apiKeyField.setValue(apiKey);
		// No options are fetched until a key has been saved.
		if (!apiKey.isEmpty()){ 
			try{
				TaskProgress progress = new TaskProgress();
				String msg = Intl.intl("Retrieving Options...");
				guiProgressMonitor monitor = new guiProgressMonitor(this, msg, true, progress, 0);
				
				// The worker replaces combo items only with non-empty lists and cancels the shared
				// progress object when done, while monitor.begin runs on this thread.
				new Thread(() -> {
					progress.setMessage(msg);
					CloudFDSUtil.SimOptions so = CloudFDSUtil.getSimOptions();
				
					if(!so.cpuOptions.isEmpty())
						d_cpuCombo.setItems(so.cpuOptions);
					if(!so.memoryOptions.isEmpty())
						d_ramCombo.setItems(so.memoryOptions);
					
					progress.cancel();
				}).start();
				
				monitor.begin();
			}
			catch(Exception e){
				// Only setup and monitor.begin are covered here; an exception thrown inside the
				// worker thread does not reach this catch.
				System.out.println(e.getMessage());
			}
		}
	}

	//----------------------------------------------------------------------

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (!super.validateData(showWarn, allowModify)) return false;

		// A key made only of whitespace counts as empty.
		if (this.d_apiKeyField.getText().trim().isEmpty())
			return invalidateFld(showWarn, allowModify, d_apiKeyField, Intl.intl("Please enter an API Key."));

		return true;
	}

	@Override
	public int doModal()
	{
		int result = super.doModal();

		// Only a result of 1 stores the key; any other result leaves the saved key unchanged.
		if (result == 1) {
			EltaBex.setPref(PyroPrefs.FDSFEA_ApiKey, d_apiKeyField.getValue(), false);
		}

		return result;
	}

	public CloudFDSUtil.CLOUD_PROVIDERS getProvider() { return d_cloudServCombo.getSelectedItem(); }

	//----------------------------------------------------------------------

	public FDS_VERS getFDSVers() { return d_fdsVerCombo.getSelectedItem(); }
	public String getRamOpts() { return d_ramCombo.getSelectedItem(); }
	public int getNumCores() { return d_cpuCombo.getSelectedItem(); }
	public String getAPIKey() { return d_apiKeyField.getValue(); }

	/**
	 * For example, key k, FDS_6_10_1, highmem and 16 vCPUs give params holding those values plus
	 * the base address from CloudFDSUtil.
	 */
	public CFD_FEA_Params getParams() { return new CFD_FEA_Params(getAPIKey(), getFDSVers(), getRamOpts(), getNumCores()); }
}
