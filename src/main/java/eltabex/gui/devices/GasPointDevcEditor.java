/*
 * Edits one or more point devices in the gas phase. A quantity combo box picks what is measured,
 * and four special quantities also show their own property panel. GasPointDevcEditor passes load,
 * create and save to GasPointDeviceDataPanel. That panel holds the combo and one property panel
 * per SpecialQuantityTypes entry, and shows only the panel whose quantity is selected. load must
 * run before enableAlarmPanel, because load sets the supplier that enableAlarmPanel reads. When
 * several devices are edited together, a field whose values differ is shown blank, and save leaves
 * that field unchanged on each device.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.AdiabaticSurfTempGasMeasurer;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

public class GasPointDevcEditor extends ADevcEditor<GasPointMeasurer>
{
	private final String d_desc, d_defName;
	private final GasPointDeviceDataPanel d_dataPanel;
	/**
	 * Quantity given to the constructor, or null. When set, it is preselected in the data panel's
	 * combo and pushed into every alarm panel this editor creates.
	 */
	private final IQuantity d_fixedMsr;

	public GasPointDevcEditor(PyroMod pyMod, IDevcEditor.Mode mode) {
		// No preset quantity, so the combo starts with whatever QuantityComboBox selects by
		// default.
		this(pyMod, Intl.intl("Gas-phase Device"), Intl.intl("GAS"), null, mode);
	}

	/**
	 * @param type is a default special type to show at start
	 */
	public GasPointDevcEditor(PyroMod pyMod, String desc, String defName, IQuantity type,
			IDevcEditor.Mode mode) {
		d_desc = desc;
		d_defName = defName;
		// The same type both preselects the combo inside the data panel and is kept in d_fixedMsr
		// for createAlarmPanel.
		d_dataPanel = new GasPointDeviceDataPanel(pyMod, type, mode);
		d_fixedMsr = type;
	}

	@Override
	public String getDefName() {
		return d_defName;
	}

	@Override
	public String getDesc() {
		return d_desc;
	}

	@Override
	public Set<String> getFDSPreviewTypes() {
		return Sets.fromArrayHS("PROP", "DEVC");
	}

	@Override
	public AlarmInfoPanel createAlarmPanel() {
		// Empty when nothing is selected in the quantity combo, for example a new device before a
		// quantity is chosen.
		Optional<IQuantity> q = DeviceEditorUtil.getSelectedItemOrEmpty(d_dataPanel.d_measCombo);
		final AlarmInfoPanel alarmPanel;
		if(q.isPresent()) {
			alarmPanel = new AlarmInfoPanel(q.get());
		} else {
			alarmPanel = new AlarmInfoPanel(28, 0);
		}
		// Keeps the alarm panel's measurement in step with the combo. Swing fires DESELECTED for
		// the old item and SELECTED for the new one, so only SELECTED is handled. Each call adds
		// one more listener to the same combo.
		d_dataPanel.d_measCombo.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				alarmPanel.setCurrentMsr(d_dataPanel.d_measCombo.getSelectedItem());
			}
		});
		// Applied after the listener is attached, so the fixed quantity wins over whatever the
		// combo held when the panel was built.
		if(d_fixedMsr != null) {
			// This is used when we need to lock the quantity (e.g. it came from a constructor)
			alarmPanel.setCurrentMsr(d_fixedMsr);
		}

		return alarmPanel;
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public void load(Collection<GasPointMeasurer> gpm) {
		d_dataPanel.load(gpm);
	}

	@Override
	public Collection<GasPointMeasurer> create() {
		// Always a single new device with an empty name; its concrete class follows the current
		// combo selection, see GasPointDeviceDataPanel.create.
		return Arrays.asList(d_dataPanel.create(""));
	}

	@Override
	public void save(Collection<GasPointMeasurer> msr) {
		d_dataPanel.save(msr);
	}

	@Override
	public boolean enableAlarmPanel() {
		return d_dataPanel.enableAlarmPanel();
	}

	@Override
	public boolean validateData(Component parent, Collection<GasPointMeasurer> loadedObjs, boolean showWarn,
			boolean allowModify) {
		// Nothing loaded means nothing to check, so validation passes.
		if(loadedObjs == null) {
			return true;
		}
		// Each check gets the whole collection and the current combo selection. On an empty
		// collection allMatch returns true.
		return loadedObjs.stream()
				.allMatch(loadedObj -> MsrDeviceEditorUtil.validateData(parent, loadedObjs, d_dataPanel.d_measCombo.getSelectedItem(), showWarn, allowModify));
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}



	/* Nested Classes */

	private interface IAdditionalPropsPanel<T> {
		/**
		 * load fills the fields from measurers of the panel's class and save writes non-blank
		 * fields back. One isMatchingType overload picks the panel for a selected quantity, the
		 * other for a loaded measurer.
		 */
		public void load(Collection<GasPointMeasurer> gpm);
		public void save(Collection<GasPointMeasurer> msr);
		public boolean isMatchingType(Quantity q);
		public boolean isMatchingType(GasPointMeasurer measurer);
	}

	private static abstract class AAdditionalPropsPanel<T extends GasPointMeasurer> extends guiPanel implements IAdditionalPropsPanel<T> {
		private static final long serialVersionUID = 1L;

		/**
		 * Runtime class token used to match loaded measurers to this panel.
		 */
		private final Class<T> clazz;

		protected AAdditionalPropsPanel(Class<T> type) {
			clazz = type;
		}

		@Override
		public boolean isMatchingType(GasPointMeasurer measurer) {
			// Uses isAssignableFrom, so a subclass of T also matches this panel.
			return clazz.isAssignableFrom(measurer.getClass());
		}
	}

	/**
	 * Each constant ties a special quantity to a builder for its property panel and a factory for
	 * its measurer class. GasPointDeviceDataPanel registers panels in declaration order, which
	 * sets their row order, and createSpecialMeasurer picks the factory by quantity.
	 */
	@SuppressWarnings("rawtypes")
	private enum SpecialQuantityTypes {
		/**
		 * Every new special measurer gets a fresh FreePointLoc of its own.
		 */
		ADIABATIC_SURF_TEMP(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS, AdiabaticSurfTempGasProps::new, (name) -> new AdiabaticSurfTempGasMeasurer(name, new FreePointLoc())),
		GAUGE_HEAT_FLUX(Quantity.GAUGE_HEAT_FLUX_GAS, GaugeHeatFluxGasProps::new, (name) -> new GaugeHeatFluxGasMeasurer(name, new FreePointLoc())),
		FED(Quantity.FED, FEDMeasureProps::new, (name) -> new FEDMeasurer(name, new FreePointLoc())),
		THERMOCOUPLE(Quantity.THERMOCOUPLE, ThermocoupleProps::new, (name) -> new Thermocouple(name, new FreePointLoc()));

		public final Quantity q;
		public final Supplier<AAdditionalPropsPanel<?>> buildPanelFunc;
		public final Function<String, GasPointMeasurer> createFunc;

		SpecialQuantityTypes(Quantity q, Supplier<AAdditionalPropsPanel<?>> buildPanelFunc, Function<String, GasPointMeasurer> createFunc) {
			this.q = q;
			this.buildPanelFunc = buildPanelFunc;
			this.createFunc = createFunc;
		}
	}
	@SuppressWarnings("unchecked")
	public static class AdiabaticSurfTempGasProps extends AAdditionalPropsPanel<AdiabaticSurfTempGasMeasurer> {
		private static final long serialVersionUID = 6L;

		/**
		 * Plain double field, with no unit source, unlike the heat transfer coefficient.
		 */
		private ValueField<Double> d_emissivity;
		private ValueField<UnitDouble> d_heatTransferCoeff;

		public AdiabaticSurfTempGasProps() {
			super(AdiabaticSurfTempGasMeasurer.class);

			d_emissivity = ValueFields.doubleFld();
			d_heatTransferCoeff = ValueFields.udFld(UnitSystem.getSource(81));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Emissivity:"), d_emissivity);
			gb.addRow(Intl.intl("Heat Transfer Coefficient:"), d_heatTransferCoeff);
			gb.finalizeRows();

			// Get one instance in here just to loop over the fields and have them set up their
			// variable/format
			load(Arrays.asList(new AdiabaticSurfTempGasMeasurer("", null)));
		}

		@Override
		public void load(Collection<GasPointMeasurer> astgm) {
			// Expects a non-empty collection of this class; an empty one makes iterator().next()
			// throw. The cast holds because the data panel calls load only after all devices share
			// one class that matches this panel.
			AdiabaticSurfTempGasMeasurer first = (AdiabaticSurfTempGasMeasurer) astgm.iterator().next();

			// Shows the shared value, or blank when values differ. For example, emissivities 0.9
			// and 0.9 show 0.9, while 0.9 and 0.8 leave the field empty.
			if(DeviceEditorUtil.testIfAllElementsAreEqual(
					astgm.stream().map(e -> ((AdiabaticSurfTempGasMeasurer)e).getEmissivity()),
					first.getEmissivity()))
			{
				d_emissivity.setValue(first.getEmissivity());
			} else {
				d_emissivity.setValue(null);
			}

			if(DeviceEditorUtil.testIfAllElementsAreEqual(
					astgm.stream().map(e -> ((AdiabaticSurfTempGasMeasurer)e).getHeatTransferCoeff()),
					first.getHeatTransferCoeff()))
			{
				d_heatTransferCoeff.setValue(first.getHeatTransferCoeff());
			} else {
				d_heatTransferCoeff.setValue(null);
			}
		}

		@Override
		public void save(Collection<GasPointMeasurer> astgm) {
			// A blank field, such as a mixed value left untouched, skips the write, so each device
			// keeps its own value.
			if(!d_emissivity.isEmpty())
				for(GasPointMeasurer t : astgm) {
					((AdiabaticSurfTempGasMeasurer) t).setEmissivity(d_emissivity.getValue());
				}

			if(!d_heatTransferCoeff.isEmpty())
				for(GasPointMeasurer t : astgm) {
					((AdiabaticSurfTempGasMeasurer) t).setHeatTransferCoeff(d_heatTransferCoeff.getValue());
				}
		}

		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS.equals(q);
		}
	}

	/**
	 * Four fields for the thermocouple bead. load and save follow the same pattern of shared value
	 * or blank as the adiabatic surface panel.
	 */
	private static class ThermocoupleProps extends AAdditionalPropsPanel<Thermocouple> {
		private static final long serialVersionUID = 904712893678455207L;

		private final ValueField<UnitDouble> d_beadDiam;
		private final ValueField<Double> d_emissivity;
		private final ValueField<UnitDouble> d_beadDensity;
		private final ValueField<UnitDouble> d_beadSpecHeat;

		public ThermocoupleProps() {
			super(Thermocouple.class);
			d_beadDiam = ValueFields.udFld(UnitSystem.getSource(9));
			d_emissivity = ValueFields.doubleFld();
			d_beadDensity = ValueFields.udFld(UnitSystem.getSource(4));
			d_beadSpecHeat = ValueFields.udFld(UnitSystem.getSource(11));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Bead Diameter:"), d_beadDiam);
			gb.addRow(Intl.intl("Emissivity:"), d_emissivity);
			gb.addRow(Intl.intl("Bead Density:"), d_beadDensity);
			gb.addRow(Intl.intl("Bead Specific Heat:"), d_beadSpecHeat);
			gb.finalizeRows();

			// Get one instance in here just to loop over the fields and have them set up their
			// variable/format
			load(Arrays.asList(new Thermocouple("", null)));
		}

		@Override
		public void load(Collection<GasPointMeasurer> tc) {
			// Same precondition as the other panels: a non-empty collection whose elements are all
			// Thermocouple instances.
			Thermocouple first = (Thermocouple) tc.iterator().next();

			if(DeviceEditorUtil.testIfAllElementsAreEqual(
					tc.stream().map(e -> ((Thermocouple)e).getBeadDiameter()),
					first.getBeadDiameter()))
			{
				d_beadDiam.setValue(first.getBeadDiameter());
			} else {
				d_beadDiam.setValue(null);
			}

			if(DeviceEditorUtil.testIfAllElementsAreEqual(
					tc.stream().map(e -> ((Thermocouple)e).getEmissivity()),
					first.getEmissivity()))
			{
				d_emissivity.setValue(first.getEmissivity());
			} else {
				d_emissivity.setValue(null);
			}

			if(DeviceEditorUtil.testIfAllElementsAreEqual(
					tc.stream().map(e -> ((Thermocouple)e).getBeadDensity()),
					first.getBeadDensity()))
			{
				d_beadDensity.setValue(first.getBeadDensity());
			} else {
				d_beadDensity.setValue(null);
			}

			if(DeviceEditorUtil.testIfAllElementsAreEqual(
					tc.stream().map(e -> ((Thermocouple)e).getBeadSpecHeat()),
					first.getBeadSpecHeat()))
			{
				d_beadSpecHeat.setValue(first.getBeadSpecHeat());
			} else {
				d_beadSpecHeat.setValue(null);
			}
		}

		@Override
		public void save(Collection<GasPointMeasurer> tc) {
			// Each field is written only if it holds a value, so a blank field leaves that
			// property as it is on every device.
			if(!d_beadDiam.isEmpty())
				for(GasPointMeasurer t : tc) {
					((Thermocouple) t).setBeadDiameter(d_beadDiam.getValue());
				}

			if(!d_emissivity.isEmpty())
				for(GasPointMeasurer t : tc) {
					((Thermocouple) t).setEmissivity(d_emissivity.getValue());
				}

			if(!d_beadDensity.isEmpty())
				for(GasPointMeasurer t : tc) {
					((Thermocouple) t).setBeadDensity(d_beadDensity.getValue());
				}

			if(!d_beadSpecHeat.isEmpty())
				for(GasPointMeasurer t : tc) {
					((Thermocouple) t).setBeadSpecHeat(d_beadSpecHeat.getValue());
				}
		}

		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.THERMOCOUPLE.equals(q);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Thermocouple fields add no checks of their own.
			return true;
		}
	}
	@SuppressWarnings("unchecked")
	private static class GaugeHeatFluxGasProps extends AAdditionalPropsPanel<GaugeHeatFluxGasMeasurer> {
		private static final long serialVersionUID = 904712893678455209L;

		private final ValueField<UnitDouble> d_gaugeTemperature;
		private final ValueField<UnitDouble> d_heatTransferCoeff;
		private final guiMultiStateCheckBox d_enableHeatTransferCoeff;

		public GaugeHeatFluxGasProps() {
			super(GaugeHeatFluxGasMeasurer.class);
			d_enableHeatTransferCoeff= new guiMultiStateCheckBox(Intl.intl("Enable Heat Transfer Coefficient:"));
			d_heatTransferCoeff = ValueFields.udFld(UnitSystem.getSource(81));
			d_gaugeTemperature = ValueFields.udFld(UnitSystem.getSource(1));
			// Both fields accept null: a null gauge temperature is shown through the TMPA alias,
			// and a null coefficient means the coefficient is off.
			d_gaugeTemperature.setNullAllowed(true);
			d_heatTransferCoeff.setNullAllowed(true);

			// The alias must exist before setValue(null) so that the empty starting value displays
			// as TMPA rather than blank.
			setNullAsTMPA(true);
			d_gaugeTemperature.setValue(null);
			// Starts disabled; LinkStatus.link then ties this field to the checkbox.
			d_heatTransferCoeff.setEnabled(false);

			LinkStatus.link(d_enableHeatTransferCoeff, d_heatTransferCoeff);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Gauge Temperature:"), d_gaugeTemperature, 0);
			gb.addRow(d_enableHeatTransferCoeff, d_heatTransferCoeff, 0);
			gb.finalizeRows();

			// create a measurer to load to set variable/etc for text fields
			load(List.of(new GaugeHeatFluxGasMeasurer("", null)));
		}

		/**
		 * Adding the alias maps null to the text TMPA. Removing it lets a blank field mean mixed
		 * values instead of a null temperature.
		 */
		private void setNullAsTMPA(boolean enable) {
			if(enable) {
				ValueFields.getFormat(d_gaugeTemperature).alias(null, "TMPA");
			} else {
				ValueFields.getFormat(d_gaugeTemperature).removeAlias("TMPA");
			}
		}

		@Override
		public void load(Collection<GasPointMeasurer> ghfg) {
			// null props doesn't make sense in this case
			GaugeHeatFluxGasMeasurer first = (GaugeHeatFluxGasMeasurer) ghfg.iterator().next();

			if(first != null) {
				// Collects the distinct gauge temperatures, including null. One entry is shown,
				// with null appearing as TMPA. Several entries turn the alias off and blank the
				// field. For example {null} shows TMPA, while {null, 300 K} shows blank.
				Set<UnitDouble> uniqueGaugeTemps = ghfg.stream()
						.map(devc -> ((GaugeHeatFluxGasMeasurer)devc).getGaugeTemperature())
						.collect(Collectors.toSet());

				if(uniqueGaugeTemps.size() == 1) {
					setNullAsTMPA(true);
					d_gaugeTemperature.setValue(uniqueGaugeTemps.iterator().next());
				} else {
					setNullAsTMPA(false);
					d_gaugeTemperature.setValue(null);
				}

				Set<UnitDouble> uniqueHTCoefs = ghfg.stream()
						.map(devc -> ((GaugeHeatFluxGasMeasurer)devc).getHeatTransferCoefficient())
						.collect(Collectors.toSet());
				// Three-way result for the multi-state checkbox: state 0 is off, setSelected
				// handles a uniform on or off, and state 2 marks mixed devices.
				if(uniqueHTCoefs.isEmpty()) {
					d_heatTransferCoeff.setValue(null);
					d_enableHeatTransferCoeff.setState(0);
				} else if(uniqueHTCoefs.size() == 1) {
					UnitDouble htCoef = uniqueHTCoefs.iterator().next();
					d_heatTransferCoeff.setValue(htCoef);
					d_enableHeatTransferCoeff.setSelected(htCoef != null);
					if(htCoef == null) {
						d_heatTransferCoeff.setValue(new UnitDouble(0.0, SIUS.unit(81)));
					}
				} else {
					// Mixed values. For example, coefficients {null, 5, 5} give the set {null, 5}:
					// it contains null, so the state is 2, and the one non-null value 5 fills the
					// field. Coefficients {3, 5} tick the box and leave the field blank.
					boolean containsNull = uniqueHTCoefs.contains(null);
					int uniqueNonNull = containsNull?
							uniqueHTCoefs.size() - 1 : uniqueHTCoefs.size();
							if(containsNull) {
								d_enableHeatTransferCoeff.setState(2);
							} else {
								d_enableHeatTransferCoeff.setSelected(true);
							}
							if(uniqueNonNull == 1) {
								d_heatTransferCoeff.setValue( uniqueHTCoefs.stream()
										.filter(Objects::nonNull).findFirst().get());
							} else {
								d_heatTransferCoeff.setValue(null);
							}
				}
			}
		}

		@Override
		public void save(Collection<GasPointMeasurer> ghfg) {
			if(!d_gaugeTemperature.isEmpty())
				for(GasPointMeasurer g : ghfg) {
					((GaugeHeatFluxGasMeasurer)g).setGaugeTemperature(d_gaugeTemperature.getValue());
				}

			// Writes the coefficient only when the box is selected and the field holds a value.
			// State 0 clears it to null on every device. Any other combination leaves each
			// device's coefficient unchanged.
			if(d_enableHeatTransferCoeff.isSelected() && !d_heatTransferCoeff.isEmpty()) {
				for(GasPointMeasurer g : ghfg) {
					((GaugeHeatFluxGasMeasurer)g).setHeatTransferCoefficient(d_heatTransferCoeff.getValue());
				}
			} else if(d_enableHeatTransferCoeff.getState() == 0) {
				for(GasPointMeasurer g : ghfg) {
					((GaugeHeatFluxGasMeasurer)g).setHeatTransferCoefficient(null);
				}
			}
		}

		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.GAUGE_HEAT_FLUX_GAS.equals(q);
		}
	}

	private static class FEDMeasureProps extends AAdditionalPropsPanel<FEDMeasurer> {
		private static final long serialVersionUID = 904712039286455207L;

		/**
		 * Items are the activity levels 1 to 3 as stored on FEDMeasurer; combo index = level - 1.
		 */
		private final guiComboBox<Integer> d_activityCombo = new guiComboBox<>(Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3));

		public FEDMeasureProps() {
			super(FEDMeasurer.class);
			// Labels items 1 to 3. Null renders as an empty string, and any other value renders as
			// Light Activity.
			d_activityCombo.setRenderer(new MappedListCellRenderer<>((activity) -> {
				if(activity == null) return "";
				switch(activity) {
				case 1: return Intl.intl("Rest");
				case 2: return Intl.intl("Light Activity");
				case 3: return Intl.intl("Heavy Activity");
				default: return Intl.intl("Light Activity");
				}
			}));
			d_activityCombo.setMinimumSize(d_activityCombo.getPreferredSize());
			// New devices default to level 2.
			d_activityCombo.setSelectedItem(2);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Activity Level:"), d_activityCombo);
			gb.finalizeRows();

			// create a dummy measurer in order to load to set the field variable properly
			load(List.of(new FEDMeasurer("", null)));
		}

		@Override
		public void load(Collection<GasPointMeasurer> fm) {
			// shift the index by 1 as the range starts at 0 for simplicity, and the FDS values
			// start at 1
			DeviceEditorUtil.setComboBoxIndexForMultipleDevices(
					d_activityCombo,
					fm.stream().map(f -> ((FEDMeasurer)f).getActivityLevel()-1).toList()
					);
		}

		@Override
		public void save(Collection<GasPointMeasurer> fm) {
			// An index of -1 means nothing is selected, for example after mixed devices were
			// loaded, so activity levels stay as they are.
			if(d_activityCombo.getSelectedIndex() >= 0) {
				// need +1 because combo box start at 0 for simplicity, but FDS values start at 1
				for(GasPointMeasurer g : fm) {
					((FEDMeasurer)g).setActivityLevel(d_activityCombo.getSelectedIndex() + 1);
				}
			}
		}

		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.FED.equals(q);
		}
	}

	/**
	 * Holds the quantity combo and the special property panels, and decides per load or save
	 * whether a special panel or the plain quantity path handles the devices.
	 */
	public static class GasPointDeviceDataPanel extends guiPanel
	{
		private static final long serialVersionUID = 3844599879929888196L;

		private final Mode d_mode;
		private final QuantityComboBox d_measCombo;
		/**
		 * Keyed by special Quantity; a LinkedHashMap keeps enum order for layout and iteration.
		 */
		private final Map<Quantity, AAdditionalPropsPanel<?>> d_additionalPropsPanels;

		/**
		 * Set by load and read by enableAlarmPanel; null until load has run.
		 */
		private Supplier<Boolean> d_isSingleSharedQuant;

		public GasPointDeviceDataPanel(PyroMod pyMod, IQuantity defType, Mode mode) {
			pyMod.getDevices();
			d_mode = mode;
			setLayout(new GridBagLayout());

			String nullName = "";
			if(mode == Mode.CREATE) nullName = null;

			d_measCombo = new QuantityComboBox(nullName,
					GasPointMeasurer.getOutputType(), GasPointMeasurer.getQuantityType());
			d_additionalPropsPanels = new LinkedHashMap<>();
			// Builds one property panel per SpecialQuantityTypes constant.
			Arrays.stream(SpecialQuantityTypes.values()).forEach(this::registerSpecialQuantity);

			d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
			// The listener is attached before defType is selected, so that preselection already
			// updates panel visibility.
			d_measCombo.addItemListener(evt -> updateCardSelect());
			if(defType != null) {
				d_measCombo.setSelectedItem(defType);
			}
			if(mode == Mode.EDIT) {
				// Edit mode starts with the quantity locked; load may enable it again.
				d_measCombo.setEnabled(false);
			}

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
			// Every special panel gets a row; updateCardSelect then hides all but the one matching
			// the selection.
			d_additionalPropsPanels.values().forEach(specialPanel -> gb.addRow(specialPanel, 0, 1.0));
			gb.finalizeRows();
			// Needed after layout because the rows were added after any listener call during
			// construction.
			updateCardSelect();
		}

		private void registerSpecialQuantity(SpecialQuantityTypes specialType) {
			d_additionalPropsPanels.put(specialType.q, specialType.buildPanelFunc.get());
		}

		/**
		 * Shows only the panel whose isMatchingType accepts the selected quantity, or none when
		 * nothing is selected. It then packs so the size follows the visible panel.
		 */
		private void updateCardSelect() {
			IQuantity sel = d_measCombo.getSelectedItem();
			if(sel == null) {
				d_additionalPropsPanels.values().forEach(panel -> panel.setVisible(false));
			} else {
				d_additionalPropsPanels.values().forEach(panel -> panel.setVisible(panel.isMatchingType(sel.get())));
			}
			PyroGuiUtil.pack(this);
		}

		/**
		 * Mutable flag, because lambdas may only capture effectively final locals.
		 */
		private static class BoolWrapper {
			public boolean b;

			public BoolWrapper(boolean b) {
				this.b = b;
			}

			public boolean isTrue() {
				return b;
			}
		}

		@SuppressWarnings("unchecked")// unchecked-> casting an object to a generic type
		public void load(Collection<GasPointMeasurer> gpm) {
			// The combo's current filter, which edit mode may narrow below before it is set back.
			Predicate<Quantity> msrFilter = d_measCombo.getFilter();
			// Expects at least one device; an empty collection makes next() throw.
			GasPointMeasurer firstDevc = gpm.iterator().next();

			BoolWrapper special = new BoolWrapper(false);// for lambda purpose

			// For example, two Thermocouple devices and one FEDMeasurer give two distinct classes,
			// so this is false and no special panel is used.
			boolean isSingleDevcType = gpm.stream().map(GasPointMeasurer::getClass).distinct().count() <= 1;
			// Evaluated lazily each time it is read, over the loaded collection. True only if all
			// devices share one class and one quantity.
			d_isSingleSharedQuant = () -> isSingleDevcType &&
					DeviceEditorUtil.testIfAllElementsAreEqual(
							gpm.stream().map(AMeasuringDevc::getQuantity), firstDevc.getQuantity());

			// Every device has the first one's class here, so matching on firstDevc picks the
			// panel for all of them.
			if(isSingleDevcType) {
				// Check to see if the types match a special forming pattern before just using the
				// generic one.  Only do this if there is only a single type in the set.
				d_additionalPropsPanels.values().stream()
						.filter(panel -> panel.isMatchingType(firstDevc))
						.forEach(panel -> {
							panel.load((Collection<GasPointMeasurer>)gpm);
							// A loaded special device keeps its quantity: the combo is editable
							// only in create mode.
							d_measCombo.setEnabled(d_mode == Mode.CREATE);
							special.b = true;
						});
			}

			// A plain device in edit mode may not switch to any of the four special quantities,
			// which would need a different measurer class. Its quantity can change only when all
			// loaded devices share one quantity.
			if (!special.isTrue() && d_mode == Mode.EDIT) {
				// Explicitly disallows in edit mode any special Thermocouple, ADIABATIC_SURFACE_TEMPERATURE_GAS, GAUGE_HEAT_FLUX_GAS, or Quantity.FED to be changed to any other quantities.
				Predicate<Quantity> reject = Filters.reject(Quantity.THERMOCOUPLE,
						Quantity.GAUGE_HEAT_FLUX_GAS,
						Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS,
						Quantity.FED);
				msrFilter = msrFilter.and(reject);
				d_measCombo.setEnabled(d_isSingleSharedQuant.get());
			}

			// Let the helper choose the combo selection from the devices' quantities, whether they
			// are shared or mixed.
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_measCombo,
					gpm.stream().map(AMeasuringDevc::getQuantity).toList());

			d_measCombo.setFilter(msrFilter);
			// Refresh visibility so the panel that was just loaded is the one shown.
			if(special.isTrue()) {
				// Update the configuration of the quantity type panel
				updateCardSelect();
			}
		}

		@SuppressWarnings("unchecked")// unchecked-> casting an object to a generic type
		public GasPointMeasurer create(String name) {
			// With no selection, the result is a plain GasPointMeasurer whose quantity is null.
			Optional<IQuantity> optItem = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);
			return (GasPointMeasurer) optItem.
					map(quant -> createSpecialMeasurer(quant, name))
					.orElseGet(() -> new GasPointMeasurer(name, null, new FreePointLoc()));
		}

		@SuppressWarnings("unchecked")// unchecked-> casting an object to a generic type
		private GasPointMeasurer createSpecialMeasurer(IQuantity q, String name) {
			// Matches the selected quantity against SpecialQuantityTypes. A special quantity gets
			// its own measurer class; any other quantity gets a plain GasPointMeasurer that
			// carries it.
			return (GasPointMeasurer) Arrays.stream(SpecialQuantityTypes.values())
					.filter(specialQuant -> specialQuant.q.equals(q.get()))
					.findFirst()
					.map(specialQuant -> (GasPointMeasurer) specialQuant.createFunc.apply(name))
					.orElseGet(() -> new GasPointMeasurer(name, q, new FreePointLoc()));
		}

		@SuppressWarnings("unchecked")// unchecked-> casting an object to a generic type
		public void save(Collection<GasPointMeasurer> msr) {
			// With no quantity selected, save changes nothing.
			if(d_measCombo.getSelectedItem() != null) {

				// check multiple devices at first
				boolean multipleDevcTypes = msr.stream().map(GasPointMeasurer::getClass).distinct().count() > 1;
				GasPointMeasurer first = msr.iterator().next();
				BoolWrapper needsSave = new BoolWrapper(true);
				// A special panel saves only when all devices share one class. When it does, the
				// devices' quantities are not reassigned below.
				if (!multipleDevcTypes) {
					d_additionalPropsPanels.values().stream()
							.filter(panel -> panel.isMatchingType(first))
							.forEach(panel -> {
								panel.save((Collection<GasPointMeasurer>)msr);
								needsSave.b = false;
							});
				}

				// Plain path: every device gets the selected quantity.
				if (needsSave.isTrue()) {
					Optional<IQuantity> newMsr = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);
					if (newMsr.isPresent()) {
						for (GasPointMeasurer g : msr) {
							g.setQuantity(newMsr.get());
						}
					}
				}
			}
		}

		/**
		 * True only when the loaded devices share both class and quantity; relies on load having
		 * set d_isSingleSharedQuant.
		 */
		public boolean enableAlarmPanel() {
			return isValidSharedQuantity();
		}

		/**
		 * Alarm is currently only shared amongst devcs with the same type of <i>measurement</i>
		 */
		private boolean isValidSharedQuantity() {
			return d_isSingleSharedQuant.get();
		}
	}
}
