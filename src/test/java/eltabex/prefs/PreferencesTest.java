/*
 * Drives File > Preferences through the dialog's private widgets. The test sets the readable
 * number format, the autosave interval, and the FDS and Smokeview locations. It validates the
 * dialog, saves it inside an edit, and checks that each value is in effect. It then writes the
 * preferences to a properties file and reads them back. Finally it checks that an empty or
 * negative interval fails validation. The hooks before and after each test snapshot and restore
 * the shared application's preferences and decimal formatter, so later tests see the original
 * values.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.gui.PreferencesDialog;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;

/** File > Preferences saves its pages, the values survive a restart and take effect. */
class PreferencesTest {
    @TempDir
    Path tmp;

    /**
     * Snapshot of the shared preferences taken before each test; putAll copies the entries, so
     * later edits to the live set leave this copy unchanged.
     */
    private final java.util.Properties d_saved = new java.util.Properties();
    private eltabex.io.fds.FDSRenderProps.IDecimalFormatter d_savedFormat;

    /** The test instance is shared by all tests: its preferences are put back afterwards. */
    @BeforeEach
    void keepPrefs() {
        TestSupport.newModel();
        d_saved.putAll(EltaBex.getApp().getPrefs());
        // The formatter is kept apart from the preferences map because saving the dialog replaces
        // it on the render properties, as the first assertion after the save shows.
        d_savedFormat = EltaBex.getApp().getFDSRenderProps().getDecimalFormatter();
    }

    @AfterEach
    void restorePrefs() {
        // Clearing first drops keys the test added, which putAll alone would leave behind.
        EltaBex.getApp().getPrefs().clear();
        EltaBex.getApp().getPrefs().putAll(d_saved);
        EltaBex.getApp().getFDSRenderProps().setDecimalFormatter(d_savedFormat);
    }

    @Test
    void pagesAreSavedSurviveARestartAndTakeEffect() throws Exception {
        PyroMod md = TestSupport.newModel();
        // One-element array so the lambda run on the event thread can hand the dialog back out.
        PreferencesDialog[] dlg = {null};
        var mv = Util.modelView(md);
        TestSupport.onEdt(() -> dlg[0] = new PreferencesDialog(mv.getRenderProfiles()));
        // The tab pages are reached through the dialog's private map, keyed by tab.
        Map<PreferencesDialog.Tabs, Object> pages = Util.field(dlg[0], "d_tabPanels");
        Object general = pages.get(PreferencesDialog.Tabs.ELTABEX), fds = pages.get(PreferencesDialog.Tabs.FDS);
        ValueField<UnitDouble> interval = Util.field(general, "d_autosaveInterval");
        TestSupport.onEdt(() -> {
            ((guiCheckBox) Util.field(general, "d_easyReadFormatBox")).setSelected(true);
            ((ValueField<Integer>) Util.field(general, "d_easyReadPrecision")).setValue(4);
            interval.setValue(new UnitDouble(3, NonSI.MINUTE));
            ((guiTextField) Util.field(Util.field(fds, "d_fdsExe"), "d_locationTF")).setText("/opt/fds/bin/fds");
            ((guiTextField) Util.field(Util.field(fds, "d_svExe"), "d_locationTF")).setText("/opt/fds/bin/smokeview");
        });
        // The values must pass validation before they are saved.
        assertTrue(dlg[0].validateData(false, false));
        // The save runs inside an edit that supplies an undo record. Afterwards, with the readable
        // format on and precision 4, 1.2345678 formats as "1.235".
        TestSupport.edit(md, "Change Preferences", undo -> dlg[0].taskSaveData(undo));

        // In effect: the exported file's number format, the autosave interval, the tool locations.
        assertEquals("1.235", EltaBex.getApp().getFDSRenderProps().getDecimalFormatter().format(1.2345678));
        // The interval was entered as 3 minutes and is read back converted to minutes.
        assertEquals(3.0, PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL).getValue(NonSI.MINUTE), 1e-9);
        assertEquals("/opt/fds/bin/fds", PyroPrefs.getFDSLocation());
        assertEquals("/opt/fds/bin/smokeview", PyroPrefs.getSmokeviewLocation());

        // A restart reads the preferences file back.
        File file = tmp.resolve("EltaBex.properties").toFile();
        // The live preferences are stored to a file and then loaded into a new TeciProps, as a
        // restart would read them.
        try (FileOutputStream out = new FileOutputStream(file)) {
            EltaBex.getApp().getPrefs().store(out, null);
        }
        TeciProps read = new TeciProps();
        try (FileInputStream in = new FileInputStream(file)) {
            read.load(in);
        }
        // The stored interval reads back as the number 3.0, the same count of minutes that was
        // entered.
        assertEquals(3.0, read.get(PyroPrefs.PREF_AUTOSAVE_INTERVAL), 1e-9);
        // containsValue finds each path under whatever key it is stored, so these checks do not
        // depend on the key names.
        assertTrue(read.containsValue("/opt/fds/bin/fds"));
        assertTrue(read.containsValue("/opt/fds/bin/smokeview"));

        // An empty or negative interval is refused.
        for (String bad : new String[] {"", "-5"}) {
            // Each bad text is typed on the event thread, and validation must then fail; the
            // assertion message names the text that was tried.
            TestSupport.onEdt(() -> interval.setText(bad));
            assertFalse(dlg[0].validateData(false, false), "interval '" + bad + "'");
        }
    }
}
