/*
 * Editor panel for one sprinkler link model. The Properties tab holds a read-only name, a
 * description, an optional initial temperature, the activation temperature, the response time
 * index and the C factor. The Advanced tab holds custom parameters. init copies a model into the
 * fields and save copies the fields back onto a model. preview writes straight into the given
 * object, while commit writes into a restore copy and then imprints that copy onto the real model
 * inside an undo session run by the task manager. The constructor loads a blank model and then
 * disables the panel until init receives a real one.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

/*
 * Editor panel for sprinkler link models.
 */
public class SprinklerLinkModelPanel extends guiPanel implements IEditor<SprinklerLinkModel> {
    private static final long serialVersionUID = -3162190571986760271L;

    /**
     * Decides whether an initial temperature is stored at all; while it is unchecked, save stores
     * null.
     */
    private final guiCheckBox d_initTempCB;
    private final ValueField<UnitDouble> d_initTemp;
    private final ValueField<UnitDouble> d_activTemp;
    /**
     * Both constant-unit fields get their units once at construction; the unit labels built below
     * display them.
     */
    private final guiConstUnitDoubleField d_respTimeInd;
    private final guiConstUnitDoubleField d_cFactor;
    private final CustomFDSPanel d_customPnl;
    /**
     * Display only: save never writes the name back.
     */
    private final guiTextField d_name = new guiTextField();
    private final guiTextField d_fyi;
    
    public SprinklerLinkModelPanel(guiDialog parent) {
        d_name.setEditable(false);
        d_fyi = new guiTextField();

        // custom FDS parameters panel
        d_customPnl = new CustomFDSPanel(6);
        d_initTempCB = new guiCheckBox(Intl.intl("Initial Temperature") + ":");
        d_initTemp = ValueFields.udFld(UnitSystem.getSource(1));
        d_activTemp = ValueFields.udFld(UnitSystem.getSource(1));
        d_respTimeInd = new guiConstUnitDoubleField(UnitSystem.getSource(3).getUnit());
        d_cFactor = new guiConstUnitDoubleField(UnitSystem.getSource(60).getUnit());

        guiLabel activTempLab = new guiLabel(Intl.intl("Activation Temperature")+":");
        guiLabel respTimeIndLab = new guiLabel(Intl.intl("Response Time Index") + ":");
        guiLabel cFactorLab = new guiLabel(Intl.intl("C Factor") + ":");

        // Unit labels shown beside the response time index and C factor fields, taken from the
        // fields' fixed units.
        guiLabel respTimeIndULab = new guiLabel(d_respTimeInd.getUnit().toString());
        guiLabel cFactorULab = new guiLabel(d_cFactor.getUnit().toString());

        // Panel layout components in grid bag panes
        guiPanel propPnl = new guiPanel(new GridBagLayout());
        // Row 0
        int row = 0;
        GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Sprinkler Link Model ID") + ":"), 0, row, 1, 1, 0,
             0, 6, 12, 0, 0.0, 0.0, 17);
        // Labels are placed with the current row and the last cell of a row uses row++, which
        // advances to the next row.
        GridBagUtil.add(propPnl, d_name, 1, row++, 3, 1, 0, 0, 6,
                1, 2, 1.0, 0.0, 17);

        // Row 1
        GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Description") + ":"), 0, row, 1, 1,
                0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_fyi, 1, row++, 3, 1, 0, 0, 6,
                1, 2, 1.0, 0.0, 17);

        // Row 2
        GridBagUtil.add(propPnl, d_initTempCB, 0, row, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_initTemp, 1, row++, 1, 1, 0, 0, 6, 12, 0,
                0.0, 0.0, 17);
        GridBagUtil.add(propPnl, activTempLab, 0, row, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_activTemp, 1, row++, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, respTimeIndLab, 0, row, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);
        // These rows have three cells, so row advances only on the unit label in column 2.
        GridBagUtil.add(propPnl, d_respTimeInd, 1, row, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, respTimeIndULab, 2, row++, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, cFactorLab, 0, row, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_cFactor, 1, row, 1, 1, 0, 0, 6, 12, 0,
                0.0, 0.0, 17);
        GridBagUtil.add(propPnl, cFactorULab, 2, row++, 1, 1, 0, 0, 6, 12,
                0, 0.0, 0.0, 17);

        // Glue at end of properties panel
        GridBagUtil.addGlue(propPnl);
        
        // Initial temperature field is enabled only while its check box is selected
        LinkStatus.link(d_initTempCB, new Component[]{d_initTemp});

        // Final setup
        propPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        final JTabbedPane tpane = new JTabbedPane();
        tpane.addTab(Intl.intl("Properties"), propPnl);
        tpane.addTab(Intl.intl("Advanced"), d_customPnl);

        add(tpane, "Center");
        // Initial changes
        init(new SprinklerLinkModel(""));
        setEnabled(false);
        setModified(false);
    }

    @Override
    public SprinklerLinkModel commit(SprinklerLinkModel slm) {
        // Checked only when assertions are enabled; otherwise a null model fails at
        // getRestoreObject.
        assert slm != null;

        final PyroMod domain = EltaBex.getApp().getMediator();
        // create an object to edit. This is necessary in order to provide a
        // backup for Undo/Redo.
        final SprinklerLinkModel tmp = slm.getRestoreObject();

        // The field values go into the copy, not into slm, which stays unchanged until the task
        // below runs.
        save(tmp);

        domain.getTaskManager().exec(()-> {
            try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack()
                    .begin(Intl.intl("Edit Sprinkler Link Model"))) {
                // slm receives the edited values only here, inside an undo session labelled "Edit
                // Sprinkler Link Model", so the whole edit undoes as one step.
                slm.taskImprint(undo, tmp);
            }
        });
        setModified(false);

        return slm;
    }

    @Override
    public SprinklerLinkModel preview(SprinklerLinkModel previewObj) {
        // Writes straight into the caller's object with no copy and no undo session.
        save(previewObj);

        return previewObj;
    }

    private void save(SprinklerLinkModel mod) {
        mod.setFYI(d_fyi.getText());

        // Stays null unless the box is checked, so unchecking it clears any stored initial
        // temperature.
        UnitDouble initTemp = null;
        if (d_initTempCB.isSelected()) {
            initTemp = d_initTemp.getValue();
        }
        mod.setCFactor(d_cFactor.getValue());
        mod.setActivationTemp(d_activTemp.getValue());
        mod.setRti(d_respTimeInd.getValue());
        mod.setInitialTemp(initTemp);

        // Custom parameters are written last, after the standard properties.
        d_customPnl.save(mod);
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public void init(SprinklerLinkModel sprinkler) {
        // A null model disables the panel and leaves the previous field contents in place.
        setEnabled(sprinkler != null);
        
        if (sprinkler != null) {
            d_name.setText(sprinkler.getName());
            d_fyi.setText(sprinkler.getFYI());

            if (sprinkler.getInitialTemp() != null) {
                d_initTempCB.setSelected(true);
                d_initTemp.setValue(sprinkler.getInitialTemp());
            } else {
                d_initTempCB.setSelected(false);
                // With no stored value, the field shows 20 °C as a starting point. The field stays
                // disabled through the check box link, and save ignores it while unchecked.
                d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS));
            } 

            d_activTemp.setValue(sprinkler.getActivationTemp());
            d_respTimeInd.setValue(sprinkler.getRti());
            d_cFactor.setValue(sprinkler.getCFactor());

            d_customPnl.load(sprinkler);
        }

        // Loading always counts as unmodified, including when the model is null.
        setModified(false);
    }

}
