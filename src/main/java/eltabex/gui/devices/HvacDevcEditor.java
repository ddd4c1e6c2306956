/*
 * Edits HVAC sensor devices of either duct or node kind. The outer editor holds the description,
 * the default name and the current kind, and hands loading, saving and validation of the quantity
 * and time statistic to a nested data panel. The kind goes through getTypeAsQuantityType and
 * getQuantityFilter to restrict the quantity combo to quantities of the matching HVAC type whose
 * required object types include an HVAC geometry component. Loading devices that all share one
 * class can switch the kind and re-apply that filter before the selection is set. The alarm panel
 * takes its unit type and temporal statistic from the data panel and listens to both combos.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.hvac.AHvacGeomComponent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IdentityHashSet;

/**
 * A device editor for HVAC sensors.
 */
public class HvacDevcEditor extends ADevcEditor<HvacDevice> {

  /**
   * getTypeAsQuantityType maps these two values; any other type makes it throw and makes create
   * return null.
   */
  public static final int DUCT = 0;
  public static final int NODE = 1;

  private final String d_desc;
  private final String d_defName;

  private final HvacDevcDataPanel d_dataPanel;
  /**
   * Not final because the data panel's load can switch it to match the class of the loaded
   * devices.
   */
  private int d_type;

  /**
   * Creates a new HvacDevcEditor with the default description and default name.
   * @param pymod the Pyromod instance.
   * @param mode Mode enum.
   * @param type the device type, {@link #DUCT} or {@link #NODE}.
   */
  public HvacDevcEditor(final PyroMod pymod, final IDevcEditor.Mode mode, final int type) {
    this(pymod, Intl.intl("HVAC Device"), Intl.intl("HVAC"), mode, type);
  }

  /**
   * Creates a new HvacDevcEditor with the specified description and default name.
   * @param pyMod the Pyromod instance.
   * @param desc Description to use.
   * @param defName Default name.
   * @param mode Mode enum.
   * @param type the device type, {@link #DUCT} or {@link #NODE}.
   */
  public HvacDevcEditor(final PyroMod pyMod, final String desc, final String defName,
      final IDevcEditor.Mode mode, final int type) {
    d_desc = desc;
    d_defName = defName;
    d_type = type;

    // Must follow the assignment of d_type, because the panel's constructor calls updateDlg, which
    // reads the type through getType.
    d_dataPanel = new HvacDevcDataPanel(pyMod, this, mode);
  }

  @Override
  public Collection<HvacDevice> create() {
    // The single device created has an empty name and whatever quantity is selected, which may be
    // null.
    final IQuantity meas = d_dataPanel.d_measCombo.getSelectedItem();

    if (d_type == HvacDevcEditor.DUCT) {
      return Arrays.asList(new DuctDevice("", meas));
    } else if (d_type == HvacDevcEditor.NODE) {
      return Arrays.asList(new NodeDevice("", meas));
    }

    return null;
  }

  @Override
  public void save(final Collection<HvacDevice> obj) {
    if (obj.isEmpty()) {
      create();
    } else {
      d_dataPanel.save(obj);
    }
  }

  @Override
  public void load(final Collection<HvacDevice> obj) {
    d_dataPanel.load(obj);
  }

  @Override
  public boolean enableAlarmPanel() {
    // True only for a single loaded device, or for several loaded devices whose combo selection is
    // non-null after load.
    return d_dataPanel.isCommonQuantity();
  }

  @Override
  public String getDesc() {
    return d_desc;
  }

  @Override
  public String getDefName() {
    return d_defName;
  }

  @Override
  public guiPanel getDataPanel() {
    return d_dataPanel;
  }

  @Override
  public IGeomEditor<?> createGeomEditor() {
    return null;
  }

  @Override
  public boolean validateData(final Component parent, final Collection<HvacDevice> loadedObjs, final boolean showWarn,
      final boolean allowModify) {
    // A null collection passes outright, and an empty one also passes because allMatch over no
    // elements is true.
    if (loadedObjs == null) {
      return true;
    }
    return loadedObjs.stream()
        .allMatch(
            loadedObj -> MsrDeviceEditorUtil.validateData(parent, loadedObjs,
                d_dataPanel.d_measCombo.getSelectedItem(),
                showWarn, allowModify
            ));
  }

  public int getType() {
    return d_type;
  }

  public void setType(final int type) {
    d_type = type;
  }

  /**
   * For example, NODE maps to HVAC_NODE; any value other than DUCT or NODE throws
   * IllegalStateException.
   */
  public static QuantityType getTypeAsQuantityType(final int type) {
    if (type == HvacDevcEditor.DUCT) {
      return QuantityType.HVAC_DUCT;
    } else if (type == HvacDevcEditor.NODE) {
      return QuantityType.HVAC_NODE;
    }
    throw new IllegalStateException("Unknown type: " + type);
  }

