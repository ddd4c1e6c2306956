/*
 * Static helpers for signal wiring between sinks and sources: finding the dependency records to
 * ignore under manual control, looking up output pins by name, checking unit compatibility,
 * detecting cycles, filtering replacement control bridges, and rewiring input pins. Cycle
 * detection walks backwards from a sink through the sources connected to its input pin. It also
 * follows a control bridge referenced by a measuring or statistics device's quantity, a link that
 * no pin carries. The task methods hand a run/undo pair to Tasks.taskConvertToUndoOpAndPerform, so
 * each change is performed at once and recorded in the given undo session.
 */
package eltabex.domain.signals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.UndoFramework;

public class SignalsUtil {
	/**
	 * Collects everything the sink depends on and keeps only the ControlBridge records. It returns
	 * those bridges together with the records that a fresh snapshot of each bridge reports as
	 * depended on.
	 */
	public static Set<IPyroObject> getManualControlIgnoreRecs(ISignalSink sink){
		DepSnapshot dp = new DepSnapshot();
		dp.takeSnapshot(sink);
		Set<IPyroObject> depends = dp.getAllDependedOn();
		
		Set<ControlBridge> branchesToPrune = depends.stream()
				.filter(pyro -> pyro instanceof ControlBridge)
				.map(pyro -> (ControlBridge)pyro)
				.collect(Collectors.toSet());
		Set<IPyroObject> removeQueue = new HashSet<>();
		removeQueue.addAll(branchesToPrune);
		
		//acquire the records each bridge depends on as well.
		for (ControlBridge bridge : branchesToPrune) {
			DepSnapshot localBranch = new DepSnapshot();
			localBranch.takeSnapshot(bridge);
			removeQueue.addAll(localBranch.getAllDependedOn());
		}
		return removeQueue;
	}
	
	/**
	 * Linear scan by exact, case-sensitive name; the first match wins, and null comes back when no
	 * output pin has that name.
	 */
	public static IOutPin getPin(ISignalSource src, String pinName){
		for (IOutPin pin : src.getOutputPins()) {
			if (pin.getName().equals(pinName)) {
				return pin;
			}
		}
		return null;
	}
	
	/**
	 * Passing isCompatible is not enough: a converter must also be obtainable, and any exception
	 * thrown while getting it counts as incompatible instead of propagating.
	 */
	public static boolean areCompatible(Unit u1, Unit u2) {
        if (!u1.isCompatible(u2)) return false;
        try {
            return u1.getConverterTo(u2) != null;
        }
        catch (Exception e) {
            return false;
        }
    }

	/**
	 * Consumes the iterator and adds one pin per sink in iteration order, keeping duplicates.
	 */
	public static Collection<IInPin> getInputPins(Iterator<? extends ISignalSink> objs){
		Collection<IInPin> pins = new ArrayList<>();
		while (objs.hasNext()) {
			pins.add(objs.next().getInputPin());
		}
		return pins;
	}
	
	/**
	 * With no extra stops, visited and neverOkay both start empty, so the top-level walk can only
	 * report a cycle through the branch that re-walks a node already visited.
	 */
	public static boolean isCycle(ISignalSink initialNode) {
		return containsCycleImpl(initialNode);
	}
	
	/**
	 * Checks whether ctrl traces back to target. Target and any bridge reached through target's
	 * quantity are preloaded as both visited and never-okay, so reaching any of them from ctrl
	 * returns true.
	 */
	public static boolean containsCycle(ISignalSink target, ISignalSink ctrl){
		Collection<ISignalSink> extraStops = new HashSet<>();
		extraStops.add(target);
		extraStops.addAll(collectNonPinCircularRefs(target));
		return containsCycleImpl(ctrl, extraStops);
	}
	//Start at an initial node, take an input pin of target, does it trace to out pin labeled as source.	
	private static boolean containsCycleImpl(ISignalSink start, Collection<ISignalSink> extraStops) {
		// Two separate copies keep the visited set, which grows during the walk, from also growing
		// the never-okay set.
		return containsCycleImpl(start, new HashSet<>(extraStops), new HashSet<>(extraStops));
	}

