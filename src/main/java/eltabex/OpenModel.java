/*
 * Loads a model file into a PyroMod by trying readers from the newest format to the oldest, and
 * reports the outcome as an int status code. openModel first tries the current stream reader. A
 * TOO_OLD result makes it reopen the file with the 2012.1 reader and, if that also gives TOO_OLD,
 * with the 2006.2 reader. All readers add to one shared WarningReport, which is shown or printed
 * once loading ends. On success each reader calls postRead, which reads trailing view settings
 * from the same stream and passes them to the Callbacks, so postRead must run after the model data
 * is read.
 */
package eltabex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.output.AMeasurementSet;
import eltabex.gui.actions.Actions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class OpenModel {

	/**
	 * Lets the caller answer prompts and receive the view settings read from the file. A false
	 * result from doBackup or confirmOpenUnsupported stops the open.
	 */
	public static interface Callbacks {
		public void setSnapToSpacing(double spacing);
		public void setError(Throwable t);
		public void setActiveSnapper(int activeSnapper);
		public void setModelViewFilters(ModelView.ModelViewFilterProps mvps);
		public boolean doBackup();
		public boolean confirmOpenUnsupported(int version);
	}

	/**
	 * Status codes returned by openModel; only SUCCEEDED means a model was loaded into the
	 * PyroMod.
	 */
	public static final int SUCCEEDED = 0;
	public static final int CANCELLED = 1;
	public static final int TOO_OLD = 2;
	public static final int TOO_NEW = 3;
	public static final int FAILED = 4;
	public static final int UNSUPPORTED = 5;
	public static final int NO_EXIST = 6;

	/**
	 * Each reader attempt gets a fresh buffered stream, because the previous attempt read its
	 * header and closed its stream when its try-with-resources block ended.
	 */
	private static InputStream createFileStream(File file) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * Returns NO_EXIST for a missing file. Any throwable from a reader is passed to cb.setError
	 * and printed, and then FAILED is returned without showing the warnings.
	 */
	public static int openModel(PyroMod pyroMod, File file, boolean showWarnings, Callbacks cb) {
		System.out.println(String.format("Opening file: %s", file.getPath()));

		if (! file.exists()) {
			return NO_EXIST;
		}

		try {
			String[] infoDescriptions = { Intl.intl("Record"), Intl.intl("Action") };
			WarningReport<Warning> warnings =
				new WarningReport<Warning>(
					Warning.class,
					Warning.getWarningInfoTypes(),
					infoDescriptions,
					0
				);


			int result = openCurrentModel(pyroMod, createFileStream(file), file, warnings, showWarnings, cb);
			// Only TOO_OLD moves on to the next reader; any other status, such as CANCELLED or
			// UNSUPPORTED, ends the chain at once.
			if (result == TOO_OLD) {  /* 2012.1 Support. */
				result = openLegacyModel_2012_1(pyroMod, createFileStream(file), file, warnings, showWarnings, cb);
				if (result == TOO_OLD) {
					result = openLegacyModel_2006_2(pyroMod, createFileStream(file), file, warnings, showWarnings, cb);
				}
			}

			// Warnings are reported even when the status is not SUCCEEDED; with showWarnings false
			// they go to standard output instead of a modal dialog.
			if (! warnings.isEmpty()) {
				if (showWarnings) {
					WarningDlg<Warning> warnDlg = new WarningDlg<>(
						EltaBex.getApp().getActiveFrame(),
						Intl.intl("File Conversion Warnings"),
						Intl.intl("Please review the following items in your updated model to verify proper conversion."),
						warnings
					);
					warnDlg.doModal();
				} else {
					System.out.println("Warnings:\n" + warnings.prepareReport());
				}
			}

			return result;
		} catch (Throwable t) {
			cb.setError(t);
			t.printStackTrace();
		}
		return FAILED;
	}

	/**
	 * Returns TOO_OLD or TOO_NEW before touching pyroMod when the stream version is outside this
	 * reader's range. Returns UNSUPPORTED if the user declines an unsupported version. The flag
	 * passed to pyroMod.openModel is the inverse of showWarnings.
	 */
	private static int openCurrentModel(
		PyroMod pyroMod,
		InputStream psmInputStream,
		File file,
		WarningReport warnings,
		boolean showWarnings,
		Callbacks cb
	) throws Throwable {
		try (EltaBexObjectInputStream ois =
			new EltaBexObjectInputStream(psmInputStream, false, Optional.of(file))
		) {
			if (!ois.canOpenVersion()) {
				return TOO_OLD;
			} else if (ois.isNewer()) {
				return TOO_NEW;
			}

			if (!ois.isSupported()) {
				if (!cb.confirmOpenUnsupported(ois.getVersion())) {
					return UNSUPPORTED;
				}
			}
			pyroMod.openModel(ois, !showWarnings);
			postRead(ois, ois.getVersion(), cb);
			return SUCCEEDED;
		}
	}

	/**
	 * Reads the file into a separate legacy model, copies that stream's warnings into the shared
	 * report, and then converts the data into pyroMod with fromLegacy. As the last reader in the
	 * chain, it reports a version it cannot open as TOO_NEW.
	 */
	private static int openLegacyModel_2006_2(
		PyroMod pyroMod,
		InputStream psmInputStream,
		File file,
		WarningReport warnings,
		boolean showWarnings,
		Callbacks cb
	) throws Throwable {
		try (eltabex.legacy_2006_2.EltaBexObjectInputStream ois =
			new eltabex.legacy_2006_2.EltaBexObjectInputStream(psmInputStream)
		) {
			if (!ois.canOpenVersion()) {
				return TOO_NEW;
			}

			// The backup prompt comes after the version check, so the user is asked only about a
			// file this reader will convert; false cancels before pyroMod is changed.
			if (!cb.doBackup()) {
				return CANCELLED;
			}

			System.out.println("Reading legacy 2006.2 file...");
			eltabex.legacy_2006_2.PyroMod data = new eltabex.legacy_2006_2.PyroMod();
			data.openModel(ois, showWarnings);
			System.out.println("Converting legacy 2006.2 file...");
			// dbDir stays null when Application.getApp() returns null, and is passed to fromLegacy
			// as null.
			File dbDir = null;
			if (Application.getApp() != null) {
				dbDir = new File(Application.getApp().getInstallDir(), "fds");
			}

			for (Warning warn : ois.getWarnings().getWarnings()) {
				warnings.addWarning(warn);
			}

			pyroMod.fromLegacy(file, dbDir, data, warnings);
			postRead(ois, ois.getVersion(), cb);
			return SUCCEEDED;
		}
	}

	/**
	 * Collects the current appearance names for the legacy stream, then reads the data into a
	 * legacy 2012.1 model. It converts that model into a temporary PyroMod and moves the result
	 * into pyroMod with setSerialized while model events are paused. One change event for both
	 * model and filename is fired after the pause ends.
	 */
	private static int openLegacyModel_2012_1(
		PyroMod pyroMod,
		InputStream psmInputStream,
		File file,
		WarningReport warnings,
		boolean showWarnings,
		Callbacks cb
	) throws Throwable {
		Set<String> appearanceNames = new HashSet<>();
		for (Material mat : pyroMod.getAppearances().flatten()) {
			appearanceNames.add(mat.getName());
		}

		try (eltabex.legacy_2012_1.io.EltaBexObjectInputStream ois =
			new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(psmInputStream, appearanceNames)
		) {
			if (!ois.canOpenVersion()) {
				return TOO_OLD;
			} else if (ois.isNewer()) {
				return TOO_NEW;
			}

			if (!cb.doBackup()) {
				return CANCELLED;
			}

			// The pause covers the whole replacement; closing this block resumes events before the
			// single notification below.
			try (IDomainObject.EventPause ignoreEvents = pyroMod.openPause(false)) {

				System.out.println("Reading legacy 2012.1 file...");
				eltabex.legacy_2012_1.PyroMod data = new eltabex.legacy_2012_1.PyroMod();
				data.openModel(ois, !showWarnings);

				for (eltabex.legacy_2012_1.thunderheadeng.util.Warning warn : ois.getWarnings().getWarnings()) {
					// Legacy warnings are a different class, so each one is rebuilt as a current
					// Warning from its text and its action taken.
					warnings.addWarning(new Warning(warn.getWarning(), warn.getActionTaken()));
				}

				System.out.println("Converting legacy 2012.1 file...");
				File dbDir = (Application.getApp() != null ? new File(Application.getApp().getInstallDir(), "fds") : null);

				// Conversion and validation run on a throwaway model, so an exception in
				// fromLegacy or validateDisabledStatus leaves pyroMod's content unreplaced.
				PyroMod tempMod = new PyroMod(false);
				tempMod.fromLegacy(file, dbDir, data, warnings);
				validateDisabledStatus(tempMod, warnings);

				pyroMod.setSerialized(tempMod);
				postRead(ois, ois.getVersion(), cb);
			}

			// Notify all listeners a model has been changed (the one we just read...)
			pyroMod.getEvents().
			changed(pyroMod, PyroMod.EVT_MODEL_CHANGED, PyroMod.EVT_FILENAME_CHANGED);

			return SUCCEEDED;
		}
	}

	/**
	 * Re-enables each disabled object that is still in use and adds one warning for each.
	 * Measurement sets are skipped even when disabled. The warning names the object by its quoted
	 * name if it is a NamedPyroObject, and otherwise by its hash code.
	 */
	private static void validateDisabledStatus(PyroMod pyMod, WarningReport warnings) {
		Predicate<IPyroObject> disabledOnly =
			new Predicate<IPyroObject>() {
				@Override
				public boolean test(IPyroObject o) {
					return ! o.isEnabled() && !(o instanceof AMeasurementSet);
				}
			};

		Collection<IPyroObject> disabledObjs = Hierarchy.flatten(pyMod.getMembers(), IPyroObject.class, disabledOnly);
		DepSnapshot deps = pyMod.getDependencies();
		for (IPyroObject obj : disabledObjs) {
			if (Actions.isObjectInUse(pyMod, Arrays.asList(obj), deps)) {
				String helpfulName = obj instanceof NamedPyroObject ? "\"" + ((NamedPyroObject)obj).getName() + "\"" : "" + obj.hashCode();
				String msg = String.format(Intl.intl("%s: %s is disabled, but is also in use."), obj.getClass().getSimpleName(), helpfulName);
				warnings.addWarning(new Warning(msg, Intl.intl("Object enabled.")));
				obj.setEnabled(true);
			}
		}
	}
	/**
	 * Reads the view state stored after the model data. Each field exists only from some file
	 * version on, so the read order must match the stored order exactly. For example, version 100
	 * reads a snap spacing double, a background flag, a snapper int and a filter object, and then
	 * applies the flag. Version 10 reads only the snap spacing and keeps snapper 1 and the default
	 * filters.
	 */
	private static void postRead(ObjectInputStream ois, int ver, Callbacks cb)
	throws IOException, ClassNotFoundException
	{
		if (ver>=7) {
			// Read Snap Spacing.
			double snapSpacing = ois.readDouble();
			cb.setSnapToSpacing(snapSpacing);
		}

		// Read deprecated flag for show background images
		boolean showBgImagesIsSelected = true;
		// Only versions 11 to 154 store this flag; for 155 and later the filter set alone decides
		// whether background images are shown.
		if (ver>=11 && ver<155) {
			showBgImagesIsSelected = ois.readBoolean();
		}

		// Deprecated, used for backwards compatibility when reading versions below 29
		int snapper = 1;
		// 2006.2 streams from version 18 on store a grid object instead of a snapper index; a null
		// grid maps to snapper 1 and any grid maps to 2.
		if (ver>=18 && ois instanceof eltabex.legacy_2006_2.EltaBexObjectInputStream) {
			eltabex.legacy_2006_2.domain.Grid snappingGrid = (eltabex.legacy_2006_2.domain.Grid)ois.readObject();
			snapper = snappingGrid == null ? 1 : 2;
		}

		// 2012.1 streams below version 29 also store a grid, mapped the same way; other streams
		// past version 19 store the snapper index as an int.
		if (ver>19) {
			// if we are dealing with a 2012.1 version
			if (ois instanceof eltabex.legacy_2012_1.io.EltaBexObjectInputStream
			 && ((eltabex.legacy_2012_1.io.EltaBexObjectInputStream)ois).getVersion() < 29
			) {
				// Read active Grid.
				eltabex.legacy_2012_1.domain.Grid legGrid =
					(eltabex.legacy_2012_1.domain.Grid)ois.readObject();
				snapper = (null == legGrid) ? 1 : 2;
			} else {
				snapper = ois.readInt();
			}
		}

		cb.setActiveSnapper(snapper);

		// Default filters, used as they are for versions below 93, which store no filter set.
		ModelView.ModelViewFilterProps mvFilters = new ModelView.ModelViewFilterProps(
			EnumSet.of(
				ModelView.Filter.OBSTRUCTIONS,
				ModelView.Filter.HOLES, ModelView.Filter.VENTS,
				ModelView.Filter.INIT, ModelView.Filter.PARTCLOUDS, ModelView.Filter.DEVICES,
				ModelView.Filter.SLICES, ModelView.Filter.BGIMAGES, ModelView.Filter.LABELS
			)
		);

		if (ver>=93) {
			mvFilters = (ModelView.ModelViewFilterProps)ois.readObject();
		}

		// Below version 155 the separate flag overrides whatever the filter set says about
		// background images.
		if (ver<155 && showBgImagesIsSelected) {
			mvFilters.flags.add(ModelView.Filter.BGIMAGES);
		} else if (ver<155) {
			mvFilters.flags.remove(ModelView.Filter.BGIMAGES);
		}

		cb.setModelViewFilters(mvFilters);
	}

}
