/*
 * A sprinkler device whose activation is described by a replaceable LinkModel. The model is either
 * a thermal link element (TraditionalModel) or a measured quantity compared against a set point
 * (QuantityModel). Two output pins expose the alarm state and the link quantity value, and a
 * freeze input pin sits alongside them; all three are rebuilt for older serialized objects and
 * re-owned on clone. Model changes go through undo tasks, and when the output quantity changes,
 * dependent double input pins are given the new unit. Dependency snapshots and replacement
 * handling send link, quantity and dry-pipe references down separate paths.
 */
package eltabex.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IImprintable;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.AOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.SignalsUtil;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** A basic sprinkler (ASprayer) whose link model determines
    when it is activated. */
public class Sprinkler extends ASprayer implements IDirectDependent, IFreezable {
    static final long serialVersionUID = 1L;
    /**
     * The freeze pin is created here rather than in initPins, so readObject has to restore it on
     * its own when it is missing.
     */
    public Sprinkler(String name, SprayModel sprayDesc, LinkModel linkModel, FreePointLoc loc) {
        super(name, sprayDesc, loc);
        d_linkModel = linkModel;
        d_freezePin = new OneLogicInPin(this);
        initPins();
    }
    /** Output pin that is ON when this sprinkler activates. */
    private LogicOutPin d_linkAlarmPin;
    /** Output pin for the measured quantity value to which
        this sprinkler responds. */
    private IDoubleOutPin d_linkQuantityPin;
    /**
     * Both output pins are created together, so readObject can treat them as being either both
     * present or both absent.
     */
    private void initPins() {
        d_linkAlarmPin = new LogicOutPin(this, Intl.intl("LINK"));
        d_linkQuantityPin = new LinkQuantOutPin(this);
    }
    /** Custom readobject to add pins upon loading older Sprinklers. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Sprinklers serialized without output pins come back with null fields. A null alarm pin
        // is taken to mean both output pins are missing, as the assert checks.
        if(d_linkAlarmPin==null) {
            assert d_linkQuantityPin==null;
            initPins();
        }
        // The freeze pin is checked separately because it can be absent even when the output pins
        // were stored.
        if(d_freezePin == null)
            d_freezePin = new OneLogicInPin(this);
    }
    /**
     * Adds the link model, dry pipe and freeze pin to the superclass comparison; the two output
     * pins are not compared.
     */
    @Override public boolean equals(Object obj) {
        if(!(obj instanceof Sprinkler))
            return false;
        Sprinkler sprk = (Sprinkler)obj;
        return super.equals(obj)
            && Objects.equals(d_linkModel, sprk.d_linkModel)
            && Objects.equals(d_dryPipe, sprk.d_dryPipe)
            && Objects.equals(d_freezePin, sprk.d_freezePin);
    }
    /**
     * Each pin is cloned with the copy as its owner, so the clone does not report signals through
     * pins attached to the original.
     */
    @Override public Sprinkler clone() {
        Sprinkler sprk = (Sprinkler)super.clone();
        sprk.d_linkAlarmPin = d_linkAlarmPin.clone(sprk);
        sprk.d_linkQuantityPin = (IDoubleOutPin)d_linkQuantityPin.clone(sprk);
        sprk.d_freezePin = (OneLogicInPin)d_freezePin.clone(sprk);
        return sprk;
    }
    @Override public List<? extends IOutPin> getOutputPins() {
        // A new list is built so that appending the alarm pin and then the quantity pin leaves the
        // inherited list untouched.
        List<IOutPin> pins = new ArrayList<IOutPin>(super.getOutputPins());
        pins.add(d_linkAlarmPin);
        pins.add(d_linkQuantityPin);
        return pins;
    }
    public LogicOutPin getLinkAlarmPin() {
        return d_linkAlarmPin;
    }
    public IDoubleOutPin getLinkQuantityPin() {
        return d_linkQuantityPin;
    }
    private OneLogicInPin d_freezePin;
    @Override public OneLogicInPin getFreezePin() {
        return d_freezePin;
    }
    /** The dry pipe (if any) to which
        this Sprinkler is attached. */
    private DryPipe d_dryPipe;
    public DryPipe getDryPipe() {
        return d_dryPipe;
    }
    /**
     * Passing null detaches the sprinkler from any dry pipe; changedEvt notifies listeners either
     * way.
     */
    public void setDryPipe(DryPipe pipe) {
        d_dryPipe = pipe;
        changedEvt();
    }
    /** The description of its linking thermal element or other quantity. */
    private LinkModel d_linkModel;
    public LinkModel getLinkModel() {
        return d_linkModel;
    }
    /** Changes the model of this sprinkler.
        @param linkModel  the new model.
        @param newUnit  the new unit to use for the output pin, if
                        the unit type of the link quantity changed as a result
                        of this call. Otherwise ignored.
    */
    public void setLinkModel(LinkModel linkModel, Unit newUnit) {
        // This is an identity check, so an equal but distinct model still runs the unit update and
        // the change event.
        if(d_linkModel == linkModel)
            return;
        IQuantity oldQuant = d_linkModel.getOutputQuantity();
        d_linkModel = linkModel;
        IQuantity newQuant = d_linkModel.getOutputQuantity();
        // update any pins that read the quantity value of this sprinkler
        if(!oldQuant.equals(newQuant))
            if(getDomain() != null) {
                DepSnapshot ds = getDomain().getDependencies(this);
                Set<Dependency> deps = ds.getDependents(this);
                for(Dependency dep : deps)
                    if(dep.source instanceof IDoubleInPin) {
                        IDoubleInPin pin = (IDoubleInPin)dep.source;
                        pin.updateInputUnit(newUnit);
                    }
            }
        changedEvt();
    }
    /**
     * Undoable form of setLinkModel: the current and new models go to Tasks.taskReplaceRef with a
     * setter that always applies the given newUnit.
     */
    public void taskSetLinkModel(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                                 LinkModel linkModel, Unit newUnit) {
        Tasks.taskReplaceRef(undo, d_linkModel, linkModel,
                             (val) -> setLinkModel(val, newUnit));
    }

