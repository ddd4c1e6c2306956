/*
 * Edits a heat-detector link model in a two-tab Swing panel: a Properties tab with a read-only ID,
 * a description, an optional initial temperature, an activation temperature and a response time
 * index, and an Advanced tab handled by a custom panel. init copies a model's values into the
 * fields, and save copies the field values back onto a model. preview writes straight onto the
 * object it is given. commit writes onto the model's restore object and then imprints that object
 * onto the real model inside an undo session run by the task manager. The constructor loads a
 * blank model, then leaves the panel disabled and unmodified until init receives a real model.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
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

/**
 * Implements the panel for modifying heat detector links.
 */
public class HeatLinkModelPanel extends guiPanel implements IEditor<HeatLinkModel> {
  private static final long serialVersionUID = -4639877275088909555L;

    final private HeatLinkModelMgr d_heatLMMgr;

  final private guiDialog d_parent;

  final private UnitSystem d_currentUS;

  /**
   * Gates the initial temperature: while it is cleared, save writes null as the model's initial
   * temperature, whatever the field below holds.
   */
  final private guiCheckBox d_initTempCB;

  final private ValueField<UnitDouble> d_initTemp;

  final private ValueField<UnitDouble> d_activTemp;

  final private guiConstUnitDoubleField d_respTimeInd;

  final private guiTextField d_name;

  final private guiTextField d_fyi;

  /**
   * The Advanced tab's content; it is loaded and saved with the same model object as the
   * Properties fields, in init and save.
   */
  private final CustomFDSPanel d_customPnl = new CustomFDSPanel(6);

