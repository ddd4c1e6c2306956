/*
 * Switches the application to English US units through the units menu action. It checks the
 * application's unit system, the stored preference, the action's selected state, and that a length
 * field both shows and takes values in feet. After each test the SI action switches back, so later
 * tests see SI units.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.gui.actions.UnitsAction;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.units.UnitDouble;

/** The units menu switches SI / English, and fields show and take values in those units. */
class UnitsTest {
    @AfterEach
    void backToSi() {
        TestSupport.onEdt(() -> UnitsAction.SI_ACTION.actionPerformed(new ActionEvent(this, 0, "")));
    }

    @Test
    void englishUnitsAreShownAndTaken() {
        TestSupport.newModel();
        // A length field as the dialogs make it: it follows the application's unit system.
        ValueField<UnitDouble>[] fld = new ValueField[1];
        TestSupport.onEdt(() -> {
            // The field is made before the switch; refresh then redraws it in the new unit system.
            fld[0] = ValueFields.udFld(new UnitDouble(1, SI.METER), UnitSystem.getSource(0));
            UnitsAction.NON_SI_UNITS_ACTION.actionPerformed(new ActionEvent(this, 0, ""));
            fld[0].refresh();
        });
        assertEquals(EnglishUS.getInstance(), EltaBex.getApp().getUnitSystem());
        assertEquals(EnglishUS.getInstance().getSystemName(), PyroPrefs.getString(PyroPrefs.UnitSystemProp));
        assertTrue((Boolean) UnitsAction.NON_SI_UNITS_ACTION.getValue(UnitsAction.SELECTED_KEY));
        assertTrue(fld[0].getText().contains("ft"), fld[0].getText());
        // One metre shows as about 3.2808 ft; stripping everything but digits and dots leaves the
        // number.
        assertEquals(3.2808, Double.parseDouble(fld[0].getText().replaceAll("[^0-9.]", "")), 1e-3);

        TestSupport.onEdt(() -> {
            // Typing 10 and committing stores 10 ft, which is 3.048 m.
            fld[0].setText("10");
            fld[0].commit();
        });
        assertEquals(3.048, fld[0].getValue().getValue(SI.METER), 1e-9);
        assertEquals(10, fld[0].getValue().getValue(NonSI.FOOT), 1e-9);
    }
}
