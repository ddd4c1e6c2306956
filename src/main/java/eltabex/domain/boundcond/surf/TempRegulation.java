/*
 * Describes how a surface's temperature is set, as an immutable value: each kind (fixed
 * temperature, net heat flux, fixed gross flux, calculated temperature, adiabatic) is built by its
 * own static factory, which chooses which ThermalBCs fields are filled. The query methods then
 * infer the kind from which of those fields are non-null, and from the calculated-temperature
 * flag. Lazily created default instances are kept, one per kind, for reuse. equals and hashCode
 * cover the same four fields. readObject converts the legacy heat-transfer-coefficient field in
 * older streams.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class TempRegulation
	implements Serializable
{ //}}}
/** A class describing how the surface temperature is regulated.
*/
/*****PUBLIC*****/
//{{{ Variables
	
	static final long serialVersionUID = 1L;
	
	/**
	 * The profile offers three choices: the default, a constant value starting at zero, and a
	 * custom ramp driven by time. getDefaultHTCoef takes its value from the profile's default.
	 */
	public static final VariantProfile HTCOEF_PROFILE =
		new VariantProfile(
			// default
			new DefaultProfile( Intl.intl("Default" ) ),
			// constant
			new ConstProfile( Intl.intl("Constant"),
				81, SIUS.newud(0.0, 81) ),
			// other
			new DefRampProfile( Intl.intl("Custom"),
				81,
				new DefRampProfile.Input[] { DefRampProfile.Input.TIME }
			)
		);
	
	/**
	 * This field is kept so that older streams can still fill it during defaultReadObject.
	 * readObject converts it into d_heatTransferCoef, and every factory leaves it null.
	 */
	@Deprecated
	public final UnitDouble d_htCoef = null;
	
	public final Variant d_heatTransferCoef;
	
	/**
	 * Which fields of this object are non-null, together with d_calculatedTemp, decides which
	 * query method reports true.
	 */
	public final ThermalBCs d_thermalBCs;
	
	public final boolean d_logarithmic;
	
	/** True if this temperature is calculated. */
	public final boolean d_calculatedTemp;