  public static Predicate<Quantity> getQuantityFilter(final QuantityType ductOrNode) {
    assert ductOrNode == QuantityType.HVAC_DUCT || ductOrNode == QuantityType.HVAC_NODE;
    final Predicate<Quantity> hvacTypeFilter = new QuantityUtil.TypeFilter(0L, ductOrNode);
    // Accepts a quantity when at least one of its required types is AHvacGeomComponent or a
    // subclass of it; a quantity with no required types is rejected.
    final Predicate<Quantity> hvacObjOnlyFilter = obj -> {
      final Class<? extends IPyroObject>[] types = obj.requiredTypes;
      for (final Class<?> clazz : types) {
        if (AHvacGeomComponent.class.isAssignableFrom(clazz)) {
          return true;
        }
      }
      return false;
    };
    return hvacTypeFilter.and(hvacObjOnlyFilter);
  }

  private static class HvacDevcDataPanel extends guiPanel implements
      IGridBagAdder {
    private static final long serialVersionUID = 5620527752378853409L;

    private QuantityComboBox d_measCombo;
    private StatisticsComboBox d_timeStats;
    private HvacDevcEditor d_parent;
    /**
     * load sets this to true only when every loaded device has a non-null quantity; validateData
     * rejects an empty quantity selection only while it is false.
     */
    private boolean d_allowNullQuantity;
    private String nullName = Intl.intl("[None]");
    private boolean d_isUniformValidQuant;

    public HvacDevcDataPanel(final PyroMod pyMod, final HvacDevcEditor parent, final IDevcEditor.Mode mode) {
      d_parent = parent;
      d_allowNullQuantity = false;

      super.setLayout(new GridBagLayout());

      d_measCombo = new QuantityComboBox("");
      d_isUniformValidQuant = false;

      String nullstr = "";
      // Only in create mode does the time statistic combo label its null entry "[None]"; otherwise
      // the label stays empty until setSelectedTimeStat sets it.
      if (mode == IDevcEditor.Mode.CREATE) {
        nullstr = nullName;
      }

      final List<QuantityStat> temporalStatOptions = QuantityStat.getSupportedTemporalList();
      // Inserting null at index 0 makes "no statistic" the first option in the combo.
      temporalStatOptions.add(0, null);
      d_timeStats = new StatisticsComboBox(nullstr, temporalStatOptions);

      updateDlg();

      final GridBagHelper gbh = new GridBagHelper(this);
      add(gbh);
    }

    private void updateDlg() {
      final QuantityType qt = HvacDevcEditor.getTypeAsQuantityType(d_parent.getType());
      final Predicate<Quantity> filter = HvacDevcEditor.getQuantityFilter(qt);
      d_measCombo.setFilter(filter);
    }

    public void load(final Collection<HvacDevice> objs) {
      d_allowNullQuantity = objs.stream().allMatch(e -> e.getQuantity() != null);

      // Requires a non-empty collection; an empty one makes next() throw NoSuchElementException.
      final HvacDevice first = objs.iterator().next();

      // The kind changes only when all devices share one class. updateDlg re-applies the quantity
      // filter before the selection is set below, so the selected quantity is chosen from the list
      // that matches the new kind.
      if (DeviceEditorUtil.testIfAllElementsAreSameClass(objs)) {
        if (first instanceof DuctDevice && d_parent.getType() != HvacDevcEditor.DUCT) {
          d_parent.setType(HvacDevcEditor.DUCT);
          updateDlg();
        }
        if (first instanceof NodeDevice && d_parent.getType() != HvacDevcEditor.NODE) {
          d_parent.setType(HvacDevcEditor.NODE);
          updateDlg();
        }
      }

      DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_measCombo,
          objs.stream().map(HvacDevice::getQuantity).toList());

      // For example, one device gives true; several devices give true only if the combo still
      // holds a non-null selection, and false disables the combo.
      d_isUniformValidQuant
          = objs.size() == 1 || objs.size() > 1 && d_measCombo.getSelectedItem() != null;
      d_measCombo.setEnabled(d_isUniformValidQuant);

      this.setSelectedTimeStat(objs.stream().map(HvacDevice::getTemporalStat).toList());
    }

    private void setSelectedTimeStat(final Collection<QuantityStat> stat) {
      // Three cases: a single device shows its own statistic or "[None]"; several equal statistics
      // show that value, or "[None]" when all are null; differing statistics show a blank null
      // entry that marks a mixed selection.
      if (stat.size() == 1) {
        d_timeStats.setNullName(nullName);
        d_timeStats.setSelectedItem(stat.stream().filter(Objects::nonNull).findFirst().orElse(null));
      } else if (DeviceEditorUtil.testIfAllElementsAreEqual(stat)) {
        final Optional<QuantityStat> opt = stat.stream().filter(Objects::nonNull).findFirst();
        if (opt.isPresent()) {
          d_timeStats.setSelectedItem(opt.get());
        } else {
          d_timeStats.setNullName(nullName);
          d_timeStats.setSelectedItem(null);
        }
      } else {
        d_timeStats.setNullName("");
        d_timeStats.setSelectedItem(null);
      }
    }