	private static boolean containsCycleImpl(ISignalSink start, ISignalSink... extraStops) {
		return containsCycleImpl(start, new HashSet<>(Arrays.asList(extraStops)), new HashSet<>(Arrays.asList(extraStops)));
	}
	
	
	/**
	 * Depth-first walk with open used as a stack. A node popped for the first time is marked
	 * visited and its upstream sinks are pushed. Example: A is fed by B and B by A, starting at A.
	 * A is visited and B pushed, then B is visited and A pushed. A pops again already visited, so
	 * a fresh walk starts from A with neverOkay {A}, and that walk meets A a second time and
	 * returns true.
	 */
	private static boolean containsCycleImpl(ISignalSink start, Collection<ISignalSink> extraStops, Collection<ISignalSink> neverOkay) {		
        Deque<ISignalSink> open = new ArrayDeque<>();
		Set<ISignalSink> visited = new HashSet<>(extraStops); 

		open.push(start);
		while (!open.isEmpty()) {
			ISignalSink current = open.pop();
			
			// visited and on the neverOkay check list so we're for sure we're in a cycle,
			// but also checked against all possible ends in this current neverOkay list,
			// so no further checking is needed. 
			if (neverOkay.contains(current) && visited.contains(current)) return true;
			
			// Current is visited, but on the first time, so we need to do a dryrun with newly instantiated neverOkay list
			// in order to perform the same checks as we would if we were looking from that one's context instead of 
			// our parent.
			if (visited.contains(current)) {				
				// shallow copy neverokay just in case we perform side effecting stuff on neverokay.
				HashSet<ISignalSink> updatedNever = new HashSet<>(neverOkay);
				updatedNever.add(current);
				// The nested walk starts with an empty visited set. Only a path that returns to
				// current, or to an inherited never-okay node, proves a loop. A node merely
				// reached twice, as in a diamond, gives false here.
				boolean isTrueCycle = containsCycleImpl(current, new HashSet<>(), updatedNever);
				if (isTrueCycle) {
					return true;
				}
				// Its sources were already pushed on the first visit, so they are not expanded
				// again.
				continue;
			}

			visited.add(current);
			IInPin inPin = current.getInputPin();					
			// Sources that are not also sinks have no input pin, so the path ends there.
			for (ISignalSource connSrc : inPin.getConnectedSources()) {
				if (connSrc instanceof ISignalSink) {
					open.push((ISignalSink) connSrc);
				}
			}
			// Adds the bridge that a measuring or statistics device reads through its quantity, so
			// loops closed through a quantity reference are also found.
			for (ISignalSink nonPinCircular : collectNonPinCircularRefs(current)) {
				open.push(nonPinCircular);
			}
		}

		return false;
	}
	
	
	private static Set<ISignalSink> collectNonPinCircularRefs(ISignalSink sink) {
		if (sink instanceof IDevice devc) {
			return getControlBridgeFromQuantity(devc);
		}
		else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * Only measuring and statistics devices can point at a bridge this way; every other device
	 * gives an empty set.
	 */
	private static Set<ISignalSink> getControlBridgeFromQuantity(IDevice devc){
		if (devc instanceof AMeasuringDevc asMeasurer) {
			return getControlBridgeFromQuantity(asMeasurer.getQuantity());
		}
		else if (devc instanceof StatisticsDevc asStat) {
			return getControlBridgeFromQuantity(asStat.getQuantity());
		}
		else {
			return Collections.emptySet();
		}
	}


	private static Set<ISignalSink> getControlBridgeFromQuantity(IQuantity q){
		// Only the first entry of the quantity's objects is inspected, and the result is a
		// one-element set only when that entry is a ControlBridge.
		if (q instanceof ObjectQuantity<?> asObjQuant) {
			//ignoring multiples because the function is only attend to detectors, and those have one input.
			IPyroObject potentialControlBridgeRef = asObjQuant.objects[0];
			if (potentialControlBridgeRef instanceof ControlBridge asBridge) {
				return Set.of(asBridge);
			}
			else {
				return Collections.emptySet();
			}
		}
		else {
			return Collections.emptySet();
		}
	}

	
	/**
	 * Narrows replacementObjs in place according to the kind of the old bridge; objects that are
	 * not bridges leave the set untouched. The checks run in order, so a bridge that is an
	 * activation takes the activation rule first. The detector rule applies only when one of the
	 * old connections is a logic output pin.
	 */
	public static <T extends IPyroObject> void filterIncompatibleBridges(T old, Set<T> replacementObjs, List<IOutPin> oldConnections) {
		if (old instanceof ControlBridge oldBridge) {
			boolean logicConnected = false;
			for (IOutPin oldOut : oldConnections) {
				if (oldOut instanceof ILogicOutPin) {
					logicConnected = true;
				}
			}
			if (oldBridge.isActivation()) {
				Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge)cb).isActivation());
			}
			else if (oldBridge.isDetector() && logicConnected){
				Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge)cb).isDetector());
			}
			else if(oldBridge.isMathControl()) {
				Util.keepIfNullOr(replacementObjs, cb -> ((ControlBridge)cb).isMathControl());
			}
		}
	}
	
	/**
	 * Makes the target pin's connections match the reference's by set difference. Example: target
	 * {a, b} and reference {b, c} disconnect a, then connect c, then fire one changedEvt. When
	 * both sets already match, nothing changes and no event fires.
	 */
	public static void restoreInPin(IPyroObject targetObj, IInPin targetInPin, IInPin refInPin) {
		Set<? extends IOutPin> targetConns = targetInPin.getConnections();
		Set<? extends IOutPin> refConns = refInPin.getConnections();
		
		List<IOutPin> toDisconnect = new ArrayList<>(2);
		List<IOutPin> toConnect = new ArrayList<>(2);
		
		for (IOutPin ref : refConns) {
			if (!targetConns.contains(ref)) {
				toConnect.add(ref);
			}
		}
		for (IOutPin target : targetConns) {
			if (!refConns.contains(target)) {
				toDisconnect.add(target);
			}
		}
		if (toDisconnect.isEmpty() && toConnect.isEmpty()) {
			return;
		}
		
		toDisconnect.forEach(targetInPin::disconnect);
		toConnect.forEach(targetInPin::connect);
		targetObj.changedEvt();
	}
	
	/**
	 * Holds two complete sink-to-source wirings: run applies the post state and undo reapplies the
	 * pre state.
	 */
	private static class UpdateActivationPinsOp{
		private final Map<ISignalSink, ISignalSource> d_preState;
		private final Map<ISignalSink, ISignalSource> d_postState;
		
		private UpdateActivationPinsOp(Map<ISignalSink, ISignalSource> preState, Map<ISignalSink, ISignalSource> postState) {
			d_preState = preState;
			d_postState = postState;
		}
		/**
		 * Each sink's input pin is cleared, then connected to its mapped source's first output
		 * pin. A null source leaves the sink unconnected. Every sink in the map fires changedEvt,
		 * even if its wiring ends up the same.
		 */
		private static void wireToSrc(Map<ISignalSink, ISignalSource> sinkToSrcMap) {
			for (Map.Entry<ISignalSink, ISignalSource> sinkSrcPair : sinkToSrcMap.entrySet()) {
				IInPin sinkPin = sinkSrcPair.getKey().getInputPin();
				sinkPin.disconnectAll();
				if (sinkSrcPair.getValue() != null) {
					IOutPin srcPin = sinkSrcPair.getValue().getOutputPins().get(0);
					sinkPin.connect(srcPin);
				}
				sinkSrcPair.getKey().changedEvt();
			}
		}
		
		private void undo() {
			wireToSrc(d_preState);
		}
		
		private void run() {
			wireToSrc(d_postState);
		}
	}
	
	public static void taskUpdateActivationPinsOp(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, 
			Map<ISignalSink, ISignalSource> preState, Map<ISignalSink, ISignalSource> postState) {
		UpdateActivationPinsOp task = new UpdateActivationPinsOp(preState, postState);
		Tasks.taskConvertToUndoOpAndPerform(undo, task::run, task::undo);
	}
	
	
	/**
	 * Returns false at once for an empty set. Otherwise, under one event pause, it checks each
	 * dependent of source. An input pin connected to any disabled pin loses those connections in
	 * an undoable step. A Ramp whose signal input uses a disabled pin is reset to its default
	 * input. The result is true if either happened at least once.
	 */
	public static boolean taskDisconnectDisabledPins(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, 
			PyroMod domain, IPyroObject source, Set<? extends IOutPin> disabledPins) {
		if (disabledPins.isEmpty()) return false;
		boolean disconnected[] = {false};
		
		try(IDomainObject.EventPause paused = domain.openPause()){
			DepSnapshot dss = domain.getDependencies(source);
			Set<Dependency> deps = dss.getDependents(source);
			for (Dependency dep : deps) {
				if (dep.source instanceof IInPin inPin) {
						final List<? extends IOutPin> connected = disabledPins.stream()
								.filter(inPin::isConnected)
								.toList();
					if (!connected.isEmpty()) {
						Set<IPyroObject> owners = dss.getAncestors(IPyroObject.class, dep.source);
						SignalsUtil.taskDisconnectPin(undo, inPin, connected, owners);
						disconnected[0] = true;
					}
				} else if (dep.source instanceof Ramp r){
					if (disabledPins.contains(((SignalInput)r.getInput()).input)) {
						Set<IPyroObject> owners = dss.getAncestors(IPyroObject.class, dep.source);
						r.taskSetInput(undo, r.getDefaultInput(), owners);
						disconnected[0] = true;
					}
				}
			}
		}
		return disconnected[0];
	}

	
	private static void taskDisconnectPin(UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
			IInPin inPin, List<? extends IOutPin> outPins, Collection<? extends IPyroObject> owners) {
		// run snapshots every current connection before removing the listed ones, and undo clears
		// the pin and reconnects that snapshot. So undo depends on run having gone first. Clearing
		// oldPins afterwards makes a later rerun take a fresh snapshot.
		var disconnector = new Object() {
			List<IOutPin> oldPins;
			
			private void run() {
				oldPins = new ArrayList<>(inPin.getConnections());
				outPins.forEach(inPin::disconnect);
				owners.forEach(IPyroObject::changedEvt);
			}
			
			private void undo() {
				inPin.disconnectAll();
				oldPins.forEach(inPin::connect);
				oldPins = null;
				owners.forEach(IPyroObject::changedEvt);
			}
		};
		
		Tasks.taskConvertToUndoOpAndPerform(undo, disconnector::run, disconnector::undo);
	}
	
	
}
