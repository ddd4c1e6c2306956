package eltabex.gui.actions;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;

import org.apache.commons.io.FilenameUtils;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class FdsIoUtil {

	/**
	 * Indices into the array returned by getFDSFiles; they must match the order of its entries.
	 */
	static public final int FDSFILE_INPUT=0;
	static public final int FDSFILE_OUTPUT=1;
	static public final int FDSFILE_SMOKEVIEW=2;
	static public final int FDSFILE_HRR=3;
	static public final int FDSFILE_DEVC=4;
	static public final int FDSFILE_CTRL=5;
	
	/**
	 * Look for validation errors in the model before FDS is run (or before the FDS input file is written). 
	 * For each validation error found, prompt a dialog to the user to ask if they want to ignore the issue.
	 * @param app application whose frames own the prompts
	 * @param pyMod model to validate
	 * @param callFrom where the validation was requested from
	 * @return true if the user wants to continue after being warned of may issues, or if there are no issues. false if the user wants to go back
	 */
	public static boolean validateModel(EltaBex app, PyroMod pyMod, FDSRenderer.RENDER_ORIGIN callFrom) {
		WarningReport<SimError> warnings = SimError.makeWarningReport();

		// Mesh refinement runs first so the overlap check can use its results, and any problems it
		// reports join the warnings shown after the per-rule prompts.
		var refinementResults = RefinementZoneUtil.refineMeshesNoInterrupt(
			pyMod,
			warnings::addWarning
		);

		return validateModel(app, pyMod, refinementResults, warnings, callFrom);
	}

	/**
	 * Look for validation errors in the model before FDS is run (or before the FDS input file is written). 
	 * For each validation error found, prompt a dialog to the user to ask if they want to ignore the issue.
	 * @param app application whose frames own the prompts
	 * @param pyMod model to validate
	 * @param priorWarnings warnings collected earlier, shown together with the remaining issues
	 * @param callFrom where the validation was requested from
	 * @return true if the user wants to continue after being warned of may issues, or if there are no issues. false if the user wants to go back
	 */
	public static boolean validateModel(
		EltaBex app, 
		PyroMod pyMod, 
		RefinementZoneUtil.RefinementResults refinementResults,
		WarningReport<SimError> priorWarnings,
		FDSRenderer.RENDER_ORIGIN callFrom
	) {
		// One instance is shared by the three GEOM rules below so they validate against the same
		// state.
		GeomNamelistValidation geomVal = new GeomNamelistValidation(app, pyMod);
		// Rules run in this order and the first one the user declines stops validation, so later
		// rules are not prompted at all.
		List<ARunFDSValidation> validationRules =
			Arrays.asList(
				new ExposedOverlapValidation(
					app,
					pyMod,
					refinementResults
				),
				new FlameConditionValidation(app, pyMod),
				new VentCollapseValidation(app, pyMod),
				new AspiratorSamplerValidation(app, pyMod),
				new MPIProcessConflictValidation(
					app,
					pyMod,
					callFrom
				),
				new DomainSealedValidation(app, pyMod),
				new Domain3DHeatTransferModelValidation(app, pyMod),
				new GeomNamelistValidation.GeomControlValidation(geomVal, app, pyMod),
				new GeomNamelistValidation.GeomHt3dValidation(geomVal, app, pyMod),
				new GeomNamelistValidation.GeomBurnAwayValidation(geomVal, app, pyMod),
				new DefaultStopTimeValidation(app, pyMod),
				new FuelMolecularWeightValidation(app, pyMod),
				new MultipleSimpleReactionValidation(app, pyMod),
				new SimpleChemReactionValidation(app, pyMod),
				new HvacLeakValidation(app, pyMod)
			);

		for(ARunFDSValidation rule : validationRules) {
			Collection<IPyroObject> warnFor = rule.validateModel();
			if(warnFor.isEmpty()) continue;

			guiDialog dlg = rule.getPrompt(app.getMainFrame(), warnFor.size());
			int userSelection = dlg.doModal();
			// A rule's response may do work such as changing settings or scheduling a selection,
			// and it runs only after the user has picked a button.
			boolean ignoreWarning = (Boolean) rule.getResponse(userSelection, warnFor).get();

			if(!ignoreWarning) return false;
		}

		// A fresh report is used here; the prior warnings are copied into it by
		// PriorWarningsValidation instead of being shown as they are.
		WarningReport<SimError> warnings = SimError.makeWarningReport();
		var simErrorValidations =
			List.<ISimErrorValidation>of(
				new PriorWarningsValidation(
					priorWarnings
				)
			);
		for(ISimErrorValidation val : simErrorValidations) {
			val.addWarnings(warnings);
		}


		if(!warnings.isEmpty()) {

			Collection<? extends SimError> criticalErrors = theUtil.filter(warnings.getWarnings(), e -> e.level == SimError.Level.CRITICAL);
			Collection<? extends SimError> moderateWarnings = theUtil.filter(warnings.getWarnings(), e -> e.level == SimError.Level.MODERATE);

			// Button flag for continuing anyway; it is combined with 8 as a bit mask, and the
			// dialog's return value is compared against it.
			int ignore = 16; // continue button

			WarningDlg<SimError> dlg = new WarningDlg<SimError>(
					app.getActiveFrame(),
					(!criticalErrors.isEmpty() ? Intl.intl("Model Errors") : Intl.intl("Model Warnings")),
					(!criticalErrors.isEmpty() ? Intl.intl("The following errors must be fixed before continuing.") : Intl.intl("The following issues might cause problems with the simulation. What would you like to do?")),
					warnings,
					(!criticalErrors.isEmpty() ? 8 : ignore | 8),
					(!criticalErrors.isEmpty() ? WarningDlg.Severity.ERROR : WarningDlg.Severity.WARNING)
					);

			JButton ignoreBtn = dlg.getButton(ignore);
			// The ignore button exists only when the mask includes it, that is, when there are no
			// critical errors.
			if(ignoreBtn != null) {
				// Clearing the preferred size lets the button resize to fit the new label.
				ignoreBtn.setPreferredSize(null);
				ignoreBtn.setText(Intl.intl("Ignore"));
			}
			
			if( dlg.doModal() != ignore ) return false;
		}

		return true; // ready
	}

	/**
	 * What would the default name for an export of model be?
	 * @param pyMod model which names the simulations, to avoid conflicts
	 * @param psmFile current storage location of the model
	 * @return a proposed location for the FDS input file
	 */
	public static File getDefaultFDSInputFile(PyroMod pyMod, File psmFile, String scenarioNameOrNull) {

		String baseName = psmFile.getName();

		// With no scenario given, the default is derived from the model's scenarios.
		if(scenarioNameOrNull==null) {
			scenarioNameOrNull = FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios());
		}

		// The file name uses the US-ASCII form of the CHID and the folder uses the UTF-8 form, so
		// the two can differ for non-ASCII names.
		String chid = FDSRenderer.getChidUsAscii(baseName, scenarioNameOrNull);
		String inFolder = FDSRenderer.getChidUtf8(baseName, scenarioNameOrNull);
		return new File(new File(psmFile.getParentFile(), inFolder), chid+".fds");
	}

	/** The FDS input file and the output files FDS writes next to it, indexed by the FDSFILE_ constants. */
	public static File[] getFDSFiles( File fdsFile ) {
		// Only the last extension is removed, so "run.v2.fds" gives the base "run.v2" and output
		// files such as "run.v2_hrr.csv".
		String basename = FilenameUtils.removeExtension(fdsFile.getName());

		return new File[] {
				fdsFile,									// ".fds" 
				new File( fdsFile.getParentFile(), basename+".out"),			// ".out"
				new File( fdsFile.getParentFile(), basename+".smv"),			// ".smv"
				new File( fdsFile.getParentFile(), basename+"_hrr.csv"),		// "_hrr.csv"
				new File( fdsFile.getParentFile(), basename+"_devc.csv"),		// "_devc.csv"
				new File( fdsFile.getParentFile(), basename+"_ctrl.csv"),		// "_ctrl.csv"
		};
	}

}
