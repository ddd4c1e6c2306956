package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.actions.Undo;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;

public class HvacNode extends AHvacGeomComponent implements IImplicitGeomSrc, IEventObserver
{
	public HvacNode( String name )
	{
		super(name);
		setDefaults(this);
	}

	@Override
	public HvacNode clone() { return (HvacNode)super.clone(); }

	private void readObject( ObjectInputStream in )
	throws IOException, ClassNotFoundException
	{
		// Older streams may lack XYZ or NETWORK_ID. Filling them in after reading restores what
		// setDefaults would have set.
		in.defaultReadObject();

		// Fill in properties missing from the stream
		if( getProp("XYZ") == null )
		{
			setProp("XYZ", new UnitPoint3D(0,0,0, SI.METER));
		}
		if( !isPropDefined("NETWORK_ID") )
		{
			setProp("NETWORK_ID", null);
		}
	}

	public enum NodeType
	{
		/** An auto-defined node */
		AUTO(false),
		/** An internal node */
		INTERNAL(false),
		/** A node open to the ambient */
		AMBIENT(true),
		/** A node attached to a domain vent */
		VENT(true);

		NodeType( boolean terminal ) { this.terminal = terminal; }
		/**
		 * Terminal node types allow only one duct connection (see getOpenDuctCount).
		 */
		public final boolean terminal;
	}

	// Option "OPT_NODETYPE" properties

	public static final String OPT_NODETYPE = "OPT_NODETYPE";

	public static void setDefaults( HvacNode obj )
	{
		obj.setProp("TYPE_ID",     "NODE");
		obj.setProp("OPT_NODETYPE",    NodeType.AUTO);
		obj.setProp("FILTER_ID",       null);
		// LOSS always holds two entries: the inlet loss first, then the outlet loss.
		obj.setProp("LOSS",            Arrays.asList(new UnitDouble(0.0, Unit.ONE),
		                                             new UnitDouble(0.0, Unit.ONE)));
		obj.setProp("VENT_ID", null);
		obj.setProp("XYZ", new UnitPoint3D(0,0,0, SI.METER));
		obj.setProp("NETWORK_ID", null);
	}

	/**
	 * {@inheritDoc} HVAC nodes do not use DUCT_ID
	 */
	@Override
	public Object getProp( String key )
	{
		assert !key.equals("DUCT_ID");
		return super.getProp(key);
	}

	/**
	 * {@inheritDoc} HVAC nodes do not use DUCT_ID
	 */
	@Override
	public void setProp( String key, Object value )
	{
		assert !key.equals("DUCT_ID");
		super.setProp(key, value);
	}

	/**
	 * Attach this node to a model vent (also sets the node type to VENT)
	 * @param obj   the vent to attach to
	 */
	public void setVent( Vent obj )
	{
		// VENT_ID and the VENT node type are always set together. setNodeType clears the vent, so
		// a node only holds a vent while its type is VENT.
		assert obj != null;
		pauseUpdates();
		setProp("VENT_ID", obj);
		setProp(OPT_NODETYPE, NodeType.VENT);
		resumeUpdates();
	}

	/**
	 * Get the attached vent
	 * @return   the attached vent (may be null)
	 */
	public Vent getVent()
	{
		return (Vent)getProp("VENT_ID");
	}

	/**
	 * @see IPyroGeomSrc
	 */
	@Override
	public Collection<IPyroGeomSrc> getDefiningObjs( Collection<IPyroGeomSrc> objs )
	{
		if( getNodeType() == NodeType.VENT && getVent() != null )
		{
			objs.add(getVent());
		}
		return objs;
	}

	/**
	 * Get the terminal loss properties
	 * @return   the inlet & outlet loss fractions
	 */
	public List<UnitDouble> getTerminalLoss()
	{
		List<UnitDouble> loss = (List<UnitDouble>)getProp("LOSS");
		return loss;
	}

	/**
	 * Set the terminal loss properties
	 * @param inLoss   the inlet loss fraction
	 * @param outLoss   the outlet loss fraction
	 */
	public void setTerminalLoss( UnitDouble inLoss, UnitDouble outLoss )
	{
		List<UnitDouble> loss = Arrays.asList(inLoss, outLoss);
		setProp("LOSS", loss);
	}

	/**
	 * Set the node type
	 * @param type   the node type
	 */
	public void setNodeType( NodeType type )
	{
		// A vent node can only be made through setVent, because this method always clears VENT_ID.
		assert type != NodeType.VENT;
		pauseUpdates();
		setProp(OPT_NODETYPE, type);
		setProp("VENT_ID", null);
		resumeUpdates();
	}

	/**
	 * Get the node type
	 * @return   the node type
	 */
	public NodeType getNodeType()
	{
		return (NodeType)getProp(OPT_NODETYPE);
	}

	public NodeType getFinalNodeType( int numDucts )
	{
		NodeType type = getNodeType();
		if( type != NodeType.AUTO )
		{
			return type;
		}
		// An AUTO node with exactly one duct resolves to AMBIENT; with any other count, including
		// zero, it resolves to INTERNAL.
		if( numDucts == 1 )
		{
			return NodeType.AMBIENT;
		}
		return NodeType.INTERNAL;
	}

