/*
 * Enumerates the kinds of quantity the model can output, each constant carrying a display name,
 * FDS name, unit type id, output-mask bits, measurement location and the object types it needs.
 * Constants that need no object are themselves IQuantity values, returned by create(); those that
 * need objects are wrapped with them by create(IPyroObject...) into an ObjectQuantity, whose get()
 * leads back here. At construction each constant derives its allowed statistics from its mask and
 * QuantityType through statisticsFor and gets one always-true filter per required type. Several
 * constants share an FDS name and display name and differ only in required objects or mask bits.
 */
package eltabex.domain.quantity;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;

import thunderheadeng.util.Predicates;

import static eltabex.domain.quantity.QuantityType.*;
import static eltabex.domain.quantity.QuantityUtil.*;

/**
 * The kinds of quantities FDS can output. Each has a display name, the FDS QUANTITY name (blank
 * for quantities written under another name, e.g. integrated flows), a unit type id, a bit mask
 * of the outputs it may be used in (see the OUT_ constants of {@link QuantityUtil}), where it is
 * measured, and the types of the objects it must be given.
 */
public enum Quantity implements IQuantity
{
    // listed with the gas-phase point quantities: the Time Device is a point device that measures it
    TIME(Intl.intl("Time"), "TIME", 2, OUT_DEVC, GAS),
    /**
     * CONTROL_VALUE needs one ControlBridge, so it is used through create(IPyroObject...) and
     * describes itself with the bridge's name when that object is INamed.
     */
    CONTROL_VALUE(Intl.intl("Control Value"), "CONTROL VALUE", 28, OUT_DEVC, MISC, ControlBridge.class),
    /**
     * Unit type ids are passed through unchanged; constants sharing an id, as this and
     * CONTROL_VALUE do, share whatever unit that id selects.
     */
    CHEMISTRY_ITER(Intl.intl("Chemistry Subiterations"), "CHEMISTRY SUBITS", 28, OUT_GAS, GAS),
    // gas phase
    ABSORPTION_COEFFICIENT(Intl.intl("Absorption Coefficient"), "ABSORPTION COEFFICIENT", 34, OUT_GAS, GAS),
    /**
     * Masks are ORed OUT_ flags, so this constant is allowed both as a device quantity and in
     * slices; a test reads (outputTypes & flag) != 0.
     */
    ADIABATIC_SURFACE_TEMPERATURE_GAS(Intl.intl("Adiabatic Surface Temperature (Gas)"), "ADIABATIC SURFACE TEMPERATURE GAS", 1, OUT_DEVC | OUT_SLCF, GAS),
    ASPIRATION(Intl.intl("Aspiration"), "ASPIRATION", 31, OUT_DEVC, GAS),
    BACKGROUND_PRESSURE(Intl.intl("Background Pressure"), "BACKGROUND PRESSURE", 7, OUT_GAS, GAS),
    CHAMBER_OBSCURATION(Intl.intl("Chamber Obscuration"), "CHAMBER OBSCURATION", 31, OUT_DEVC, GAS),
    DENSITY(Intl.intl("Density"), "DENSITY", 4, OUT_GAS | OUT_PL3D, GAS),
    DIVERGENCE(Intl.intl("Divergence"), "DIVERGENCE", 35, OUT_GAS, GAS),
    EXTINCTION_COEFFICIENT(Intl.intl("Extinction Coefficient"), "EXTINCTION COEFFICIENT", 34, OUT_GAS, GAS),
    FED(Intl.intl("Fractional Effective Dose"), "FED", 28, OUT_DEVC, GAS),
    FIC(Intl.intl("Fractional Incapacitating Concentration"), "FIC", 28, OUT_DEVC | OUT_SLCF, GAS),
    GAUGE_HEAT_FLUX_GAS(Intl.intl("Gauge Heat Flux (Gas)"), "GAUGE HEAT FLUX GAS", 22, OUT_DEVC | OUT_SLCF, GAS),
    /**
     * HRR names OUT_STAT_VOL, so statisticsFor gives it every non-deprecated statistic accepting
     * GAS, though its mask otherwise allows only devices.
     */
    HRR(Intl.intl("Heat Release Rate"), "HRR", 37, OUT_DEVC | OUT_STAT_VOL, GAS),
    HRRPUV(Intl.intl("HRRPUV"), "HRRPUV", 25, OUT_GAS | OUT_PL3D, GAS),
    INTEGRATED_INTENSITY(Intl.intl("Integrated Intensity"), "INTEGRATED INTENSITY", 22, OUT_GAS, GAS),
    KINETIC_ENERGY(Intl.intl("Kinetic Energy"), "KINETIC ENERGY", 36, OUT_GAS, GAS),
    /**
     * An outputTypes of 0L sets no bit, so any test of an OUT_ flag against it fails and
     * statisticsFor returns the empty set; the constant is still a valid IQuantity.
     */
    LINK_TEMPERATURE(Intl.intl("Link Temperature"), "LINK TEMPERATURE", 1, 0L, GAS),
    MIXTURE_FRACTION(Intl.intl("Mixture Fraction"), "MIXTURE FRACTION", 18, OUT_GAS, GAS),
    OPTICAL_DENSITY(Intl.intl("Optical Density"), "OPTICAL DENSITY", 34, OUT_GAS, GAS),
    PATH_OBSCURATION(Intl.intl("Path Obscuration"), "PATH OBSCURATION", 64, 0L, GAS),
    PRESSURE(Intl.intl("Pressure"), "PRESSURE", 7, OUT_GAS | OUT_PL3D, GAS),
    RELATIVE_HUMIDITY(Intl.intl("Relative Humidity"), "RELATIVE HUMIDITY", 64, OUT_GAS, GAS),
    SPRINKLER_LINK_TEMPERATURE(Intl.intl("Sprinkler Link Temperature"), "SPRINKLER LINK TEMPERATURE", 1, 0L, GAS),
    /**
     * TEMPERATURE, the three velocity components below and HRRPUV all carry OUT_PL3D and are the
     * five quantities the default Plot3d constructor uses.
     */
    TEMPERATURE(Intl.intl("Temperature"), "TEMPERATURE", 1, OUT_GAS | OUT_PL3D | OUT_PROF, GAS),
    THERMOCOUPLE(Intl.intl("Thermocouple"), "THERMOCOUPLE", 1, OUT_DEVC, GAS),
    U_VELOCITY(Intl.intl("U-Velocity"), "U-VELOCITY", 8, OUT_GAS | OUT_PL3D, GAS),
    V_VELOCITY(Intl.intl("V-Velocity"), "V-VELOCITY", 8, OUT_GAS | OUT_PL3D, GAS),
    W_VELOCITY(Intl.intl("W-Velocity"), "W-VELOCITY", 8, OUT_GAS | OUT_PL3D, GAS),
    VELOCITY(Intl.intl("Velocity"), "VELOCITY", 8, OUT_GAS | OUT_PL3D, GAS),
    VISIBILITY(Intl.intl("Visibility"), "VISIBILITY", 0, OUT_GAS, GAS),
    VORTICITY_X(Intl.intl("Vorticity X"), "VORTICITY X", 35, OUT_GAS, GAS),
    VORTICITY_Y(Intl.intl("Vorticity Y"), "VORTICITY Y", 35, OUT_GAS, GAS),
    VORTICITY_Z(Intl.intl("Vorticity Z"), "VORTICITY Z", 35, OUT_GAS, GAS),
    ENTHALPY_FLUX_X(Intl.intl("Enthalpy Flux X"), "ENTHALPY FLUX X", 22, OUT_GAS, GAS),
    ENTHALPY_FLUX_Y(Intl.intl("Enthalpy Flux Y"), "ENTHALPY FLUX Y", 22, OUT_GAS, GAS),
    ENTHALPY_FLUX_Z(Intl.intl("Enthalpy Flux Z"), "ENTHALPY FLUX Z", 22, OUT_GAS, GAS),
    /**
     * The NOSPEC_ fluxes need no object, while the SPEC_ fluxes with the same FDS and display
     * names below need one ExSpec; only requiredTypes tells them apart.
     */
    NOSPEC_MASS_FLUX_X(Intl.intl("Mass Flux X"), "MASS FLUX X", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Y(Intl.intl("Mass Flux Y"), "MASS FLUX Y", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Z(Intl.intl("Mass Flux Z"), "MASS FLUX Z", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_X_TOTAL(Intl.intl("Total Mass Flux X"), "TOTAL MASS FLUX X", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Y_TOTAL(Intl.intl("Total Mass Flux Y"), "TOTAL MASS FLUX Y", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Z_TOTAL(Intl.intl("Total Mass Flux Z"), "TOTAL MASS FLUX Z", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_X_ADVECTIVE(Intl.intl("Advective Mass Flux X"), "ADVECTIVE MASS FLUX X", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Y_ADVECTIVE(Intl.intl("Advective Mass Flux Y"), "ADVECTIVE MASS FLUX Y", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Z_ADVECTIVE(Intl.intl("Advective Mass Flux Z"), "ADVECTIVE MASS FLUX Z", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_X_DIFFUSIVE(Intl.intl("Diffusive Mass Flux X"), "DIFFUSIVE MASS FLUX X", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Y_DIFFUSIVE(Intl.intl("Diffusive Mass Flux Y"), "DIFFUSIVE MASS FLUX Y", 20, OUT_GAS, GAS),
    NOSPEC_MASS_FLUX_Z_DIFFUSIVE(Intl.intl("Diffusive Mass Flux Z"), "DIFFUSIVE MASS FLUX Z", 20, OUT_GAS, GAS),
    /**
     * This solid-phase flux sets OUT_BNDF with type SOLID, so statisticsFor gives it the
     * statistics accepting SOLID; the same holds for the SPEC_ mass fluxes that set OUT_BNDF.
     */
    NOSPEC_MASS_FLUX(Intl.intl("Mass Flux"), "MASS FLUX", 20, OUT_DEVC | OUT_BNDF, SOLID),
    // species
    SPEC_DENSITY(Intl.intl("Density"), "DENSITY", 4, OUT_GAS, GAS, ExSpec.class),
    /**
     * Species quantities take exactly one ExSpec, so getNumArgs returns 1 and create() trips its
     * assertion for them when assertions are on; a call reads SPEC_MASS_FRACTION.create(spec).
     */
    SPEC_MASS_FRACTION(Intl.intl("Mass Fraction"), "MASS FRACTION", 18, OUT_GAS | OUT_PL3D, GAS, ExSpec.class),
    SPEC_VOLUME_FRACTION(Intl.intl("Volume Fraction"), "VOLUME FRACTION", 32, OUT_GAS | OUT_PL3D, GAS, ExSpec.class),
    SPEC_VISIBILITY(Intl.intl("Visibility"), "VISIBILITY", 0, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_X(Intl.intl("Mass Flux X"), "MASS FLUX X", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Y(Intl.intl("Mass Flux Y"), "MASS FLUX Y", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Z(Intl.intl("Mass Flux Z"), "MASS FLUX Z", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_X_TOTAL(Intl.intl("Total Mass Flux X"), "TOTAL MASS FLUX X", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Y_TOTAL(Intl.intl("Total Mass Flux Y"), "TOTAL MASS FLUX Y", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Z_TOTAL(Intl.intl("Total Mass Flux Z"), "TOTAL MASS FLUX Z", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_X_ADVECTIVE(Intl.intl("Advective Mass Flux X"), "ADVECTIVE MASS FLUX X", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Y_ADVECTIVE(Intl.intl("Advective Mass Flux Y"), "ADVECTIVE MASS FLUX Y", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Z_ADVECTIVE(Intl.intl("Advective Mass Flux Z"), "ADVECTIVE MASS FLUX Z", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_X_DIFFUSIVE(Intl.intl("Diffusive Mass Flux X"), "DIFFUSIVE MASS FLUX X", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Y_DIFFUSIVE(Intl.intl("Diffusive Mass Flux Y"), "DIFFUSIVE MASS FLUX Y", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX_Z_DIFFUSIVE(Intl.intl("Diffusive Mass Flux Z"), "DIFFUSIVE MASS FLUX Z", 20, OUT_GAS, GAS, ExSpec.class),
    SPEC_MASS_FLUX(Intl.intl("Mass Flux"), "MASS FLUX", 20, OUT_DEVC | OUT_BNDF, SOLID, ExSpec.class),
    SPEC_MASS_FLUX_WALL(Intl.intl("Mass Flux Wall"), "MASS FLUX WALL", 20, OUT_DEVC | OUT_BNDF, SOLID, ExSpec.class),
    SPEC_TOTAL_MASS_FLUX_WALL(Intl.intl("Total Mass Flux Wall"), "TOTAL MASS FLUX WALL", 20, OUT_DEVC | OUT_BNDF, SOLID, ExSpec.class),
    // integrated flows (written under the name of the matching flux)
    VOLUME_FLOW_X(Intl.intl("Volume Flow X"), "", 24, OUT_FLOW, GAS),
    /**
     * fdsName is empty for each constant of this group, so it cannot by itself name the FDS output
     * for them.
     */
    VOLUME_FLOW_Y(Intl.intl("Volume Flow Y"), "", 24, OUT_FLOW, GAS),
    VOLUME_FLOW_Z(Intl.intl("Volume Flow Z"), "", 24, OUT_FLOW, GAS),
    VOLUME_FLOW_BOUNDARY(Intl.intl("Volume Flow at Boundary"), "", 24, OUT_FLOW, SOLID),
    ENTHALPY_FLOW_X(Intl.intl("Enthalpy Flow X"), "", 37, OUT_FLOW, GAS),
    ENTHALPY_FLOW_Y(Intl.intl("Enthalpy Flow Y"), "", 37, OUT_FLOW, GAS),
    ENTHALPY_FLOW_Z(Intl.intl("Enthalpy Flow Z"), "", 37, OUT_FLOW, GAS),
    ENTHALPY_FLOW_WALL(Intl.intl("Enthalpy Flow Wall"), "", 37, OUT_FLOW, SOLID),
    /**
     * Mass Flow at Boundary appears twice, here without an object and as SPEC_MASS_FLOW with an
     * ExSpec; both are SOLID with unit type 38.
     */
    NOSPEC_MASS_FLOW(Intl.intl("Mass Flow at Boundary"), "", 38, OUT_FLOW, SOLID),
    NOSPEC_MASS_FLOW_WALL(Intl.intl("Mass Flow Wall"), "", 38, OUT_FLOW, SOLID),
    NOSPEC_TOTAL_MASS_FLOW_WALL(Intl.intl("Total Mass Flow Wall"), "", 38, OUT_FLOW, SOLID),
    NOSPEC_MASS_FLOW_X(Intl.intl("Mass Flow X"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Y(Intl.intl("Mass Flow Y"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Z(Intl.intl("Mass Flow Z"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_X_TOTAL(Intl.intl("Total Mass Flow X"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Y_TOTAL(Intl.intl("Total Mass Flow Y"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Z_TOTAL(Intl.intl("Total Mass Flow Z"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_X_ADVECTIVE(Intl.intl("Advective Mass Flow X"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Y_ADVECTIVE(Intl.intl("Advective Mass Flow Y"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Z_ADVECTIVE(Intl.intl("Advective Mass Flow Z"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_X_DIFFUSIVE(Intl.intl("Diffusive Mass Flow X"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Y_DIFFUSIVE(Intl.intl("Diffusive Mass Flow Y"), "", 38, OUT_FLOW, GAS),
    NOSPEC_MASS_FLOW_Z_DIFFUSIVE(Intl.intl("Diffusive Mass Flow Z"), "", 38, OUT_FLOW, GAS),
    SPEC_MASS_FLOW(Intl.intl("Mass Flow at Boundary"), "", 38, OUT_FLOW, SOLID, ExSpec.class),
    SPEC_MASS_FLOW_WALL(Intl.intl("Mass Flow Wall"), "", 38, OUT_FLOW, SOLID, ExSpec.class),
    SPEC_TOTAL_MASS_FLOW_WALL(Intl.intl("Total Mass Flow Wall"), "", 38, OUT_FLOW, SOLID, ExSpec.class),
    SPEC_MASS_FLOW_X(Intl.intl("Mass Flow X"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Y(Intl.intl("Mass Flow Y"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Z(Intl.intl("Mass Flow Z"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_X_TOTAL(Intl.intl("Total Mass Flow X"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Y_TOTAL(Intl.intl("Total Mass Flow Y"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Z_TOTAL(Intl.intl("Total Mass Flow Z"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_X_ADVECTIVE(Intl.intl("Advective Mass Flow X"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Y_ADVECTIVE(Intl.intl("Advective Mass Flow Y"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Z_ADVECTIVE(Intl.intl("Advective Mass Flow Z"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_X_DIFFUSIVE(Intl.intl("Diffusive Mass Flow X"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Y_DIFFUSIVE(Intl.intl("Diffusive Mass Flow Y"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    SPEC_MASS_FLOW_Z_DIFFUSIVE(Intl.intl("Diffusive Mass Flow Z"), "", 38, OUT_FLOW, GAS, ExSpec.class),
    // legacy flows (read only, converted per plane)
    VOLUME_FLOW(Intl.intl("Volume Flow"), "VOLUME FLOW", 24, 0L, GAS),
    /**
     * These flows set no output bit, so they never pass an OUT_ mask test and get no statistics.
     */
    VOLUME_FLOW_WALL(Intl.intl("Volume Flow Wall"), "VOLUME FLOW WALL", 24, 0L, SOLID),
    MASS_FLOW(Intl.intl("Mass Flow"), "MASS FLOW", 38, 0L, GAS),
    MASS_FLOW_WALL(Intl.intl("Mass Flow Wall"), "MASS FLOW WALL", 38, 0L, SOLID),
    HEAT_FLOW(Intl.intl("Heat Flow"), "HEAT FLOW", 37, 0L, GAS),
    HEAT_FLOW_WALL(Intl.intl("Heat Flow Wall"), "HEAT FLOW WALL", 37, 0L, SOLID),
    // solid phase
    ADIABATIC_SURFACE_TEMPERATURE(Intl.intl("Adiabatic Surface Temperature"), "ADIABATIC SURFACE TEMPERATURE", 1, OUT_SOLID, SOLID),
    BACK_WALL_TEMPERATURE(Intl.intl("Back Wall Temperature"), "BACK WALL TEMPERATURE", 1, OUT_SOLID, SOLID),
    BURNING_RATE(Intl.intl("Burning Rate"), "BURNING RATE", 20, OUT_SOLID, SOLID),
    CONVECTIVE_FLUX(Intl.intl("Convective Heat Flux"), "CONVECTIVE HEAT FLUX", 22, OUT_SOLID, SOLID),
    ENTHALPY_FLUX_WALL(Intl.intl("Enthalpy Flux Wall"), "ENTHALPY FLUX WALL", 22, OUT_SOLID, SOLID),
    GAUGE_HEAT_FLUX(Intl.intl("Gauge Heat Flux"), "GAUGE HEAT FLUX", 22, OUT_SOLID, SOLID),
    HEAT_FLUX(Intl.intl("Net Heat Flux"), "NET HEAT FLUX", 22, OUT_SOLID, SOLID),
    HEAT_TRANSFER_COEFFICIENT(Intl.intl("Heat Transfer Coefficient"), "HEAT TRANSFER COEFFICIENT", 81, OUT_SOLID, SOLID),
    INCIDENT_HEAT_FLUX(Intl.intl("Incident Heat Flux"), "INCIDENT HEAT FLUX", 22, OUT_SOLID, SOLID),
    /**
     * Its mask holds OUT_DEVC alone rather than OUT_SOLID, unlike the wall quantities around it.
     */
    INSIDE_WALL_TEMPERATURE(Intl.intl("Inside Wall Temperature"), "INSIDE WALL TEMPERATURE", 1, OUT_DEVC, SOLID),
    NORMAL_VELOCITY(Intl.intl("Normal Velocity"), "NORMAL VELOCITY", 8, OUT_SOLID, SOLID),
    NOSPEC_MASS_FLUX_WALL(Intl.intl("Mass Flux Wall"), "MASS FLUX WALL", 20, OUT_SOLID, SOLID),
    NOSPEC_TOTAL_MASS_FLUX_WALL(Intl.intl("Total Mass Flux Wall"), "TOTAL MASS FLUX WALL", 20, OUT_SOLID, SOLID),
    PRESSURE_COEFFICIENT(Intl.intl("Pressure Coefficient"), "PRESSURE COEFFICIENT", 28, OUT_SOLID, SOLID),
    RADIATIVE_FLUX(Intl.intl("Radiative Heat Flux"), "RADIATIVE HEAT FLUX", 22, OUT_SOLID, SOLID),
    SOLID_DENSITY(Intl.intl("Solid Density"), "SOLID DENSITY", 4, OUT_DEVC | OUT_PROF, SOLID),
    WALL_TEMPERATURE(Intl.intl("Wall Temperature"), "WALL TEMPERATURE", 1, OUT_SOLID, SOLID),
    WALL_THICKNESS(Intl.intl("Wall Thickness"), "WALL THICKNESS", 0, OUT_SOLID, SOLID),
    /**
     * MATL_DENSITY needs a Material and has a blank fdsName, while MATL_SOLID_DENSITY shares SOLID
     * DENSITY with SOLID_DENSITY and differs from it only by the Material it requires.
     */
    MATL_DENSITY(Intl.intl("Material Density"), "", 4, OUT_DEVC | OUT_PROF, SOLID, Material.class),
    MATL_SOLID_DENSITY(Intl.intl("Solid Density"), "SOLID DENSITY", 4, OUT_DEVC | OUT_PROF, SOLID, Material.class),
    // particles
    MPUV(Intl.intl("Particle Mass per Unit Volume"), "MPUV", 4, OUT_GAS, GAS, Particle.class),
    /**
     * Particle quantities need one Particle; MPUV is a GAS quantity with OUT_GAS, the surface ones
     * are SOLID with OUT_SOLID.
     */
    MPUA(Intl.intl("Particle Mass per Unit Area"), "MPUA", 23, OUT_SOLID, SOLID, Particle.class),
    AMPUA(Intl.intl("Accumulated Particle Mass per Unit Area"), "AMPUA", 23, OUT_SOLID, SOLID, Particle.class),
    CPUA(Intl.intl("Particle Cooling per Unit Area"), "CPUA", 22, OUT_SOLID, SOLID, Particle.class),
    PARTICLE_FLUX_X(Intl.intl("Particle Flux X"), "PARTICLE FLUX X", 20, OUT_GAS, GAS, Particle.class),
    PARTICLE_FLUX_Y(Intl.intl("Particle Flux Y"), "PARTICLE FLUX Y", 20, OUT_GAS, GAS, Particle.class),
    PARTICLE_FLUX_Z(Intl.intl("Particle Flux Z"), "PARTICLE FLUX Z", 20, OUT_GAS, GAS, Particle.class),
    // zones, layers
    LAYER_HEIGHT(Intl.intl("Layer Height"), "LAYER HEIGHT", 0, 0L, GAS),
    /**
     * Layer quantities, like the older flow quantities, have an empty output mask.
     */
    UPPER_TEMPERATURE(Intl.intl("Upper Temperature"), "UPPER TEMPERATURE", 1, 0L, GAS),
    LOWER_TEMPERATURE(Intl.intl("Lower Temperature"), "LOWER TEMPERATURE", 1, 0L, GAS),
    // HVAC
    DUCT_DENSITY(Intl.intl("Duct Density"), "DUCT DENSITY", 4, OUT_HVAC | OUT_HVAC_DUCT, HVAC_DUCT),
    /**
     * Duct quantities set OUT_HVAC with OUT_HVAC_DUCT and node quantities OUT_HVAC with
     * OUT_HVAC_NODE, so a test on either second flag separates the two groups.
     */
    DUCT_MASS_FLOW(Intl.intl("Duct Mass Flow"), "DUCT MASS FLOW", 38, OUT_HVAC | OUT_HVAC_DUCT, HVAC_DUCT),
    DUCT_TEMPERATURE(Intl.intl("Duct Temperature"), "DUCT TEMPERATURE", 1, OUT_HVAC | OUT_HVAC_DUCT, HVAC_DUCT),
    DUCT_VELOCITY(Intl.intl("Duct Velocity"), "DUCT VELOCITY", 8, OUT_HVAC | OUT_HVAC_DUCT, HVAC_DUCT),
    DUCT_VOLUME_FLOW(Intl.intl("Duct Volume Flow"), "DUCT VOLUME FLOW", 24, OUT_HVAC | OUT_HVAC_DUCT, HVAC_DUCT),
    DUCT_MASS_FRACTION(Intl.intl("Duct Mass Fraction"), "DUCT MASS FRACTION", 18, OUT_HVAC | OUT_HVAC_DUCT, HVAC_DUCT, ExSpec.class),
    DUCT_VOLUME_FRACTION(Intl.intl("Duct Volume Fraction"), "DUCT VOLUME FRACTION", 32, OUT_HVAC | OUT_HVAC_DUCT, HVAC_DUCT, ExSpec.class),
    NODE_DENSITY(Intl.intl("Node Density"), "NODE DENSITY", 4, OUT_HVAC | OUT_HVAC_NODE, HVAC_NODE),
    NODE_PRESSURE(Intl.intl("Node Pressure"), "NODE PRESSURE", 7, OUT_HVAC | OUT_HVAC_NODE, HVAC_NODE),
    NODE_TEMPERATURE(Intl.intl("Node Temperature"), "NODE TEMPERATURE", 1, OUT_HVAC | OUT_HVAC_NODE, HVAC_NODE),
    NODE_MASS_FRACTION(Intl.intl("Node Mass Fraction"), "NODE MASS FRACTION", 18, OUT_HVAC | OUT_HVAC_NODE, HVAC_NODE, ExSpec.class),
    NODE_VOLUME_FRACTION(Intl.intl("Node Volume Fraction"), "NODE VOLUME FRACTION", 32, OUT_HVAC | OUT_HVAC_NODE, HVAC_NODE, ExSpec.class),
    // the same quantities measured by a device in one duct or node (FDS DUCT_ID / NODE_ID); those
    // above, with no object, are the HVAC output file's (every duct or node)
    DUCT_DENSITY_DEVC(Intl.intl("Duct Density"), "DUCT DENSITY", 4, OUT_HVAC, HVAC_DUCT, HvacDuct.class),
    /**
     * The _DEVC variants drop the duct or node flag, keep only OUT_HVAC, and require the HvacDuct
     * or HvacNode they measure.
     */
    DUCT_MASS_FLOW_DEVC(Intl.intl("Duct Mass Flow"), "DUCT MASS FLOW", 38, OUT_HVAC, HVAC_DUCT, HvacDuct.class),
    DUCT_TEMPERATURE_DEVC(Intl.intl("Duct Temperature"), "DUCT TEMPERATURE", 1, OUT_HVAC, HVAC_DUCT, HvacDuct.class),
    DUCT_VELOCITY_DEVC(Intl.intl("Duct Velocity"), "DUCT VELOCITY", 8, OUT_HVAC, HVAC_DUCT, HvacDuct.class),
    DUCT_VOLUME_FLOW_DEVC(Intl.intl("Duct Volume Flow"), "DUCT VOLUME FLOW", 24, OUT_HVAC, HVAC_DUCT, HvacDuct.class),
    /**
     * Two required objects, in order: the HvacDuct, then the ExSpec; getNumArgs returns 2 and
     * create must receive them in that order, giving a description such as Duct Mass Fraction
     * (duct, species) from ObjectQuantity.
     */
    DUCT_MASS_FRACTION_DEVC(Intl.intl("Duct Mass Fraction"), "DUCT MASS FRACTION", 18, OUT_HVAC, HVAC_DUCT, HvacDuct.class, ExSpec.class),
    DUCT_VOLUME_FRACTION_DEVC(Intl.intl("Duct Volume Fraction"), "DUCT VOLUME FRACTION", 32, OUT_HVAC, HVAC_DUCT, HvacDuct.class, ExSpec.class),
    NODE_DENSITY_DEVC(Intl.intl("Node Density"), "NODE DENSITY", 4, OUT_HVAC, HVAC_NODE, HvacNode.class),
    NODE_PRESSURE_DEVC(Intl.intl("Node Pressure"), "NODE PRESSURE", 7, OUT_HVAC, HVAC_NODE, HvacNode.class),
    NODE_TEMPERATURE_DEVC(Intl.intl("Node Temperature"), "NODE TEMPERATURE", 1, OUT_HVAC, HVAC_NODE, HvacNode.class),
    NODE_MASS_FRACTION_DEVC(Intl.intl("Node Mass Fraction"), "NODE MASS FRACTION", 18, OUT_HVAC, HVAC_NODE, HvacNode.class, ExSpec.class),
    NODE_VOLUME_FRACTION_DEVC(Intl.intl("Node Volume Fraction"), "NODE VOLUME FRACTION", 32, OUT_HVAC, HVAC_NODE, HvacNode.class, ExSpec.class),
    /**
     * With an empty fdsName and output mask it passes no OUT_ test, yet create(duct) still builds
     * an ObjectQuantity for it.
     */
    HVAC_DUCT_OUTPUT_DEVC(Intl.intl("Duct Quantity"), "", 28, 0L, HVAC_DUCT, HvacDuct.class),
    /**
     * The only HVAC constant allowed as a plain device quantity (OUT_DEVC), requiring one
     * HvacNode.
     */
    HVAC_NODE_PRESSURE_DIFFERENCE(Intl.intl("Node Pressure Difference"), "NODE PRESSURE DIFFERENCE", 7, OUT_DEVC, HVAC_NODE, HvacNode.class);

    /** Display name. */
    public final String name;
    /** FDS QUANTITY name, blank when the quantity is written under another name. */
    public final String fdsName;
    /** Unit type id (see UnitSystem). */
    public final int unitType;
    /** Bit mask of the outputs the quantity may be used in. */
    public final long outputTypes;
    /**
     * Where the quantity is measured; isCompatible and statisticsFor both match it against a
     * statistic's quantityTypes.
     */
    public final QuantityType quantityType;
    /** Types of the objects the quantity must be given, in order. */
    public final Class<? extends IPyroObject>[] requiredTypes;
    /** Further conditions on each required object. */
    public final Predicate<?>[] typeFilters;
    /** The statistics (temporal and spatial) a statistics device may report for this quantity; empty if none. */
    public final Set<QuantityStat> statistics;

    /**
     * Runs once per constant during class initialization; statisticsFor is called from here, so it
     * may read only other classes' statics, as Quantity's own static fields are not yet set while
     * the constants are built.
     */
    @SafeVarargs
    Quantity(String name, String fdsName, int unitType, long outputTypes, QuantityType type,
        Class<? extends IPyroObject>... required)
    {
        this.name = name;
        this.fdsName = fdsName;
        this.unitType = unitType;
        this.outputTypes = outputTypes;
        this.quantityType = type;
        // The varargs array is stored as given; a constant listing no classes gets an empty array,
        // so getNumArgs returns 0.
        this.requiredTypes = required;
        // One filter per required type, same length as requiredTypes; each starts as
        // Predicates.alwaysTrue(), so a filter rejects no object unless its entry is replaced.
        this.typeFilters = new Predicate<?>[required.length];
        Arrays.fill(typeFilters, Predicates.alwaysTrue());
        // Derived from the mask and type just set, so each constant's statistics follow from those
        // two values.
        this.statistics = statisticsFor(outputTypes, type);
    }

    /**
     * Statistics apply to gas quantities usable over a volume and to solid quantities usable on
     * surfaces (boundary quantities); they are those of the supported statistics accepting the type.
     */
    private static Set<QuantityStat> statisticsFor(long outputs, QuantityType type)
    {
        // gas tests only the OUT_STAT_VOL bit whatever the type; solid needs both type SOLID and
        // OUT_BNDF. HRR (OUT_DEVC | OUT_STAT_VOL, GAS) gives gas true; NOSPEC_MASS_FLUX (OUT_DEVC
        // | OUT_BNDF, SOLID) gives solid true; LINK_TEMPERATURE (0L, GAS) gives neither and gets
        // the empty set.
        boolean gas = (outputs & OUT_STAT_VOL) != 0;
        boolean solid = type == SOLID && (outputs & OUT_BNDF) != 0;
        if (!gas && !solid)
            return Collections.emptySet();
        // An EnumSet keeps QuantityStat declaration order, and the unmodifiable wrapper stops
        // callers changing the set held by the constant.
        EnumSet<QuantityStat> stats = EnumSet.noneOf(QuantityStat.class);
        // Deprecated statistics are never offered, and of the rest only those listing this
        // QuantityType are kept; for HRR that means those containing GAS.
        QuantityStat.nonDeprecated().filter(s -> s.quantityTypes.contains(type)).forEach(stats::add);
        return Collections.unmodifiableSet(stats);
    }

    /**
     * Number of objects create(IPyroObject...) expects, e.g. 0 for TIME, 1 for SPEC_MASS_FRACTION,
     * 2 for NODE_MASS_FRACTION_DEVC.
     */
    public int getNumArgs() { return requiredTypes.length; }

    /** @return the quantity for the objects, which must match {@link #requiredTypes} */
    /** @return the quantity itself, for a quantity that refers to no objects */
    public IQuantity create()
    {
        // The check runs only with assertions enabled; the constant itself is returned because a
        // quantity without objects is its own IQuantity, which Plot3d's default constructor relies
        // on.
        assert requiredTypes.length == 0 : this + " needs " + requiredTypes.length + " objects";
        return this;
    }

    /**
     * Returning this lets get() on any IQuantity yield the kind, whether it is a bare constant or
     * an ObjectQuantity wrapping one.
     */
    @Override
    public Quantity get() { return this; }

    public ObjectQuantity<IPyroObject> create(IPyroObject... objects)
    {
        // Only the count is asserted, not each object's class against requiredTypes or
        // typeFilters; ObjectQuantity clones the array, so later edits to the caller's array do
        // not reach the result, and two results are equal only when they hold the very same
        // objects.
        assert objects.length == requiredTypes.length : this + " needs " + requiredTypes.length + " objects";
        return new ObjectQuantity<>(this, objects);
    }

    /**
     * Display name only; ObjectQuantity.getDescription adds the object names in parentheses.
     */
    public String getDescription() { return name; }

    /** @return whether the statistic (null for none) can be applied to this quantity */
    public boolean isCompatible(QuantityStat stat)
    {
        // Null means no statistic and is always accepted; otherwise the statistic must list this
        // quantityType. Only the type is checked, not the statistics set, so LINK_TEMPERATURE
        // accepts a GAS statistic although its own set is empty.
        return stat == null || stat.quantityTypes.contains(quantityType);
    }

    /**
     * The display name, which also appears in the assertion messages of both create methods.
     */
    @Override
    public String toString() { return name; }
}
