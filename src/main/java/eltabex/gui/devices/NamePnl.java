package eltabex.gui.devices;

import java.util.Optional;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.IGridBagAdder;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * A panel for entering the name of the new Device.
 */
public class NamePnl extends guiPanel implements IGridBagAdder {
  private static final long serialVersionUID = 7595994933846914872L;

  private final PyroMod d_pyMod;
  private String d_loadedName;
  private final guiTextField d_nameFld;

  /**
   * Creates a new NamePanel with the specified default name.
   * @param pyMod PyroMod
   * @param defaultName The default name to use.
   */
  public NamePnl(final PyroMod pyMod, final String defaultName) {
    d_pyMod = pyMod;
    // The default name is made unique among registered device names before it is shown.
    d_nameFld = new guiTextField(pyMod.getNames(IDevice.class).generateValidName(defaultName));

    final GridBagHelper gb = new GridBagHelper(this);
    add(gb);
    gb.finalizeRows();
  }

  @Override
  public void add(final GridBagHelper gb) {
    gb.addRow(Intl.intl("Name:"), d_nameFld, 0, 1.0);
  }

  public guiTextField getNameField() {
    return d_nameFld;
  }

  protected void setDefaultName(final String defaultName) {
    d_nameFld.setText(d_pyMod.getNames(IDevice.class)
        .generateValidName(defaultName));
  }

  public void load(final String name) {
    d_nameFld.setText(name);
    d_loadedName = name;
  }

  public Optional<String> save() {
    final String fld = d_nameFld.getText();
    // do not attempt name substition for <mass flow rate, etc>
    if (fld.startsWith("<") && fld.endsWith(">")) {
      return Optional.empty();
    } else {
      return Optional.of(fld);
    }
  }

  /**
   * @param showWarn Determine if we should warn the user before making a change or not.
   * @param allowModify Allow user to modify data in the panel. (Such as when asking the user if a
   *        form has been filled out correctly.)
   *
   *        Returns false if validation fails or warns the user.
   */
  @Override
  public boolean validateData(final boolean showWarn, final boolean allowModify) {

    if (!super.validateData(showWarn, allowModify)) {
      return false;
    }

    // If the name has not changed then we won't show the error message.
    if (d_nameFld.getText().equals(d_loadedName)) {
      return true;
    }

    // The trimmed name is the one tested, so blanks-only input counts as empty.
    final String name = d_nameFld.getText().trim();

    if (name.length() < 1) {
      // Name is empty.
      if (showWarn) {
        guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(d_nameFld),
            Intl.intl("Please enter a name."));
      }
      if (allowModify) {
        d_nameFld.requestFocus();
      }
      return false;
    }

    // check to make sure name doesn't conflict with other devices
    if (d_pyMod.getNames(IDevice.class).isRegistered(name)) {
      if (showWarn) {
        guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(d_nameFld), String
            .format(
                Intl.intl("There is already a device named %s.\nPlease enter another name."),
                name));
      }
      if (allowModify) {
        d_nameFld.requestFocus();
      }
      return false;
    }
    // Valid name
    return true;
  }

}