//}}}
//{{{ Constructor

	private TempRegulation(
		ThermalBCs boundaryConds, Variant htCoef, boolean log, boolean calculatedTemp )
	{
		// The constructor is private, so instances come only from the factories below.
		d_thermalBCs = boundaryConds;
		d_heatTransferCoef = htCoef;
		d_logarithmic = log;
		d_calculatedTemp = calculatedTemp;
	}//}}}
	//{{{ newNetHeatFluxTR, defaultNetHeatFlux

	public static TempRegulation newNetHeatFluxTR(
		UnitDouble netHeatFlux,
		TimeFunction netFluxRamp,
		double emissivity,
		Variant htCoef,
		boolean log
		)
	{
		// A net heat flux value makes isNetHeatFluxTR true. The temperature is marked as not
		// calculated.
		return new TempRegulation(
			ThermalBCs.newNetHeatFluxBCs( netHeatFlux, netFluxRamp, emissivity ),
			htCoef, log, getDefaultCalculatedTemp() );
	}
	
	/**
	 * Each default* accessor builds its instance on the first call and returns that same object
	 * afterwards.
	 */
	private static TempRegulation s_defaultNetHeatFluxTR = null;
	/** Singleton */
	public static TempRegulation defaultNetHeatFluxTR() {
		if (s_defaultNetHeatFluxTR == null) {
			// The default net flux kind uses zero flux, the default ramp, emissivity 0.9, the
			// default Variant and the log flag false.
			s_defaultNetHeatFluxTR = newNetHeatFluxTR(
				new UnitDouble( 0.0, SIUS.getInstance().getUnit( 33 ) ),
				TimeFunction.newDefault(),
				getDefaultEmissivity(),
				Variant.def(),
				getDefaultLog() );
		}
		return s_defaultNetHeatFluxTR;
	} //}}}
	//{{{ newFixedHeatFluxTR, defaultFixedHeatFluxTR

	public static TempRegulation newFixedHeatFluxTR(
		UnitDouble temperature,
		TimeFunction tempRamp,
		UnitDouble heatFlux,
		TimeFunction heatFluxRamp,
		double emissivity,
		Variant htCoef,
		boolean log
		)
	{
		// The "total" flux is stored in the convective fields, which is what makes isGrossFluxTR
		// true for this kind.
		return new TempRegulation(
			ThermalBCs.newTotalHeatFluxBCs(
				temperature, tempRamp, heatFlux, heatFluxRamp, emissivity),
			htCoef, log, getDefaultCalculatedTemp() );
	}
	
	private static TempRegulation s_defaultFixedHeatFluxTR = null;
	/** Singleton */
	public static TempRegulation defaultFixedHeatFluxTR() {
		if (s_defaultFixedHeatFluxTR == null) {
			s_defaultFixedHeatFluxTR = newFixedHeatFluxTR(
				new UnitDouble( 0.0, SIUS.getInstance().getUnit( 1 ) ),
				TimeFunction.newDefault(),
				new UnitDouble( 0.0, SIUS.getInstance().getUnit( 33 ) ),
				TimeFunction.newDefault(),
				getDefaultEmissivity(),
				Variant.def(),
				getDefaultLog() );
		}
		return s_defaultFixedHeatFluxTR;
	} //}}}
	//{{{ newFixedTempTR, defaultFixedTempTR

	public static TempRegulation newFixedTempTR(
		UnitDouble temperature,
		TimeFunction tempRamp,
		double emissivity,
		Variant htCoef,
		boolean log
		)
	{
		return new TempRegulation(
			ThermalBCs.newFixedTempBCs( temperature, tempRamp, emissivity ),
			htCoef, log, getDefaultCalculatedTemp() );
	}
	
	private static TempRegulation s_defaultFixedTempTR = null;
	/** Singleton */
	public static TempRegulation defaultFixedTempTR() {
		if (s_defaultFixedTempTR == null) {
			s_defaultFixedTempTR = newFixedTempTR(
				new UnitDouble( 20.0, SIUS.getInstance().getUnit( 1 ) ),
				TimeFunction.newDefault(),
				getDefaultEmissivity(),
				Variant.def(),
				getDefaultLog() );
		}
		return s_defaultFixedTempTR;
	} //}}}
	//{{{ newCalcTempTR, defaultCalcTempTR

	public static TempRegulation newCalcTempTR(
		double emissivity,
		Variant htCoef,
		boolean log
		)
	{
		// This is the only factory that passes true for the calculated flag. Its boundary
		// conditions have no values at all, so the flag alone tells it apart from fixed
		// temperature.
		return new TempRegulation(
			ThermalBCs.newCalcTempBCs( emissivity ), htCoef, log, true );
	}
	
	private static TempRegulation s_defaultCalcTempTR = null;
	/** Singleton */
	public static TempRegulation defaultCalcTempTR() {
		if (s_defaultCalcTempTR == null) {
			s_defaultCalcTempTR = newCalcTempTR(
				getDefaultEmissivity(),
				Variant.def(),
				getDefaultLog() );
		}
		return s_defaultCalcTempTR;
	} //}}}
	//{{{ newDefault, newAdiabaticTR, defaultAdiabaticTR

	public static TempRegulation newDefault()
	{
		// This method builds a new object on every call, unlike the cached defaults. Its ramps are
		// present but all of its values are null, so the queries classify it as fixed temperature.
		return new TempRegulation(
			ThermalBCs.newDefaultBCs(),
			getDefaultHTCoef(),
			getDefaultLog(),
			getDefaultCalculatedTemp()
		);
	}
	
	public static TempRegulation newAdiabaticTR(
		Variant htCoef,
		boolean log
		)
	{
		// The adiabatic boundary conditions always carry emissivity 1.0, whatever emissivity the
		// caller might expect.
		return new TempRegulation(
			ThermalBCs.newAdiabaticBCs(),
			htCoef,
			log,
			getDefaultCalculatedTemp()
			);
	}
	
	private static TempRegulation s_defaultAdiabaticTR = null;
	/** Singleton */
	public static TempRegulation defaultAdiabaticTR() {
		if (s_defaultAdiabaticTR == null) {
			s_defaultAdiabaticTR = newAdiabaticTR(
				Variant.def(),
				getDefaultLog() );
		}
		return s_defaultAdiabaticTR;
	} //}}}
	//{{{ getDefault**

	public static double getDefaultEmissivity()
	{ return 0.9; }

	// legacy method
	@Deprecated
	public static UnitDouble getDefaultHtCoef_legacy()
	{ return null; }
	
	/**
	 * The value comes from the profile's default entry, so it matches what HTCOEF_PROFILE shows as
	 * "Default".
	 */
	public static Variant getDefaultHTCoef()
	{ return HTCOEF_PROFILE.getDefault(); }

	public static boolean getDefaultLog()
	{ return false; }

	public static boolean getDefaultAdiabatic()
	{ return false; }

	public static boolean getDefaultCalculatedTemp()
	{ return false; } //}}}
	//{{{ TempRegulation queries

	public boolean isNetHeatFluxTR()
	{ return d_thermalBCs.d_netHeatFlux != null; }

	/**
	 * This reads the stored flag directly, rather than inferring it from null fields.
	 */
	public boolean isAdiabaticTR()
	{ return d_thermalBCs.d_isAdiabatic; }

	/**
	 * Fixed temperature is whatever remains when no other kind applies. For example, newDefault
	 * has no net flux, no convective flux, is not adiabatic and is not calculated, so this returns
	 * true.
	 */
	public boolean isFixedTempTR() {
		return !isNetHeatFluxTR()
			&& !isAdiabaticTR()
			&& !isGrossFluxTR()
			&& !isCalcTempTR();
	}

	/**
	 * Only this flag distinguishes calculated temperature from the otherwise identical
	 * fixed-temperature case that has no values.
	 */
	public boolean isCalcTempTR() {
		return d_calculatedTemp;
	}

	public boolean isGrossFluxTR()
	{ return d_thermalBCs.d_convHeatFlux != null; } //}}}
	//{{{ equals

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof TempRegulation))
			return false;
	
		TempRegulation reg = (TempRegulation)obj;
	
		// The heat transfer coefficient, the log flag, the calculated-temperature flag and the
		// boundary conditions are compared; hashCode below uses the same fields.
		return theUtil.equal(d_heatTransferCoef, reg.d_heatTransferCoef)
			   && d_logarithmic == reg.d_logarithmic
			   && d_calculatedTemp == reg.d_calculatedTemp
			   && d_thermalBCs.equals( reg.d_thermalBCs );
	}

	/**
	 * The same fields as equals are folded in with the usual 31 multiplier, so equal objects hash
	 * alike.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode( d_heatTransferCoef );
		hash = 31 * hash + theUtil.hashCode( d_logarithmic );
		hash = 31 * hash + theUtil.hashCode( d_calculatedTemp );
		hash = 31 * hash + theUtil.hashCode( d_thermalBCs );
		return hash;
	} //}}}
	//{{{ class ThermalBCs

	public static class ThermalBCs
		implements Serializable
	{
		/**
		 * The eight values are all final, so each boundary-condition set is fixed once created.
		 * Only its factory methods choose which of them are null.
		 */
		static final long serialVersionUID = 1L;
		
		public final UnitDouble d_temp;
		public final UnitDouble d_convHeatFlux;
		public final UnitDouble d_netHeatFlux;
		public final TimeFunction d_tempRamp;
		public final TimeFunction d_convFluxRamp;
		public final TimeFunction d_netFluxRamp;
		public final double d_emissivity;
		public final boolean d_isAdiabatic;
	
		/**
		 * The arguments come in pairs (temperature, convective flux, net flux), each with its
		 * ramp, followed by the emissivity and the adiabatic flag.
		 */
		private ThermalBCs( UnitDouble temp, TimeFunction tempRamp,
			UnitDouble convFlux, TimeFunction convRamp,
			UnitDouble netFlux, TimeFunction netRamp,
			double emissivity, boolean isAdiabatic )
		{
			d_temp = temp;
			d_tempRamp = tempRamp;
			d_convHeatFlux = convFlux;
			d_convFluxRamp = convRamp;
			d_netHeatFlux = netFlux;
			d_netFluxRamp = netRamp;
			d_emissivity = emissivity;
			d_isAdiabatic = isAdiabatic;
		}
	
		/**
		 * The order here differs from the constructor's, but it covers the same eight fields as
		 * equals.
		 */
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 31 * hash + theUtil.hashCode( d_temp );
			hash = 31 * hash + theUtil.hashCode( d_tempRamp );
			hash = 31 * hash + theUtil.hashCode( d_netHeatFlux );
			hash = 31 * hash + theUtil.hashCode( d_netFluxRamp );
			hash = 31 * hash + theUtil.hashCode( d_convHeatFlux );
			hash = 31 * hash + theUtil.hashCode( d_convFluxRamp );
			hash = 31 * hash + theUtil.hashCode( d_emissivity );
			hash = 31 * hash + theUtil.hashCode( d_isAdiabatic );
			return hash;
		}
	
		/**
		 * The emissivity and the flag are boxed for theUtil.equal, so the double emissivity must
		 * match exactly.
		 */
		@Override
		public boolean equals(Object obj) {
			if (! (obj instanceof ThermalBCs))
				return false;
	
			ThermalBCs bcs = (ThermalBCs)obj;
	
			return theUtil.equal(d_temp, bcs.d_temp)
				&& theUtil.equal(d_tempRamp, bcs.d_tempRamp)
				&& theUtil.equal(d_netHeatFlux, bcs.d_netHeatFlux)
				&& theUtil.equal(d_netFluxRamp, bcs.d_netFluxRamp)
				&& theUtil.equal(d_convHeatFlux, bcs.d_convHeatFlux)
				&& theUtil.equal(d_convFluxRamp, bcs.d_convFluxRamp)
				&& theUtil.equal(d_emissivity, bcs.d_emissivity)
				&& theUtil.equal(d_isAdiabatic, bcs.d_isAdiabatic);
		}
		
		public static ThermalBCs newFixedTempBCs( UnitDouble temp,
			TimeFunction tempRamp, double emissivity )
		{ return new ThermalBCs( temp, tempRamp, null, null, null, null, emissivity, false ); }
		
		/**
		 * The adiabatic set has every value and ramp null. Only its flag marks it, and its
		 * emissivity is fixed at 1.0.
		 */
		public static ThermalBCs newAdiabaticBCs()
		{ return new ThermalBCs( null, null, null, null, null, null, 1.0, true ); }
		
		public static ThermalBCs newNetHeatFluxBCs( UnitDouble netFlux,
			TimeFunction netFluxRamp, double emissivity )
		{ return new ThermalBCs( null, null, null, null, netFlux, netFluxRamp, emissivity, false ); }
		
		/**
		 * The heat flux given here goes into the convective slot, and the net flux slot stays
		 * null.
		 */
		public static ThermalBCs newTotalHeatFluxBCs(
			UnitDouble temp, TimeFunction tempRamp,
			UnitDouble convFlux, TimeFunction convFluxRamp,
			double emissivity)
		{ return new ThermalBCs( temp, tempRamp, convFlux,
			convFluxRamp, null, null, emissivity, false ); }
		
		/**
		 * With every value null and the flag false, this set by itself looks like fixed
		 * temperature; the TempRegulation flag set by newCalcTempTR is what tells the two apart.
		 */
		public static ThermalBCs newCalcTempBCs( double emissivity )
		{ return new ThermalBCs(
			null, null, null, null, null, null, emissivity, false); }
		
		/**
		 * Each ramp gets its own default TimeFunction while every value stays null, and the
		 * emissivity is the class default of 0.9.
		 */
		public static ThermalBCs newDefaultBCs() {
			return new ThermalBCs(
				null, TimeFunction.newDefault(),
				null, TimeFunction.newDefault(),
				null, TimeFunction.newDefault(),
				TempRegulation.getDefaultEmissivity(), false
			);
		}
		
	} //}}}
	//{{{ readObject

	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		// Streams written before d_heatTransferCoef existed leave it null. It is then derived from
		// the legacy d_htCoef through Variant.constOrDefault, and written through
		// theUtil.assignFinalField because the field is final. If that assignment fails, the stack
		// trace is printed and the field stays null.
		ois.defaultReadObject();

		if (d_heatTransferCoef == null) {
			try {
				theUtil.assignFinalField(
					this,
					"d_heatTransferCoef",
					Variant.constOrDefault( d_htCoef )
				);
			} catch (Exception e) { e.printStackTrace(); }
		}
	} //}}}
	
} // end class
