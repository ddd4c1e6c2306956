/*
 * Batch-exports FDS input files for the scenarios the user picks and writes a Windows batch script
 * that runs them one after another. The model must first save and pass validation. The user then
 * picks scenarios from a table that shows each CHID, and confirms if any output already exists.
 * Each chosen scenario is made active in turn while its input file is written, and a second pass
 * over the same scenarios writes the script's run lines. The active scenario is restored after
 * each pass, and Explorer is then opened at the script.
 */
package eltabex.domain.scenario;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.SimParams;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.MpiUtil;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.MultiSelectTableWithSearch;
import thunderheadeng.gui.Win32;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

public class ExportScenariosAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	final EltaBex d_app;
	
	public ExportScenariosAction(EltaBex app) {
		d_app = app;
		putValue(Action.NAME,						Intl.intl("Export Scenarios..."));
		putValue(Action.SHORT_DESCRIPTION,			Intl.intl("Batch Export Scenario FDS Files"));
		putValue(Action.LONG_DESCRIPTION,			Intl.intl("Batch Export Scenario FDS Files"));
	}

	private static void run(EltaBex app)
	{
		PyroMod pyMod = app.getMediator();

		// Verify that the active scenario is saved.
		if (!app.doSave(true)) {
			return;
		}

		File psmFile = new File(app.getFilename());
		//Validate model
		if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
			return;
		}

		// Display a dialog to choose which scenarios to export.
		guiDialog scenarioChooser = new guiDialog(app.getMainFrame(), Intl.intl("Export Scenarios"), 9);
		Collection<Scenario> availableScenarios = pyMod.getScenarios().flatten();
		// Each row reads like "Fire A (<chid>)", using the ASCII CHID built from the model file
		// name and the scenario name.
		MultiSelectTableWithSearch<Scenario> dataTable = new MultiSelectTableWithSearch<Scenario>(Intl.intl("Scenario (CHID)"), (obj) -> {
			String chid = FDSRenderer.getChidUsAscii(psmFile.getName(), obj.getName());
			return String.format("%s (%s)", obj.getName(), chid);
		});
		dataTable.setObjs(availableScenarios, availableScenarios);

		Container dlgComp = scenarioChooser.getDialogPane();
		dlgComp.setLayout(new MigLayout("fill, insets 0", "", "[]6[grow]"));
		dlgComp.add(new guiLabel(Intl.intl("Select Scenarios to Export:")), "wrap");
		dlgComp.add(dataTable.getEditor(), "grow");

		scenarioChooser.setResizable(true);  // Allow sizing
		if (scenarioChooser.doModal() != 1) {
			return;
		}

		// Create list of scenarios to export.
		Collection<Scenario> scenariosToExport = availableScenarios.stream()
			.filter((obj) -> dataTable.isSelected(obj))
			.collect(Collectors.toList());

		// Verify that the user is okay with possibly overwriting any existing results.
		List<String> overwriteWarnings = new ArrayList<>();
		// A scenario counts as overwriting if any file that getFDSFiles lists for its input file
		// already exists; its input folder is recorded.
		for (Scenario scenario : scenariosToExport) {
			File fdsInputFile = FdsIoUtil.getDefaultFDSInputFile(pyMod, psmFile, scenario.getName());
			File[] files = FdsIoUtil.getFDSFiles(fdsInputFile);
			boolean willOverwrite = Arrays.stream(files).anyMatch((f) -> f.exists());
			if (willOverwrite) {
				overwriteWarnings.add(fdsInputFile.getParent());
			}
		}
		// Only the first folder to overwrite is named.
		if (!overwriteWarnings.isEmpty()) {
			String msg = String.format(
				Intl.intl(
					"Output already exists in %s.%n" +
					"Would you like to overwrite and continue?"
				),
				overwriteWarnings.get(0)
			);
			int response = JOptionPane.showConfirmDialog(
				app.getActiveFrame(), msg,
				Intl.intl("Overwrite Output?"),
				JOptionPane.YES_NO_OPTION
			);
			// Any answer but Yes, including closing the dialog, stops here before any file is
			// written.
			if (JOptionPane.YES_OPTION != response) {
				return;
			}
		}

		// Write an FDS input file for each selected scenario.
		activateAndPerform(pyMod, scenariosToExport, (scenario) -> {
			File fdsInputFile = FdsIoUtil.getDefaultFDSInputFile(pyMod, psmFile, scenario.getName());
			if (!fdsInputFile.getParentFile().exists()) {
				fdsInputFile.getParentFile().mkdirs();
			}
			boolean result = app.writeFDSFile(fdsInputFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI);
			if (!result) {
				JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Unable to write FDS file."));
				return;
			}
		});

		// Create script to run things.
		File fdsExeFile = new File(PyroPrefs.getFDSLocation());
		File runfdsFile = new File(PyroPrefs.getRunFDSLocation());
		File mpiexecFile = new File(PyroPrefs.getMPIExecLocation());
		// A LinkedHashSet keeps insertion order and drops duplicates, so tools that share one
		// folder add it to PATH only once.
		Set<String> envPath = new LinkedHashSet<>();
		envPath.add(runfdsFile.getParent());
		envPath.add(mpiexecFile.getParent());
		envPath.add(fdsExeFile.getParent());
		envPath.add(System.getenv("WINDIR"));
		envPath.add(System.getenv("WINDIR")+"\\system32");
		
		// Passing null for the scenario gives a CHID from the model name alone, so the script is
		// named run_scenarios-<chid>.bat beside the model file.
		String sharedChid = FDSRenderer.getChidUtf8(psmFile.getName(), null);
		String runnerFn = String.format("run_scenarios-%s.bat", sharedChid);
		File batFile = new File(psmFile.getParentFile(), runnerFn);
		// Written as UTF-8, and the script switches the console to code page 65001 so non-ASCII
		// scenario and folder names survive.
		try (PrintWriter writer = new PrintWriter(batFile, StandardCharsets.UTF_8)) {
			writer.println("@SETLOCAL");
			writer.println("@ECHO off");
			writer.println();
			writer.println("rem Set active codepage to UTF-8");
			writer.println("chcp 65001");
			writer.println();
			writer.println("@ECHO [%~n0] Beginning at %time%");
			writer.println();
			// Clears PATH and then appends only the listed folders, so the run finds its tools
			// only there.
			writer.println("SET PATH=");
			for (String folder : envPath) {
				writer.println("SET PATH=%PATH%;" + folder);
			}
			// Write MPI and OpenMP environment variables to config the run.
			writer.println();
			SimParams.OpenMp omp = pyMod.getSimParams().getOpenMp();
			FDSRunMonitor.OpenMpOptions ompOpts = new FDSRunMonitor.OpenMpOptions(omp.getOmpNumThreadsMPIFlag(), omp.getOmpNumThreadsMPI(), omp.getOmpStacksizeFlag(), omp.getOmpStacksize());
			Map<String, String> envEx = MpiUtil.getMpiEnvEx(ompOpts);
			for (Map.Entry<String, String> entry : envEx.entrySet()) {
				writer.println(String.format("SET %s=%s", entry.getKey(), entry.getValue()));
			}
			writer.println();

			// Run each scenario sequentially
			activateAndPerform(pyMod, scenariosToExport, (scenario) -> {
				File fdsInputFile = FdsIoUtil.getDefaultFDSInputFile(pyMod, psmFile, scenario.getName());

				GridProcessUtil.PROC_COUNT processRule = GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));
				
				int enabledGrids = (int) pyMod.getRefinementResults().streamLeaves().count();
				// The process count comes from the MPI preference rule and the number of leaf
				// grids in the refinement results.
				int numProcs = MpiUtil.getNumProcs(processRule, enabledGrids);

				writer.println();
				writer.println("ECHO [%~n0] Scenario \"" + scenario.getName() + "\" beginning at %time%");
				// PUSHD gets only the folder's name, so it is resolved against the script's
				// current directory; names with spaces are quoted.
				writer.println("PUSHD " + strToBatArg(fdsInputFile.getParentFile().getName()));
				writer.println(String.format("%s %s -n %s -localonly %s %s",
					strToBatArg(runfdsFile.getName()),
					strToBatArg(mpiexecFile.getName()),
					Integer.toString(numProcs),
					strToBatArg(fdsExeFile.getPath()),
					strToBatArg(fdsInputFile.getName())
				));
				writer.println("POPD");
			});
			writer.println();
			writer.println("ECHO [%~n0] Completed at %time%");
			writer.println("pause");
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
			return;
		}

		// Failing to open Explorer is not fatal: the trace is printed, and a message appears only
		// in verbose mode.
		try {
			Win32.openExplorerToItem(batFile);
		} catch (Throwable e) {
			// Nothing else to do here
			e.printStackTrace();
			if (Application.isVerbose()) {
				JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Switches through each item and then back; e.g. with B active and items A, C, the order is A,
	 * C, B. Updates are paused before the first switch and resumed only after B is restored.
	 */
	private static void activateAndPerform(PyroMod pyMod, Collection<Scenario> items, Consumer<Scenario> func)
	{
		pyMod.pauseUpdates(false);
		Scenario original = pyMod.getScenarios().getActive();

		for (Scenario obj : items) {
			pyMod.getScenarios().setActive(obj);
			func.accept(obj);
		}
		
		pyMod.getScenarios().setActive(original);
		
		pyMod.resumeUpdates();
	}

	/**
	 * Quotes only strings that contain a space: "my model.fds" becomes "\"my model.fds\"", while
	 * "model.fds" stays as it is.
	 */
	private static String strToBatArg(String str) {
		if (str.contains(" ")) {
			return "\"" + str + "\"";
		} else {
			return str;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		run(d_app);
	}

	
}