    public HeatLinkModelPanel(final guiDialog parent) {
    final EltaBex pySim = EltaBex.getApp();
    final PyroMod pyMod = pySim.getMediator();

    d_heatLMMgr = pyMod.getHeatLinkModels();
    d_currentUS = pySim.getUnitSystem();

    d_parent = parent;

    d_name = new guiTextField();
    d_name.setEditable(false);

    d_fyi = new guiTextField();

    setLayout(new GridBagLayout());

    // create checkboxes and fields

    d_initTempCB = new guiCheckBox(Intl.intl("Initial Temperature") + ":");

    d_initTemp = ValueFields.udFld(UnitSystem.getSource(1));

    d_activTemp = ValueFields
        .udFld(UnitSystem.getSource(1));

    // Shows its value in one fixed unit, and that unit's text is also placed as a separate label
    // to its right.
    d_respTimeInd = new guiConstUnitDoubleField(UnitSystem.getSource(
        3).getUnit());

    guiLabel activTempLab = new guiLabel(Intl
        .intl("Activation Temperature")
        + ":");

    guiLabel respTimeIndLab = new guiLabel(Intl
        .intl("Response Time Index")
        + ":");

    guiLabel respTimeIndULab = new guiLabel(d_respTimeInd.getUnit()
        .toString());

    guiPanel propPnl = new guiPanel(new GridBagLayout());

    // The row index advances only on the last cell of each row, so every label shares a row with
    // its field; the response time row has three cells because of its unit label.
    int row = 0;
    GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Heat Detector Model ID") + ":"), 0, row, 1, 1, 0,
        0, 6, 12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(propPnl, d_name, 1, row++, 3, 1, 0, 0, 6,
        1, 2, 1.0, 0.0, 17);

    GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Description") + ":"), 0, row, 1, 1, 0,
        0, 6, 12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(propPnl, d_fyi, 1, row++, 3, 1, 0, 0, 6,
        1, 2, 1.0, 0.0, 17);

    GridBagUtil.add(propPnl, d_initTempCB, 0, row, 1, 1, 0, 0, 6,
        12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(propPnl, d_initTemp, 1, row++, 1, 1, 0, 0, 6,
        12, 0, 0.0, 0.0, 17);

    GridBagUtil.add(propPnl, activTempLab, 0, row, 1, 1, 0, 0, 6,
        12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(propPnl, d_activTemp, 1, row++, 1, 1, 0, 0, 6,
        12, 0, 0.0, 0.0, 17);

    GridBagUtil.add(propPnl, respTimeIndLab, 0, row, 1, 1, 0, 0, 6,
        12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(propPnl, d_respTimeInd, 1, row, 1, 1, 0, 0, 6,
        12, 0, 0.0, 0.0, 17);
    GridBagUtil.add(propPnl, respTimeIndULab, 2, row++, 1, 1, 0, 0, 6,
        12, 0, 0.0, 0.0, 17);

    GridBagUtil.addGlue(propPnl);

    //
    // add links
    //

    LinkStatus.link(d_initTempCB, new Component[] { d_initTemp });

    propPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(Intl.intl("Properties"), propPnl);
    tabs.addTab(Intl.intl("Advanced"), d_customPnl);

    // Replaces the GridBagLayout set earlier, so the tab pane alone fills the panel's center.
    setLayout(new BorderLayout());
    add(tabs, "Center");

    // Filling the fields from a blank model gives them starting values, such as an unchecked
    // initial temperature of 20 °C; the panel is then disabled because no real model is being
    // edited yet.
    init(new HeatLinkModel(""));
    setEnabled(false);
    setModified(false);
  }

  @Override
  public HeatLinkModel commit(final HeatLinkModel hlm) {
    assert hlm != null;

    final PyroMod domain = EltaBex.getApp().getMediator();

    // Edits go onto the restore object rather than onto hlm; hlm receives them only through
    // taskImprint, so the change is recorded under the undo label below.
    final HeatLinkModel tmp = hlm.getRestoreObject();
    save(tmp);

    /*
     * commit the task to the app; the task here is to imprint the changed values
     * onto the hlm object
     */
    domain.getTaskManager().exec(() -> {
      // try-with-resources closes the undo session once taskImprint returns or throws, so the edit
      // stays inside one undo step.
      try (UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo = domain.undoStack()
          .begin(Intl.intl("Edit Heat Detector Model"))) {
        hlm.taskImprint(undo, tmp);
      }
    });

    setModified(false);

    return hlm;
  }

  private void save(final HeatLinkModel hlm) {
    hlm.setFYI(d_fyi.getText());

    // Stays null unless the checkbox is selected, which clears any stored initial temperature on
    // the model.
    UnitDouble initTemp = null;
    if (d_initTempCB.isSelected()) {
      initTemp = d_initTemp.getValue();
    }

    hlm.setActivationTemp(d_activTemp.getValue());

    hlm.setRti(d_respTimeInd.getValue());

    hlm.setInitialTemp(initTemp);
    d_customPnl.save(hlm);
  }

  @Override
  public guiPanel getEditorPanel() {
    return this;
  }

  @Override
  public void init(final HeatLinkModel objs) {
    // A null argument disables the panel and leaves the fields as they were, but the modified flag
    // is still reset below.
    setEnabled(objs != null);

    if (objs != null) {
      final HeatLinkModel hlm = objs;

      d_name.setText(hlm.getName());
      d_fyi.setText(hlm.getFYI());

      if (hlm.getInitialTemp() != null) {
        d_initTempCB.setSelected(true);
        d_initTemp.setValue(hlm.getInitialTemp());
      } else {
        d_initTempCB.setSelected(false);
        // A model without an initial temperature gets a 20 °C placeholder, so ticking the box
        // shows a value; save ignores it unless the box is checked.
        d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS));
      }

      d_activTemp.setValue(hlm.getActivationTemp());

      d_respTimeInd.setValue(hlm.getRti());

      d_customPnl.load(hlm);
    }

    setModified(false);
  }

  @Override
  public HeatLinkModel preview(final HeatLinkModel objs) {
    // Writes directly onto the given object, with no restore object, task or undo session, unlike
    // commit.
    save(objs);
    return objs;
  }
}