	public boolean isNodeTerminal()
	{
		// This uses the stored type, so an AUTO node is never reported as terminal here, even when
		// it has one duct.
		return getNodeType().terminal;
	}

	/**
	 * Set a filter component at the node
	 * @param obj   the filter
	 */
	public void setFilter( HvacFilter obj )
	{
		setProp("FILTER_ID", obj);
	}

	/**
	 * Get the filter at the node (may be null)
	 * @return   the filter object
	 */
	public HvacFilter getFilter()
	{
		return (HvacFilter)getProp("FILTER_ID");
	}

	@Override
	public void takeDepSnapshot( DepList deps )
	{
		super.takeDepSnapshot(deps);
		addDep(deps, "VENT_ID");
		addDep(deps, "FILTER_ID");
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs )
	{
		super.removeInvalidReplacements(old, objs);

		if( old instanceof Vent )                Util.keepIfNullOrMatchesType(objs, Vent.class);
		else if( old instanceof HvacFilter )     Util.keepIfNullOrMatchesType(objs, HvacFilter.class);
		else if( old instanceof HvacDuct )       Util.keepIfNullOrMatchesType(objs, HvacDuct.class);
	}

	@Override
	public void taskReplaceDep( UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo, IPyroObject old, IPyroObject replacement )
	{
		     if( old instanceof Vent )        Tasks.taskReplaceRef(undo, Vent.class,       old, replacement, obj -> {
		                                                    // If the vent is replaced by null, the node falls
		                                                    // back to AMBIENT and VENT_ID is cleared.
		                                                    if( obj != null ) {  setVent(obj);  } else { setNodeType(NodeType.AMBIENT); }});
		else if( old instanceof HvacFilter )  Tasks.taskReplaceRef(undo, HvacFilter.class, old, replacement, this::setFilter);
		else                                  super.taskReplaceDep(undo, old, replacement);
	}

	@Override
	protected void addToDomain( PyroMod domain, IPyroObject parent )
	{
		super.addToDomain(domain, parent);
		domain.getEvents().addObserverInDomain(this, Vent.class,
				false, false, EventChannel.EVT_GENERAL);
	}

	@Override
	protected void removeFromDomain( PyroMod domain )
	{
		domain.getEvents().removeObserverInDomain(this);
		super.removeFromDomain(domain);
	}

	private static final Predicate<Object> s_ignoreSel = Filters.reject(PyroMod.EVT_SEL);

	// IEventObserver

	@Override
	public void update( Events events )
	{
		if( events.isChanged(getVent(), s_ignoreSel) )
		{
			changedEvt();
		}
	}

	/**
	 * Get the node location (the vent center for vent nodes)
	 */
	public Point3d getLocation()
	{
		if( getNodeType() == NodeType.VENT )
		{
			Vent v = getVent();
			// A VENT node takes its position from the vent's bounds center; its XYZ value is
			// ignored.
			return v.getBounds().getCenter();
		}
		return ((UnitPoint3D)getProp("XYZ")).getPoint3dValue(Geometry.LU);
	}

	public void setLocation( Point3d p )
	{
		setLocation(new UnitPoint3D(p, Geometry.LU));
	}

	public void setLocation( UnitPoint3D p )
	{
		setProp("XYZ", p);
	}

	private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0xFF8000), 15);

	@Override
	public DisplayGeom getDisplayGeom( IDisplayProps props )
	{
		IGeomNode geom = getGeom();
		return new DisplayGeom(geom, s_primProps);
	}

	// IModelObj

	@Override
	public IModelObj getRestoreObject()
	{
		return (IModelObj)clone();
	}

	@Override
	public void imprint( IModelObj obj )
	{
		if( obj instanceof HvacNode )
		{
			HvacNode node = (HvacNode)obj;
			pauseUpdates();
			super.imprint(node);
			resumeUpdates();
		}
		else
		{
			assert false;
		}
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getNodeGeom());
	}

	public IGeom getNodeGeom()
	{
		return new Point(getLocation());
	}

	@Override
	public void setGeom( IGeomNode geom )
	{
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom( IGeom geom )
	{
		// A VENT node cannot be moved, because its location follows the vent. Anything that is not
		// a Point is ignored.
		if( geom instanceof Point && getNodeType() != NodeType.VENT )
		{
			Point p = (Point)geom;
			setLocation(p.loc);
		}
	}

	/**
	 * Get the number of allowed open duct connections
	 * @param numDucts   the number of ducts at the node
	 * @return   the number of allowed open conections
	 */
	public int getOpenDuctCount( int numDucts )
	{
		switch( getNodeType() )
		{
			case AUTO:
			case INTERNAL:
				// An unfiltered internal or auto node has no limit on connections. A filter limits
				// it to two ducts, so 1 existing duct leaves 1 open.
				return (getFilter() == null) ? Integer.MAX_VALUE : (2 - numDucts);
			case AMBIENT:
			case VENT:
				// Terminal nodes take exactly one duct. The result is negative when the node is
				// over the limit, for example -1 with 2 ducts.
				return 1 - numDucts;
			default:
				return 0;
		}
	}

	private static final long serialVersionUID = 1414663300556603303l;
}
