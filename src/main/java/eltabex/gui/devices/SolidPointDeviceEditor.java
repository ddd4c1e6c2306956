/*
 * Edits solid-phase point devices through a quantity combo box plus one extra property panel for
 * each specially handled quantity. The outer editor hands create, load and save to a nested data
 * panel, and the alarm panel and validation read that panel's combo box. Each constant of
 * SpecialQuantityTypes builds one extra panel, which is shown only while its quantity is selected.
 * When loaded or saved devices share one measurer class, the matching extra panel handles them;
 * otherwise the combo's quantity is written to every device. Call load before enableAlarmPanel,
 * because load sets the shared-quantity check that enableAlarmPanel reads.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

/**
 * Binds the generic device editor to SolidPointMeasurer; all editable state lives in the nested
 * data panel.
 */
public class SolidPointDeviceEditor extends ADevcEditor<SolidPointMeasurer> {
	private final SolidPointDeviceDataPanel d_dataPanel;
	
	public SolidPointDeviceEditor(Mode mode) {
		d_dataPanel = new SolidPointDeviceDataPanel(mode);
	}

	@Override
	public String getDesc() {
		return Intl.intl("Solid-phase Device");
	}
	
	@Override
	public String getDefName() {
		return Intl.intl("SOLID");
	}
	
	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new AttachedPointGeomEditor();
	}

	@Override
	public AlarmInfoPanel createAlarmPanel() {
		// With no quantity selected, the alarm panel is built from the numeric-argument
		// constructor instead of a quantity.
		Optional<IQuantity> q = DeviceEditorUtil.getSelectedItemOrEmpty(d_dataPanel.d_measCombo);
		final AlarmInfoPanel alarmPanel;
		if (q.isPresent()) {
			alarmPanel = new AlarmInfoPanel(q.get());
		} else {
			alarmPanel = new AlarmInfoPanel(28, 0);
		}
			
		// update alarm panel when quantity changes
		d_dataPanel.d_measCombo.addItemListener(e -> {
			Optional<IQuantity> msr = DeviceEditorUtil.getSelectedItemOrEmpty(d_dataPanel.d_measCombo);
			if (msr.isPresent())
				alarmPanel.setCurrentMsr(msr.get());
		});
		return alarmPanel;
	}

	@Override
	public Set<String> getFDSPreviewTypes() {
		return Sets.fromArrayHS("PROP", "DEVC");
	}
	
	@Override
	public Collection<SolidPointMeasurer> create() {
		// Returns a one-element list; the data panel picks the measurer subclass from the selected
		// quantity.
		return Arrays.asList(d_dataPanel.create());
	}

	@Override
	public void load(Collection<SolidPointMeasurer> spm) {
		d_dataPanel.load(spm);
	}

	@Override
	public void save(Collection<SolidPointMeasurer> msr) {
		d_dataPanel.save(msr);
	}

	@Override
	public boolean enableAlarmPanel() {
		return d_dataPanel.enableAlarmPanel();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public boolean validateData(Component parent, Collection<SolidPointMeasurer> loadedObjs, boolean showWarn, boolean allowModify) {
		// A null collection means nothing was loaded and passes; an empty one also passes, since
		// allMatch over no elements is true.
		if (loadedObjs == null) return true;
		return loadedObjs.stream().allMatch(loadedObj -> 
			MsrDeviceEditorUtil.validateData(parent, loadedObjs, d_dataPanel.d_measCombo.getSelectedItem(), showWarn, allowModify));
	}
	
	public static class SolidPointDeviceDataPanel extends guiPanel {
		private static final long serialVersionUID = 1726105864786556448L;
		
		private final Mode d_mode;
		private final QuantityComboBox d_measCombo;
		/**
		 * LinkedHashMap keeps enum declaration order, so the extra panels' rows appear in the
		 * order of SpecialQuantityTypes.
		 */
		private final Map<Quantity, AAdditionalPropsPanel<?>> d_additionalPropsPanels;
		/**
		 * Stays null until load assigns it, so enableAlarmPanel must not run before load.
		 */
		private Supplier<Boolean> d_isSingleSharedQuant;
		
		public SolidPointDeviceDataPanel(Mode mode) {
			d_mode = mode;
			setLayout(new GridBagLayout());
					
			// CREATE mode hands the combo a null name for its empty entry; other modes hand it an
			// empty string.
			String nullName = "";
			if (mode == Mode.CREATE) {
				nullName = null;
			}
			
			d_measCombo = new QuantityComboBox(nullName, SolidPointMeasurer.getOutputType(), SolidPointMeasurer.getQuantityType());
			d_additionalPropsPanels = new LinkedHashMap<>();
			
			// All extra panels must be registered before the rows are laid out below, or they
			// would get no row.
			Arrays.stream(SpecialQuantityTypes.values()).forEach(this::registerSpecialQuantity);
			
			d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
			// Any selection change re-runs the visibility pass over the extra panels.
			d_measCombo.addItemListener(arg0 -> updateCardSelect());
			
			// disable the quantity to disallow editing the quant
			if (mode == Mode.EDIT) {
				// EDIT mode starts with the combo locked; load may re-enable it.
				d_measCombo.setEnabled(false);
			}
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Quantity:"),d_measCombo,0);
			d_additionalPropsPanels.values().forEach(specialPanel -> gb.addRow(specialPanel, 0, 1));
			gb.finalizeRows();
			
			// Sets the initial visibility so that no extra panel shows until its quantity is
			// selected.
			updateCardSelect();
		}
		
		private void registerSpecialQuantity(SpecialQuantityTypes specialType) {
			d_additionalPropsPanels.put(specialType.q, specialType.buildPanelFunc.get());
		}

		private void updateCardSelect() {
			IQuantity sel = d_measCombo.getSelectedItem();
			if (sel == null) {
				d_additionalPropsPanels.values().forEach(panel -> panel.setVisible(false));
			} else {
				// sel.get() yields the Quantity, and only the panel whose isMatchingType accepts
				// it stays visible.
				d_additionalPropsPanels.values().forEach(panel -> panel.setVisible(panel.isMatchingType(sel.get())));
			}
			// Repacks so the panel resizes after panels are hidden or shown.
			PyroGuiUtil.pack(this);
		}
		
		private boolean enableAlarmPanel() {
			return isValidSharedQuant();
		}
		
		private boolean isValidSharedQuant() {
			return d_isSingleSharedQuant.get();
		}
		
		public void load(Collection<SolidPointMeasurer> spm) {
			Predicate<Quantity> msrFilter = d_measCombo.getFilter();
			// The collection must be non-empty; iterator().next() throws NoSuchElementException
			// otherwise.
			SolidPointMeasurer firstDevc = spm.iterator().next();
			// A mutable holder is used because the lambda below cannot assign a local variable.
			BoolWrapper special = new BoolWrapper(false);
			
			// Example: two GaugeHeatFluxMeasurer objects give one distinct class, so true; a
			// GaugeHeatFluxMeasurer with a plain SolidPointMeasurer gives two, so false.
			boolean isSingleDevcType = spm.stream().map(SolidPointMeasurer::getClass).distinct().count() <= 1;
			// for multi selection disallow heat flux measurement type (separate props for each)
			d_isSingleSharedQuant = () -> isSingleDevcType && DeviceEditorUtil.testIfAllElementsAreEqual(spm.stream().map(SolidPointMeasurer::getQuantity), firstDevc.getQuantity());
			
			if (isSingleDevcType) {
				// Panels match by measurer class through isAssignableFrom; a matching panel loads
				// the values, and the combo stays enabled only in CREATE mode, so an edited
				// special device keeps its quantity.
				d_additionalPropsPanels.values().stream().filter(panel -> panel.isMatchingType(firstDevc)).forEach(panel -> {
						panel.load(spm);
						d_measCombo.setEnabled(d_mode == Mode.CREATE);
						special.b = true;
				});
			}
			
			// Edited plain devices may not switch to three special quantities, because those need
			// subclass-specific properties; the combo is enabled only when all devices share a
			// class and a quantity.
			if (!special.isTrue() && d_mode == Mode.EDIT) {
				Predicate<Quantity> reject =  Filters.reject(Quantity.GAUGE_HEAT_FLUX, Quantity.PRESSURE_COEFFICIENT, Quantity.INSIDE_WALL_TEMPERATURE);
				msrFilter = msrFilter.and(reject);
				d_measCombo.setEnabled(d_isSingleSharedQuant.get());
			}
			
			// The selection is set from every device's quantity before the narrowed filter is
			// applied.
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_measCombo, spm.stream().map(SolidPointMeasurer::getQuantity).toList());
			d_measCombo.setFilter(msrFilter);
			
			// The combo's own listener already handled plain devices; after a special load,
			// visibility is refreshed explicitly.
			if (special.isTrue()) {
				updateCardSelect();
			}
		}
		
		public SolidPointMeasurer create() {
			Optional<IQuantity> optItem = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);
			// An empty selection falls back to a plain measurer built from the combo's raw
			// selected item.
			return optItem
					.map(this::createSpecialMeasurer)
					.orElseGet(() -> new SolidPointMeasurer("", d_measCombo.getSelectedItem(), new AttachedPointLoc()));
		}
		
		private SolidPointMeasurer createSpecialMeasurer(IQuantity q) {
			// Looks up by the underlying Quantity; a quantity without an extra panel yields a
			// plain SolidPointMeasurer.
			AAdditionalPropsPanel<?> specialPanel = d_additionalPropsPanels.get(q.get());
			if (specialPanel == null) {
				return new SolidPointMeasurer("", d_measCombo.getSelectedItem(), new AttachedPointLoc());
			} else {
				return specialPanel.create(q);
			}
		}

		public void save(Collection<SolidPointMeasurer> msr) {
			// Example: one GaugeHeatFluxMeasurer and one PressureCoeffMeasurer give two classes,
			// so no extra panel saves and only the quantity is updated.
			boolean multipleDevcTypes = msr.stream().map(SolidPointMeasurer::getClass).distinct().count() > 1;
			// Needs a non-empty collection, like load.
			SolidPointMeasurer first = msr.iterator().next();
			BoolWrapper needsSave = new BoolWrapper(true);
			
			if (!multipleDevcTypes) {
				// A matching panel saves its own fields and clears needsSave, so the quantities of
				// special devices are left unchanged.
				d_additionalPropsPanels.values().stream().filter(panel -> panel.isMatchingType(first)).forEach(panel -> {
						panel.save(msr);
						needsSave.b = false;
				});
			}
			
			if (needsSave.isTrue()) {
				// An empty selection leaves every device's quantity as it was.
				Optional<IQuantity> newMsr = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);
				newMsr.ifPresent(quant -> {
				for (SolidPointMeasurer spm : msr) {
					spm.setQuantity(quant);
				}
				});
			}
		}
	}
	
	/**
	 * Contract for an extra panel: match by quantity for visibility and by measurer class for load
	 * and save, and build a new measurer.
	 */
	private interface IAdditionalPropsPanel<T> {
		public void load(Collection<SolidPointMeasurer> measurers);
		public void save(Collection<SolidPointMeasurer> measurers);
		public boolean isMatchingType(Quantity q);
		public boolean isMatchingType(SolidPointMeasurer measurer);
		/**
		 * 
		 * @param quant - passed primarily for quant name when nullName is set to null
		 */
		public T create(IQuantity quant);
	}
	
	/**
	 * Matches measurers by the class given at construction.
	 */
	private static abstract class AAdditionalPropsPanel<T extends SolidPointMeasurer> extends guiPanel implements IAdditionalPropsPanel<T> {
		private static final long serialVersionUID = 1L;
		private final Class<T> clazz;
		protected AAdditionalPropsPanel(Class<T> type) {
			this.clazz = type;
		}
		
		@Override
		public boolean isMatchingType(SolidPointMeasurer measurer) {
			// isAssignableFrom means subclasses of T also match this panel.
			return clazz.isAssignableFrom(measurer.getClass());
		}
	}
	
	/**
	 * Mutable flag that lambdas in load and save can set.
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
	
	/** 
	 * the types in this enum are the ones which require special treatment and handling 
	 */
	private static enum SpecialQuantityTypes {
		/**
		 * Each constant pairs a quantity with a supplier, so every data panel gets its own new
		 * panel instances.
		 */
		GAUGE_HEAT_FLUX(Quantity.GAUGE_HEAT_FLUX, GaugeHeatFluxProps::new),
		PRESSURE_COEF(Quantity.PRESSURE_COEFFICIENT, PressureCoeffProps::new),
		/**
		 * Both depth panels start with a default depth of 0 metres.
		 */
		INNER_WALL_TEMP(Quantity.INSIDE_WALL_TEMPERATURE, () -> new InnerWallProps(new UnitDouble(0, SI.METER))),
		SOLID_DENSITY(Quantity.MATL_SOLID_DENSITY, () -> new SolidDensityProps(new UnitDouble(0, SI.METER)));
		
		public final Quantity q;
		public final Supplier<AAdditionalPropsPanel<?>> buildPanelFunc;
		
		private SpecialQuantityTypes(Quantity q, Supplier<AAdditionalPropsPanel<?>> buildPanelFunc) {
			this.q = q;
			this.buildPanelFunc = buildPanelFunc;
		}
	}
	
	/**
	 * Extra fields for gauge heat flux devices: temperature, emissivity, and an optional heat
	 * transfer coefficient.
	 */
	public static class GaugeHeatFluxProps extends AAdditionalPropsPanel<GaugeHeatFluxMeasurer> {
		private static final long serialVersionUID = -6098232058307237925L;
		
		private final ValueField<UnitDouble> d_temp;
		private final ValueField<Double> d_emiss;
		private final ValueField<UnitDouble> d_coeff;
		private final guiCheckBox d_enableCoeff;
		
		public GaugeHeatFluxProps() {
			super(GaugeHeatFluxMeasurer.class);
			guiLabel tempLab = new guiLabel(Intl.intl("Gauge Temperature:"));
			// The temperature field accepts null, shows null as the alias TMPA, and starts empty.
			d_temp = ValueFields.udFld(UnitSystem.getSource(1));
			d_temp.setNullAllowed(true);
			ValueFields.getFormat(d_temp).alias(null,"TMPA");
			d_temp.setValue(null);
			
			guiLabel emissLab = new guiLabel(Intl.intl("Gauge Emissivity:"));
			// Emissivity defaults to 1.0 and is range-checked by DoubleVR.between over 0 to 1.
			d_emiss = ValueFields.doubleFld(1.0, DoubleVR.between(0, 1, false, true));
			d_emiss.setNullAllowed(true);
			
			d_enableCoeff = new guiCheckBox(Intl.intl("Enable Heat Transfer Coefficient:"));
			d_coeff = ValueFields.udFld(UnitSystem.getSource(81));
			d_coeff.setNullAllowed(true);
			// The coefficient field starts disabled; the checkbox listener below enables it only
			// while the box is ticked.
			d_coeff.setEnabled(false);
			
			d_enableCoeff.addChangeListener(evt -> d_coeff.setEnabled(d_enableCoeff.isSelected()));
			
			setLayout(new GridBagLayout());
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(tempLab, d_temp, 0);
			gbh.addRow(emissLab, d_emiss, 0);
			gbh.addRow(d_enableCoeff, d_coeff, 0);
			gbh.finalizeRows();
		}
		
		public Optional<UnitDouble> getTemp() {
			return Optional.ofNullable(d_temp.getValue());
		}
		public void setTemp(UnitDouble temp) {
			d_temp.setValue(temp);
		}
		public Optional<Double> getEmiss() {
			return Optional.ofNullable(d_emiss.getValue());
		}
		public void setEmiss(Double emiss) {
			d_emiss.setValue(emiss);
		}
		/**
		 * An unticked box yields empty, so save keeps each device's existing coefficient and
		 * create passes null.
		 */
		public Optional<UnitDouble> getCoeff() {
			if (d_enableCoeff.isSelected())
				return Optional.ofNullable(d_coeff.getValue());
			else
				return Optional.empty();
		}
		/**
		 * Null unticks the box and shows 0.0 in SIUS.unit(81); a non-null value ticks it and shows
		 * that value.
		 */
		public void setCoeff(UnitDouble coeff) {
			d_enableCoeff.setSelected(coeff != null);
			d_coeff.setValue(d_enableCoeff.isSelected() ? coeff : new UnitDouble(0.0, SIUS.unit(81)));
		}
		
		@Override
		public void load(Collection<SolidPointMeasurer> measurers) {
			// The casts rely on load calling this panel only when every device has a single
			// matching class.
			if (measurers.iterator().next() != null) {
				setTemp(DeviceEditorUtil.getMatchingValueOrNull(measurers, e -> ((GaugeHeatFluxMeasurer)e).getGaugeTemperature()));
				setCoeff(DeviceEditorUtil.getMatchingValueOrNull(measurers, e -> ((GaugeHeatFluxMeasurer)e).getHeatTransferCoefficient()));
				setEmiss(DeviceEditorUtil.getMatchingValueOrNull(measurers, e -> ((GaugeHeatFluxMeasurer)e).getGaugeEmissivity()));
			}
		}
		
		@Override
		public void save(Collection<SolidPointMeasurer> measurers) {
			// Only GaugeHeatFluxMeasurer instances are written, and empty fields leave the
			// matching device values as they were.
			measurers.stream()
				.filter(m -> m instanceof GaugeHeatFluxMeasurer)
				.map(m -> (GaugeHeatFluxMeasurer) m)
				.forEach(m -> {
					getTemp().ifPresent(m::setGaugeTemperature);
					getCoeff().ifPresent(m::setHeatTransferCoefficient);
					getEmiss().ifPresent(m::setGaugeEmissivity);
				});
		}
		
		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.GAUGE_HEAT_FLUX.equals(q);
		}
		
		@Override
		public GaugeHeatFluxMeasurer create(IQuantity quant) {
			// With empty fields, temperature and coefficient become null and emissivity becomes
			// 1.0.
			return new GaugeHeatFluxMeasurer("", getTemp().orElse(null), getEmiss().orElse(1.0), getCoeff().orElse(null), new AttachedPointLoc());
		}
	}
	
	public static class PressureCoeffProps extends AAdditionalPropsPanel<PressureCoeffMeasurer> {
		private static final long serialVersionUID = 9038362831755486092L;
		
		private ValueField<UnitDouble> d_vel;
		
		public PressureCoeffProps() {
			super(PressureCoeffMeasurer.class);
			
			guiLabel velLab = new guiLabel(Intl.intl("Characteristic Velocity:"));
			// The default velocity comes from a new PressureCoeffMeasurer's characteristic
			// velocity.
			d_vel = ValueFields.udFld(new PressureCoeffMeasurer("", null).getCharacteristicVel(), UnitSystem.getSource(8));
			d_vel.setNullAllowed(true);
			
			setLayout(new GridBagLayout());
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(velLab, d_vel, 0);
			gbh.finalizeRows();
		}
		
		public Optional<UnitDouble> getVel() {
			return Optional.ofNullable(d_vel.getValue());
		}
		public void setVel(UnitDouble vel) {
			d_vel.setValue(vel);
		}
		
		@Override
		public void load(Collection<SolidPointMeasurer> measurers) {
			if (measurers.iterator().next() != null) {
				// Fills the velocity from DeviceEditorUtil.getMatchingValueOrNull over all
				// devices.
				setVel(DeviceEditorUtil.getMatchingValueOrNull(measurers, e -> ((PressureCoeffMeasurer)e).getCharacteristicVel()));
			}
		}
		
		@Override
		public void save(Collection<SolidPointMeasurer> measurers) {
			// An empty velocity field leaves each device's velocity unchanged.
			measurers.stream()
				.filter(m -> m instanceof PressureCoeffMeasurer)
				.map(m -> (PressureCoeffMeasurer) m)
				.forEach(m -> getVel().ifPresent(m::setCharacteristicVel));
		}
		
		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.PRESSURE_COEFFICIENT.equals(q);
		}
		
		@Override
		public PressureCoeffMeasurer create(IQuantity quant) {
			// An empty field falls back to SIUS.newud(1.0, 8).
			return new PressureCoeffMeasurer("", getVel().orElse(SIUS.newud(1.0, 8)), new AttachedPointLoc());
		}
	}
	
	/**
	 * Shared base for the depth-based panels; subclasses add the measurer-specific load, save,
	 * match and create.
	 */
	public static abstract class ADepthPropsPanel<T extends SolidPointMeasurer> extends AAdditionalPropsPanel<T> {
		private static final long serialVersionUID = -2411132089444480219L;
		
		private ValueField<UnitDouble> d_depth;
	
		public ADepthPropsPanel(Class<T> clazz, UnitDouble defValue) {
			super(clazz);
			setLayout(new GridBagLayout());
			
			guiLabel depthLab = new guiLabel(Intl.intl("Surface Depth")+":");
			// The default depth comes from the caller; SpecialQuantityTypes passes 0 metres.
			d_depth = ValueFields.udFld(defValue, UnitSystem.getSource(0));
			d_depth.setNullAllowed(true);
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(depthLab, d_depth, 0);
			gbh.finalizeRows();
		}
		
		public Optional<UnitDouble> getDepth() {
			return Optional.ofNullable(d_depth.getValue());
		}
		public void setDepth(UnitDouble depth) {
			d_depth.setValue(depth);
		}
	}
	
	public static class InnerWallProps extends ADepthPropsPanel<InnerTempMeasurer> {
		
		public InnerWallProps(UnitDouble def) {
			super(InnerTempMeasurer.class, def);
		}
		
		@Override
		public void load(Collection<SolidPointMeasurer> measurers) {
			if (measurers.iterator().next() != null) {
				// The cast assumes every device is an InnerTempMeasurer, which the single-class
				// check in load ensures.
				setDepth(DeviceEditorUtil.getMatchingValueOrNull(measurers, e -> ((InnerTempMeasurer)e).getDepth()));
			}
		}
		
		@Override
		public void save(Collection<SolidPointMeasurer> measurers) {
			// An empty depth field leaves each device's depth unchanged.
			measurers.stream()
				.filter(m -> m instanceof InnerTempMeasurer)
				.map(m -> (InnerTempMeasurer) m)
				.forEach(m -> getDepth().ifPresent(m::setDepth));
		}
		
		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.INSIDE_WALL_TEMPERATURE.equals(q);
		}
		
		@Override
		public InnerTempMeasurer create(IQuantity quant) {
			// An empty depth field becomes 0 metres.
			return new InnerTempMeasurer("", getDepth().orElse(new UnitDouble(0, SI.METER)), new AttachedPointLoc());
		}
	}
	
	public static class SolidDensityProps extends ADepthPropsPanel<SolidDensityMeasurer> {
		public SolidDensityProps(UnitDouble def) {
			super(SolidDensityMeasurer.class, def);
		}
		
		@Override
		public void load(Collection<SolidPointMeasurer> measurers) {
			if (measurers.iterator().next() != null) {
				// The cast assumes every device is a SolidDensityMeasurer, which the single-class
				// check in load ensures.
				setDepth(DeviceEditorUtil.getMatchingValueOrNull(measurers, e -> ((SolidDensityMeasurer)e).getDepth()));
			}
		}
		
		@Override
		public void save(Collection<SolidPointMeasurer> measurers) {
			// Writes only to SolidDensityMeasurer instances; an empty depth field changes nothing.
			measurers.stream()
				.filter(m -> m instanceof SolidDensityMeasurer)
				.map(m -> (SolidDensityMeasurer) m)
				.forEach(m -> getDepth().ifPresent(m::setDepth));
		}
		
		@Override
		public boolean isMatchingType(Quantity q) {
			return Quantity.MATL_SOLID_DENSITY.equals(q);
		}
		
		@Override
		public SolidDensityMeasurer create(IQuantity quant) {
			// Unlike the other panels, this one passes the selected quantity into the measurer, so
			// it must be an ObjectQuantity; an empty depth becomes 0 metres.
			return new SolidDensityMeasurer("", (ObjectQuantity)quant, getDepth().orElse(new UnitDouble(0, SI.METER)), new AttachedPointLoc());
		}
	}

}