    public void save(final Collection<HvacDevice> obj) {
      final Optional<IQuantity> msr = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);
      final Optional<QuantityStat> stat = DeviceEditorUtil.getSelectedItemOrEmpty(d_timeStats);

      // With no quantity selected, each device keeps its current quantity.
      if (msr.isPresent()) {
        for (final HvacDevice d : obj) {
          d.setQuantity(msr.get());
        }
      }

      // A single device always receives the selection, so choosing none clears its statistic; with
      // several devices only a present statistic is written, so a blank mixed selection leaves
      // each device's own.
      if (obj.size() == 1) {
        final HvacDevice devc = obj.stream().findFirst().orElse(null);
        if (devc != null) {
          devc.setTemporalStat(stat.orElse(null));
        }
      } else {
        if (stat.isPresent()) {
          for (final HvacDevice d : obj) {
            d.setTemporalStat(stat.get());
          }
        }
      }
    }

    private boolean isCommonQuantity() {
      return d_isUniformValidQuant;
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

      final IQuantity selectedQuantity = d_measCombo.getSelectedItem();

      if (!d_allowNullQuantity && selectedQuantity == null) {
        if (showWarn) {
          JOptionPane
              .showMessageDialog(d_measCombo.getParent(),
                  Intl.intl("A quantity must be selected."),
                  Intl.intl("No Quantity Selected"),
                  JOptionPane.ERROR_MESSAGE);
        }
        return false;
      }

      if (selectedQuantity != null) {
        if (!validateRestrictedQuantObjs(selectedQuantity, showWarn, d_measCombo.getParent())) {
          return false;
        }
      }

      return true;
    }

    private static boolean validateRestrictedQuantObjs(final IQuantity quant,
        final boolean showWarn, final Component parent) {
      // Only a pressure difference that is an object quantity is checked. Its objects go into an
      // identity set, so a repeated reference shrinks the set: objects [A, A] give a size of 1
      // against an array length of 2, which is invalid.
      if (quant.get().equals(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE)
          && quant instanceof ObjectQuantity<?> objQuant) {
        final Set<?> uniqueObjs = new IdentityHashSet<>(Arrays.asList(objQuant.objects));
        final boolean isValid = uniqueObjs.size() == objQuant.objects.length;
        if (!isValid && showWarn) {
          JOptionPane
              .showMessageDialog(parent,
                  Intl.intl("The same HVAC Node cannot be selected twice."),
                  Intl.intl("Invalid Quantity Selected"), JOptionPane.ERROR_MESSAGE);
        }
        return isValid;
      }
      return true;
    }

    @Override
    public void add(final GridBagHelper gb) {
      gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0, 1.0);
      gb.addRow(Intl.intl("Time Statistic:"), d_timeStats, 0, 1.0);
    }

    /**
     * Falls back to the fixed value 28 when no quantity is selected; otherwise StatisticsDevc
     * derives the unit type from the quantity and the selected temporal statistic, with null as
     * its second argument.
     */
    public int getSelectedUnits() {
      final IQuantity baseQuant = d_measCombo.getSelectedItem();
      if (baseQuant == null) {
        return 28;
      }
      final QuantityStat temporalStat = d_timeStats.getSelectedItem();
      return StatisticsDevc.getUnitType(baseQuant.get(), null, temporalStat);
    }

    public QuantityStat getTemporalStatistic() {
      return d_timeStats.getSelectedItem();
    }

    /**
     * Both combos get the same listener, so changing either the quantity or the statistic notifies
     * it.
     */
    public void addComboListener(final ItemListener e) {
      d_measCombo.addItemListener(e);
      d_timeStats.addItemListener(e);
    }
  }

  @Override
  public AlarmInfoPanel createAlarmPanel() {
    // Built with the unit type current at creation; its first supplier always yields null, and its
    // second reads the temporal statistic anew on each call.
    final AlarmInfoPanel.AlarmInfoPanelModel alarmPanelModel =
        new StatisticsDevcEditor.StatisticSensitiveAlarmPanelModel(d_dataPanel.getSelectedUnits(),
            () -> null, () -> d_dataPanel.getTemporalStatistic());
    final AlarmInfoPanel alarmInfoPanel =
        new AlarmInfoPanel(0, alarmPanelModel);
    // Keeps the alarm panel's unit type in step with later changes to either combo.
    d_dataPanel
        .addComboListener(e -> alarmInfoPanel.setCurrentUnitType(d_dataPanel.getSelectedUnits()));
    return alarmInfoPanel;
  }

  @Override
  public TripFlagsPanel createTripPanel() {
    return new TripFlagsPanel();
  }
}
