/*
 * Models a box-shaped initialization region that holds optional density and temperature values and
 * a map of species fractions, and reports itself under the "INIT" record type. The species map
 * uses Collections.EMPTY_MAP as a shared empty sentinel: mutators create a LinkedIdentityHashMap
 * when they find the sentinel and go back to the sentinel once the map empties, while clone,
 * imprint and readObject give each instance its own map. Setters call changedEvt after a change.
 * Replacing a species dependency runs as an undoable task, and the static property objects let a
 * Composite editor read and write these values.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;

//TODO: Handle species type differently for initialization. It makes
//      no sense to have inits that are by mass and others that are by
//      volume, also makes it a pain to set the values
//      A good solution would be to just have this mixed mode stuff
//      be gotten rid of

public class InitRegion extends AFDSObject implements IDirectDependent {
	static final long serialVersionUID = 1L;
	/**
	 * The alpha of 0.2 makes the region draw translucent; getColors always returns this one color
	 * and setColors ignores its arguments.
	 */
	private static final Color DEF_COLOR = new Color(0.3f,0.7f,0.9f,0.2f);
	
	public enum SpecFractionType {
		MASS_FRACTION,
		VOLUME_FRACTION
	}
	
	private AABoxGeom d_geom;
	private UnitDouble d_density;
	private UnitDouble d_temperature;
	/**
	 * Keys are compared by identity once in a LinkedIdentityHashMap; each value's unit follows
	 * d_specFracType.
	 */
	private Map<ExSpec,UnitDouble> d_specMassFrac;
	private SpecFractionType d_specFracType;
	
	public InitRegion() {
		this( Intl.intl("Init Region"), 
				new AABoxGeom(GeomConstants.PNT3D_ORIGIN, GeomConstants.PNT3D_ORIGIN) );
	}
	
	public InitRegion( String name, AABoxGeom geom ) {
		super(name);
		// The box is optimized against the shared point pool before it is stored.
		d_geom = geom.optimize(Geometry.P3D_POOL);
		d_density = null;
		d_temperature = null;
		// Starts at the sentinel, so an empty region holds no map of its own.
		d_specMassFrac = Collections.emptyMap();
		d_specFracType = SpecFractionType.MASS_FRACTION;
	}

	/* (non-Javadoc)
	 * @see java.io.Serializable
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A deserialized non-empty map is rebuilt as a LinkedIdentityHashMap so that later puts
		// and removes match keys by identity.
		if (!d_specMassFrac.isEmpty() && !(d_specMassFrac instanceof LinkedIdentityHashMap)) {
			d_specMassFrac = new LinkedIdentityHashMap<>(d_specMassFrac);
		}
		// Streams written without this field come back with null, which is mapped to the
		// mass-fraction default.
		if (d_specFracType == null) {
			d_specFracType = SpecFractionType.MASS_FRACTION;
		}
	}

	@Override
	public Object clone() {
		InitRegion init = (InitRegion)super.clone();
		// Gives the clone its own map so that edits to one object do not reach the other; the
		// sentinel can stay shared because it is never written to.
		if (init.d_specMassFrac != Collections.EMPTY_MAP) {
			init.d_specMassFrac = new LinkedIdentityHashMap<>(init.d_specMassFrac); 
		}
		return init;
	}
	
	@Override
	public boolean isControllable() { 
		return false;
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("INIT");
	}

	@Override
	public void setColors(Color... c) {}

	@Override
	public Color[] getColors() { 
		return new Color[] {DEF_COLOR}; 
	}

	public UnitDouble getDensity() { 
		return d_density; 
	}
	
	public void setDensity(UnitDouble density) { 
		d_density = density;
		changedEvt();
	}

	public UnitDouble getTemperature() { 
		return d_temperature;
	}

	
	public void setTemperature(UnitDouble temp) { 
		d_temperature = temp;
		changedEvt();
	}

	public Map<ExSpec,UnitDouble> getExtraSpecies() {
		return Collections.unmodifiableMap(d_specMassFrac);
	}
	
	public void setExtraSpeciesType(SpecFractionType type) {
		// Each value keeps its raw number and only gets a new unit, so a 0.2 mass fraction becomes
		// a 0.2 volume fraction with no conversion.
		Map<ExSpec,UnitDouble> updatedSpecFracs = new LinkedIdentityHashMap<>();
		for ( Map.Entry<ExSpec,UnitDouble> kvPair : d_specMassFrac.entrySet() ) {
			UnitDouble oldUnitUD = kvPair.getValue();
			double rawVal = oldUnitUD.getRawValue();
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			Unit newUnit = us.getMassFractionUnit();
			if((type.equals(SpecFractionType.VOLUME_FRACTION)))
				newUnit = us.getVolumeFractionUnit();
			UnitDouble newVal = new UnitDouble(rawVal, newUnit);
			updatedSpecFracs.put(kvPair.getKey(), newVal);
		}
		setExtraSpecies(updatedSpecFracs, type);
	}
	
	public SpecFractionType getExtraSpeciesType() {
		return d_specFracType;
	}
	
	public void setExtraSpecies(
			Map<ExSpec,UnitDouble> specs, 
			SpecFractionType type
	){
		// An empty input is replaced by the sentinel; a non-empty map becomes the field itself.
		d_specMassFrac = specs.isEmpty() ? Collections.EMPTY_MAP : specs;
		d_specFracType = type;
		changedEvt();
	}

	public void setSpecFrac(ExSpec spec, UnitDouble value) {
		// A null or zero value means removal, so setting 0.0 for a species that is absent changes
		// nothing and fires no event.
		if ( value != null && value.getValueNoUnit() != 0.0 ) {
			if ( d_specMassFrac == Collections.EMPTY_MAP ) {
				d_specMassFrac = new LinkedIdentityHashMap<>();
			}
			d_specMassFrac.put(spec, value);
			changedEvt();
		} 
		else if ( d_specMassFrac.containsKey(spec) ) {
			d_specMassFrac.remove(spec);
			// Going back to the sentinel keeps the empty state the same as that of a new region.
			if ( d_specMassFrac.isEmpty() ) {
				d_specMassFrac = Collections.EMPTY_MAP;
			}
			changedEvt();
		}

	}

	@Override
	public IFDSObjProps getFragGenerator() {
		return null;
	}




	@Override
	public void takeDepSnapshot(DepList deps) {
		super.takeDepSnapshot(deps);
		// Each species in the map is recorded as a weak dependency, which is what lets
		// taskReplaceDep be called for it later.
		deps.add(DLink.WEAK, d_specMassFrac.keySet());
	}



	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,
			Set<T> objs) {
		// For a species, the candidates are filtered by Util.keepIfNullOrMatchesType with
		// ExSpec.class; other objects use the parent's rule.
		if (old instanceof ExSpec) {
			Util.keepIfNullOrMatchesType(objs, ExSpec.class);
		} else {
			super.removeInvalidReplacements(old, objs);
		}
	}

	@Override
	public void taskReplaceDep(final UndoFramework<PyroMod, IPyroObject, IPyroObject,Undo>.UndoSession undo, 
							   final IPyroObject old, 
							   final IPyroObject replacement) 
	{
		// [---Pre---]
		super.taskReplaceDep(undo, old, replacement);

		// if we have a ExSpec replacement
		if (old instanceof ExSpec) { 
			// [---Doit---]
			final ExSpec specOld = (ExSpec)old;
			final ExSpec specRepl = (ExSpec)replacement;
		
			// run and undo share d_oldVal and d_replVal, so undo must follow the run it reverses.
			var repl = new Object() {
				private UnitDouble d_oldVal;
				private UnitDouble d_replVal;
				@SuppressWarnings("synthetic-access")
				public void run() {
					// Relies on the species being present, since it was found through the
					// dependency snapshot.
					assert d_specMassFrac.containsKey(specOld);
					d_oldVal = d_specMassFrac.remove(specOld);
				
					if ( specRepl != null ) {
						if ( d_specMassFrac.containsKey(specRepl) ) {
							d_replVal = d_specMassFrac.get(specRepl);
							// The values are merged: if the old species held 0.1 and the
							// replacement 0.05, the replacement ends at 0.15, and undo puts 0.05
							// back.
							d_specMassFrac.put(specRepl, d_replVal.add(d_oldVal));
						} else {
							// A null here tells undo that the replacement had no entry and must be
							// removed.
							d_replVal = null;
							d_specMassFrac.put(specRepl, d_oldVal);
						}
					} 
					else if (d_specMassFrac.isEmpty()) {
						d_specMassFrac = Collections.EMPTY_MAP;
					}
				
					changedEvt();
				}
				@SuppressWarnings("synthetic-access")
				public void undo() {
					// run may have left the sentinel, which must not be written to, so a fresh map
					// is made first.
					if (d_specMassFrac == Collections.EMPTY_MAP) {
						d_specMassFrac = new LinkedIdentityHashMap<>();
					}
				
					d_specMassFrac.put(specOld, d_oldVal);
		
					if ( specRepl != null ) {
						if ( d_replVal == null ) {
							d_specMassFrac.remove(specRepl);
						} else {
							d_specMassFrac.put(specRepl, d_replVal);
						}
					}

					changedEvt();
				}
			};
		
			// Hands run and undo to the undo session, which performs run at once and keeps both
			// for undo and redo.
			Tasks.taskConvertToUndoOpAndPerform(undo, repl::run, repl::undo);
		}
	}



	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		Color[] colors = getColors();
		return new DisplayGeom( getGeom(), new IPrimProps.Face(colors[0], null, 2) );	
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode( getBoxGeom() );
	}
	
	public AABoxGeom getBoxGeom() {
		// A plain AABoxGeom is wrapped in a new BlockGeom on each call; a stored BlockGeom is
		// returned as it is.
		return (d_geom instanceof BlockGeom) ? d_geom : new BlockGeom(d_geom.min, d_geom.max);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Flattens the node tree and passes on only its local geometry.
		setGeom( geom.flatten().getLocalGeom() );
	}

	public void setGeom(IGeom geom) {
		// Any geometry that is not an AABoxGeom is ignored without raising an event.
		if (geom instanceof AABoxGeom) {
			d_geom = (AABoxGeom)geom;
			changedEvt();
		}
	}

	/**
	 * Editor accessors that route writes through the setters, so each edit fires changedEvt.
	 */
	public static final Composite.IObjectProp densityProp = new Composite.AObjectProp<InitRegion,UnitDouble>(InitRegion.class) {
        @Override
        public void set(InitRegion obj, UnitDouble prop) {
            obj.setDensity(prop);
        }
        @Override
        public Object get(InitRegion obj) {
            return obj.getDensity();
        }
    };
    
    public static final Composite.IObjectProp tempProp = new Composite.AObjectProp<InitRegion,UnitDouble>(InitRegion.class) {
        @Override
        public void set(InitRegion obj, UnitDouble prop) {
            obj.setTemperature(prop);
        }
        @Override
        public Object get(InitRegion obj) {
            return obj.getTemperature();
        }
    };
    
    public static final Composite.IObjectProp specTypeProp = new Composite.AObjectProp<InitRegion,SpecFractionType>(InitRegion.class) {
        @Override
        public void set(InitRegion obj, SpecFractionType type) {
            obj.setExtraSpeciesType(type);
        }
        @Override
        public Object get(InitRegion obj) {
            return obj.getExtraSpeciesType();
        }
    };
    
    public static class SpecFracProp extends Composite.AObjectProp<InitRegion, UnitDouble> {

		public SpecFracProp() {
			super(InitRegion.class);
		}
		
		/**
		 * Set by the caller before get or set to pick which species this accessor edits.
		 */
		public ExSpec currSpec;

        @Override
        public void set(InitRegion obj, UnitDouble prop) {
        	obj.setSpecFrac(currSpec, prop);
        }

        @Override
        public Object get(InitRegion obj) {
        	SpecFractionType type = obj.getExtraSpeciesType();
        	// unit ids: mass fraction or volume fraction
        	int u = (type.equals(SpecFractionType.MASS_FRACTION)) ? 18 : 87;
            UnitDouble val = obj.d_specMassFrac.get(currSpec);
            return ( val == null ) ? SIUS.newud(0.0,u) : val;
        }
    }

	@Override
	public IModelObj getRestoreObject() {
		// The clone has its own species map, so it stays a fixed snapshot that imprint can later
		// copy back.
		return (InitRegion)clone();
	}

	@Override
	public void imprint(IModelObj obj) {
		if ( obj instanceof InitRegion ) {
			InitRegion ref = (InitRegion)obj;
			
			// All fields are copied between pauseUpdates and resumeUpdates, with one changedEvt
			// call after the last field.
			pauseUpdates();
				super.imprint(obj);
				d_density = ref.d_density;
				d_temperature = ref.d_temperature;
				// The species map is copied, except the shared EMPTY_MAP sentinel.
				d_specMassFrac = ref.d_specMassFrac;
				if (d_specMassFrac != Collections.EMPTY_MAP) {
					d_specMassFrac = new LinkedIdentityHashMap<>(d_specMassFrac);
				}
				d_specFracType = ref.d_specFracType;
				changedEvt();
			resumeUpdates();
		} else {
			// Only another InitRegion is a valid source; any other type is left unapplied.
			assert false;
		}
	}

}