    /**
     * The thermal link or the measured quantity is a strong dependency, and the dry pipe a weak
     * one. Any model that is not a TraditionalModel is cast to QuantityModel.
     */
    @Override public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);
        if(d_linkModel instanceof TraditionalModel)
            deps.add(DLink.STRONG, ((TraditionalModel)d_linkModel).d_link);
        else
            QuantityUtil.takeDepSnapshot(deps, DLink.STRONG,
                                         ((QuantityModel)d_linkModel).d_quantity);
        deps.add(DLink.WEAK, d_dryPipe);
    }
    /**
     * Narrows the candidate replacements to ones that keep this sprinkler valid: a link element
     * may only be replaced by another link element or null, and a dry pipe by a dry pipe or null.
     * A referenced measured quantity is filtered by QuantReplacer.
     */
    @Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        super.removeInvalidReplacements(old, objs);
        if(old instanceof SprinklerLinkModel)
            Util.keepIfNullOrMatchesType(objs, SprinklerLinkModel.class);
        else if(old instanceof DryPipe)
            Util.keepIfNullOrMatchesType(objs, DryPipe.class);
        else if(d_linkModel instanceof QuantityModel &&
                QuantityUtil.isQuantityRef(old, ((QuantityModel)d_linkModel).d_quantity)) {
            QuantReplacer replacer = new QuantReplacer();
            replacer.removeInvalidReplacements(old, objs, ((QuantityModel)d_linkModel).d_quantity);
        }
    }
    @Override public void taskReplaceDep(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                                         IPyroObject old, IPyroObject replacement) {
        // A new link element is wrapped in a fresh TraditionalModel that keeps the old initState
        // and latch flags. The unit comes from the model's temperature output quantity.
        if(old instanceof SprinklerLinkModel) {
            assert replacement != null;
            LinkModel newModel = new TraditionalModel((SprinklerLinkModel)replacement,
                                                       d_linkModel.d_initState, d_linkModel.d_latch);
            taskSetLinkModel(undo, newModel, SIUS.unit(newModel.getOutputQuantity().get().unitType));
        } else if(old instanceof DryPipe)
            Tasks.taskReplaceRef(undo, DryPipe.class, old, replacement,
                                 this::setDryPipe);
        else if(d_linkModel instanceof QuantityModel &&
                QuantityUtil.isQuantityRef(old, ((QuantityModel)d_linkModel).d_quantity)) {
            QuantReplacer replacer = new QuantReplacer();
            replacer.taskReplaceDep(undo, old, replacement, ((QuantityModel)d_linkModel).d_quantity);
        } else
            super.taskReplaceDep(undo, old, replacement);
    }
    /**
     * Rebuilds the QuantityModel when its measured quantity is replaced, carrying over the set
     * point, initState and latch.
     */
    private class QuantReplacer extends QuantityReplacer {
        @Override
        protected void taskReplaceQuant(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
                                        IQuantity oldMsr, IQuantity newMsr) {
            assert newMsr != null;
            QuantityModel oldMod = (QuantityModel)d_linkModel;
            // create new model with same set point as before, changing units if needed
            Unit oldUnit = oldMod.d_setPoint.getUnit();
            Unit newUnit = SIUS.unit(newMsr.get().unitType);
            UnitDouble newsp;
            // If the old set point unit is compatible with the new quantity's unit, the set point
            // is kept unchanged. Otherwise its bare number is relabelled with the new unit: a set
            // point of 5 in an incompatible unit becomes 5 in the new quantity's SI unit.
            if(SignalsUtil.areCompatible(oldUnit, newUnit))
                newsp = oldMod.d_setPoint;
            else
                newsp = new UnitDouble(oldMod.d_setPoint.getValueNoUnit(), newUnit);
            
            LinkModel newModel = new QuantityModel(newMsr, newsp, oldMod.d_initState, oldMod.d_latch);
            // Going through taskSetLinkModel makes the replacement undoable and updates dependent
            // input pins to newUnit.
            taskSetLinkModel(undo, newModel, newUnit);
        }
    }
    @Override public IDevice getRestoreObject() {
        // The spray model is cloned, but the link model is shared; it is immutable because all its
        // fields are final. The copy then receives the rest of this sprinkler's state through
        // imprint.
        return IImprintable.imprintOn(new Sprinkler(getName(),
                                                    (SprayModel)getSprayModel().clone(),
                                                    getLinkModel(),
                                                    getLocation()),
                                      this);
    }
    @Override public void imprint(IDevice refObject) {
        // Updates are paused so the individual changes below are delivered as one change event
        // when they resume.
        pauseUpdates();
        super.imprint(refObject);
        Sprinkler refSprinkler = (Sprinkler)refObject;
        // Assigned directly rather than through setLinkModel, so dependent input pins are not
        // given a new unit here.
        d_linkModel = refSprinkler.getLinkModel();
        setDryPipe(refSprinkler.getDryPipe());
        d_linkAlarmPin.restoreFrom(refSprinkler.d_linkAlarmPin);
        d_linkQuantityPin.restoreFrom(refSprinkler.d_linkQuantityPin);
        d_freezePin.restoreFrom(refSprinkler.d_freezePin);
        changedEvt();
        resumeUpdates();
    }
    
    /** Specifies the quantity and other characteristics to which this
        sprinkler responds: for example, the thermal element or a measured
        gas quantity. */
    public static abstract class LinkModel implements Serializable {
        /**
         * initState and latch are final, and so are the subclass fields, so a model never changes
         * after construction and can safely be shared between sprinklers.
         */
        static final long serialVersionUID = 1L;
        public LinkModel(boolean initState, boolean latch) {
            d_initState = initState;
            d_latch = latch;
        }
        public final boolean d_initState;
        public final boolean d_latch;
        public abstract IQuantity getOutputQuantity();
        /**
         * Only the two flags are compared here; subclasses add their own fields and type checks on
         * top.
         */
        @Override public boolean equals(Object obj) {
            if(obj==this)
                return true;
            if(!(obj instanceof LinkModel))
                return false;
            LinkModel model = (LinkModel)obj;
            return d_initState==model.d_initState && d_latch==model.d_latch;
        }
        @Override public int hashCode() {
            // The hash combines the same two flags that equals compares, keeping the two
            // consistent.
            return 9602042 + theUtil.hashCode(d_initState) +
                theUtil.hashCode(d_latch);
        }
    }
    /** Specifies a sprinkler that responds through a SprinklerLinkModel
        thermal element. */
    public static class TraditionalModel extends LinkModel {
        static final long serialVersionUID = 1L;
        public TraditionalModel(SprinklerLinkModel link) {
            // Defaults to not tripped initially and latching once tripped.
            this(link, false, true);
        }
        public TraditionalModel(SprinklerLinkModel link, boolean initState, boolean latch) {
            super(initState, latch);
            d_link = link;
        }
        public final SprinklerLinkModel d_link;
        @Override public IQuantity getOutputQuantity() {
            // A thermal link always reports temperature, whatever the link element; a new quantity
            // is created on each call.
            return Quantity.TEMPERATURE.create();
        }
        @Override public boolean equals(Object obj) {
            // The link and the inherited initState and latch flags are compared, matching
            // hashCode.
            return obj==this ||
                obj instanceof TraditionalModel && super.equals(obj) &&
                d_link.equals(((TraditionalModel)obj).d_link);
        }
        @Override public int hashCode() {
            // Built on the base hash plus the link element, matching the fields that equals
            // compares.
            return super.hashCode() + 864318175 + d_link.hashCode();
        }
    }
    /** Specifies a model that responds to any quantity against a set point, with trip logic. */
    public static class QuantityModel extends LinkModel {
        static final long serialVersionUID = 1L;
        public QuantityModel(IQuantity quantity, UnitDouble setPoint) {
            // Uses the same defaults as TraditionalModel: not tripped initially, latching.
            this(quantity, setPoint, false, true);
        }
        /**
           @param quantity  the quant to measure; not necessarily part of a link;
           @param setPoint  unit must agree with unit type of quantity;
           @param initState  if true, indicates state is TRIPPED;
           @param latch  TRUE if does not return to normal state;
         */
        public QuantityModel(IQuantity quantity, UnitDouble setPoint, boolean initState,
                             boolean latch) {
            super(initState, latch);
            d_quantity = quantity;
            d_setPoint = setPoint;
        }
        public final IQuantity d_quantity;
        public final UnitDouble d_setPoint;
        /**
         * Paired with getQuantityType to build the TypeFilter in getQuantityFilter.
         */
        public static long getOutputType() {
            return 1l;
        }
        public static QuantityType getQuantityType() {
            return QuantityType.GAS;
        }
        @Override public IQuantity getOutputQuantity() {
            return d_quantity;
        }
        /**
         * An exact class check is not needed here, because the instanceof test already rules out
         * TraditionalModel.
         */
        @Override public boolean equals(Object obj) {
            if(obj==this)
                return true;
            if(!(obj instanceof QuantityModel))
                return false;
            QuantityModel mod = (QuantityModel)obj;
            // The set point is compared together with its unit. The initState and latch flags are
            // compared as well.
            return super.equals(obj) && d_quantity.equals(mod.d_quantity) &&
                d_setPoint.equals(mod.d_setPoint);
        }
        @Override public int hashCode() {
            // Sums the base hash with the quantity and set point, the same fields that equals
            // compares.
            return super.hashCode() + 1647607715 + d_quantity.hashCode() +
                d_setPoint.hashCode();
        }
        /**
         * Returns a filter that accepts Quantity.TIME in addition to anything the TypeFilter built
         * from getOutputType and getQuantityType accepts.
         */
        public static Predicate<Quantity> getQuantityFilter() {
            // accept TIME in addition to the quantities of the type filter
            return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType()) {
                @Override public boolean test(Quantity o) {
                    return o==Quantity.TIME || super.test(o);
                }
            };
        }
    }
    /** Output pin for the link quantity value. It has the same unit type
        as the output quantity of this sprinkler's link model. */
    public static class LinkQuantOutPin extends AOutPin implements IDoubleOutPin {
        static final long serialVersionUID = 1L;
        public LinkQuantOutPin(Sprinkler sprinkler) {
            // Uses the same label key as the alarm pin; equals below tells the two apart by class.
            super(sprinkler, Intl.intl("LINK"));
        }
        @Override public boolean equals(Object obj) {
            return super.equals(obj) && obj instanceof LinkQuantOutPin;
        }
        @Override public void restoreFrom(IOutPin pin) {
        }
        /**
         * The cast relies on setSource only ever attaching a Sprinkler.
         */
        public Sprinkler getSprinkler() {
            return (Sprinkler)getAttachedSource();
        }
        /**
         * The unit type is read from the current link model on every call, so it follows
         * setLinkModel with no stored state. With a TraditionalModel it is the temperature unit
         * type.
         */
        @Override public int getUnitType() {
            return getSprinkler().getLinkModel().getOutputQuantity().get().unitType;
        }
        /**
         * Enforces the precondition that getSprinkler relies on.
         */
        @Override public void setSource(ISignalSource source) {
            assert source instanceof Sprinkler;
            super.setSource(source);
        }
    }
}
