/*
 * Models a faced solid or shell with per-face surfaces, builds its display geometry, and carves
 * away nearby enabled holes with Boolean operations. getDisplayGeom and intersectHoles both go
 * through constructIsectDisplay, which flattens each hole once and passes everything to the
 * recursive static subtractHoles. That method walks the node's own geometry pieces and then its
 * children, keeping a running offset into the per-face property source so every face keeps its
 * properties after the cut. Per-piece results collect in a DisplayBuilder and are spliced back
 * into one node with the identity transform. Setters compare before storing and call changedEvt
 * only on a real change; appearance or color events on used surfaces also trigger it.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.ObstFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.IPyroDisplayProps;
import eltabex.gui.actions.Undo;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.LWArray;
import eltabex.util.Util;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.BooleanOp;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * Also observes domain events so that surface appearance changes reach this object through update.
 */
public class Obstruction extends AFDSObject implements IObstruction, IEventObserver {
    static final long serialVersionUID = 1L;
    /**
     * May hold a bare IGeom after reading a stream older than version 87; readObject converts it
     * to an IGeomNode, and getGeom casts it without checking.
     */
    private Object d_geom;
    /**
     * Surfaces in LWArray form, holding either one surface for all faces or one per face, as
     * setSurfaces asserts; getSurfaces converts it back to a Surface[].
     */
    private Object d_surfaces;
    private String d_objectType;
    private BIMType d_bimType;
    private ImportType d_importType;
    
    /**
     * Only read by readObject for streams older than version 87, where its UV source is moved into
     * the geometry node and the field is then cleared.
     */
    @Deprecated
    private Object d_texMapper;
    
    @SkipDep
    private TexOrigin d_texOrigin;
    
    @SkipDep
    private UnitDouble d_bulkDensity;
    
    /**
     * Distinct surfaces, computed lazily; transient, so readObject must recreate it, and
     * setSurfaces clears it.
     */
    transient private SoftCachedValue<Set<Surface>> d_uniqueSurfs = new SoftCachedValue<>();
    
    /**
     * Face count filled in by getNumFaces; setGeom resets it to null so the next call recounts.
     */
    private transient Integer d_cachedNumFaces = null;
    
    /**
     * Defaults to no object type and the UNKNOWN BIM type.
     */
    public Obstruction(String name, IGeomNode geom, Surface[] surfs) {
        this(name, geom, surfs, null, BIMType.UNKNOWN);
    }

    public Obstruction(String name, IGeomNode geom, Surface[] surfs, String objectType, BIMType bimType) {
        super(name);
        d_geom = geom;
        d_surfaces = LWArray.newArray(surfs);
        d_texOrigin = TexOrigin.defaultWorld();
        d_objectType = objectType;
        d_bimType = bimType;
        // The import type starts out derived from the BIM type; later changes to either are
        // independent.
        d_importType = ImportType.fromBIMType(bimType);
        d_bulkDensity = null;
        // Sets the flag bits in 92; that value passes the 0xfd mask of filterOptions unchanged.
        setOptions(92, true);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Deserialization runs no field initializers for transient fields, so the cache must be
        // recreated here; d_cachedNumFaces is left null and is recounted on demand.
        d_uniqueSurfs = new SoftCachedValue<>();
        
        in.defaultReadObject();
        
        // The migrations are cumulative: a stream older than 87 passes through all three blocks in
        // order.
        int version = EltaBexObjectInputStream.getVersion(in);
        if (version<87) {
            // The legacy UV source is captured before the field is cleared so it can be moved into
            // the geometry node.
            @SuppressWarnings("unchecked")
            IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_texMapper;
            d_texMapper = null;
            if (d_geom instanceof IGeom) {
                d_geom = GeomNodeUtil.newNode((IGeom) d_geom, Elements.NONE);
            } else {
                assert d_geom instanceof IGeomNode;
            }
            
            // Elements.NO_UV, compared by identity, means there are no legacy UVs to carry over;
            // otherwise each primitive's UVs come from the old source under the set name uvset.
            if (uvSrc != Elements.NO_UV) {
                final IElemSource<Point2d> uv = uvSrc;
                d_geom = ((IGeomNode) d_geom).applyUVElements("uvset", (pix, oldUV) -> uv.getPrimSource(pix));
            }
            
            d_geom = ((IGeomNode) d_geom).prune();
        }
        
        if (version<130) {
            // bim type didn't exist until this version
            d_bimType = BIMType.UNKNOWN;
        }
        
        if (version<167) {
            // import type added
            d_importType = ImportType.fromBIMType(d_bimType);
            
            // The object type is dropped for these older streams, so getObjectType returns null
            // until it is set again.
            d_objectType = null;
        }
    }
    
    @Override
    public Object clone() {
        // Gives the clone a surface container rebuilt from getSurfaces() and the result of
        // d_uniqueSurfs.clone() rather than the same cache reference; if d_surfaces was null, the
        // domain default surface is stored explicitly.
        Obstruction clone = (Obstruction) super.clone();
        Surface[] surfs = getSurfaces();
        clone.d_surfaces = LWArray.newArray(surfs);
        
        clone.d_uniqueSurfs = d_uniqueSurfs.clone();
        return clone;
    }
    
    @Override
    public void getCustomFDSTypes(
            Collection<String>                                      recTypes
    ) {
        recTypes           .add("OBST");
    }
    
    @Override
    public boolean isControllable() {
        return true;
    }
    
    @Override
    public UnitDouble getBulkDensity() {
        return d_bulkDensity;
    }
    
    @Override
    public void setBulkDensity(
            UnitDouble                                              dens
    ) {
        // Unchanged values return before changedEvt, so listeners see only real changes; the other
        // setters follow the same pattern.
        if (theUtil.equal(dens, d_bulkDensity)) return;
        d_bulkDensity = dens;
        changedEvt();
    }
    
    @Override
    public String getObjectType() {
        return d_objectType;
    }
    
    @Override
    public void setObjectType(
            String                                                          type
    ) {
        if (theUtil.equal(type, d_objectType)) return;
        d_objectType = type;
        changedEvt();
    }
    
    @Override
    public ImportType getImportType() {
        return d_importType;
    }
    
    @Override
    public void setImportType(
            ImportType                                                  type
    ) {
        // Enum values compare by identity, so identity is enough to detect a change.
        if (type==d_importType) return;
        d_importType = type;
        changedEvt();
    }
    
    @Override
    public BIMType getBIMType() {
        return d_bimType;
    }
    
    @Override
    public IModelObj getRestoreObject() {
        // The restore snapshot is a clone, so later edits to this object do not alter it.
        return ((Obstruction) this.clone());
    }
    
    @Override
    public void imprint(IModelObj obj) {
        if (obj instanceof Obstruction) {
            Obstruction refObst = (Obstruction) obj;
            // pauseUpdates and resumeUpdates bracket the base imprint and the six setters, each of
            // which may call changedEvt.
            pauseUpdates();
            super.imprint(obj);
            
            setSurfaces(refObst.getSurfaces());
            setObjectType(refObst.getObjectType());
            setBIMType(refObst.getBIMType());
            setImportType(refObst.getImportType());
            setBulkDensity(refObst.getBulkDensity());
            setTextureOrigin(refObst.getTextureOrigin());
            
            resumeUpdates();
        } else {
            // Only Obstruction sources are handled; any other type changes nothing and only trips
            // the assertion when assertions are enabled.
            assert false;
        }
    }
    
    @Override
    public void setBIMType(
            BIMType                                                 type
    ) {
        if (type==d_bimType) return;
        d_bimType = type;
        changedEvt();
    }
    
    /**
     * Clears bit 0x02 and every bit above 0xff; for example 0x103 becomes 0x01.
     */
    private static int filterOptions(int options) {
        return (options & 0xfd);
    }
    
    /**
     * Setting, testing and listing flags all pass through the same mask, so bit 0x02 can never be
     * set through these methods or appear in getSetOptions.
     */
    @Override public void setOptions(
            int                                                                 options,
            boolean                                                             set
    ) {
        setFlags(filterOptions(options), set);
    }
    
    @Override public boolean getOptions(
            int                                                                 options
    ) {
        return testFlags(filterOptions(options));
    }
    
    @Override
    public int getSetOptions() {
        return filterOptions(super.getSetFlags());
    }
    
    @Override
    public TexOrigin getTextureOrigin() {
        return d_texOrigin;
    }
    
    @Override
    public void setTextureOrigin(
            TexOrigin                                               origin
    ) {
        // equals is called on the current origin, so d_texOrigin must be non-null here; the
        // constructor starts it at the world default.
        if (d_texOrigin.equals(origin)) return;
        d_texOrigin = origin;
        changedEvt();
    }
    
    @Override
    public int getNumFaces() {
        // Counts primitives of kind 1, the same count that setSurfaces checks a per-face surface
        // array against.
        if (d_cachedNumFaces==null) {
            d_cachedNumFaces = getGeom().getNumPrims(1);
        }
        return d_cachedNumFaces;
    }
    
    @Override
    public IFDSObjProps getFragGenerator() {
        // Each call returns a fresh adapter bound to this obstruction; it reads surfaces and
        // colors when asked, not when it is created.
        return new FragGen();
    }
    
    /**
     * Exposes per-face surface and color, and the thickening flag, to the rasterizer.
     */
    private class FragGen implements IFDSObjProps {
        public FragGen() {
        }
        
        @Override
        public IFragGenerator getFragGenerator(
                RasterizationOptions                                                                rastOptions
        ) {
            return new ObstFragGenerator(Obstruction.this, rastOptions);
        }
        
        @Override 
        public FaceProps getFace(
                int                                                                     ix
        ) {
            Surface[] surfs = Obstruction.this.getSurfaces();
            // A single surface applies to every face; otherwise ix indexes the per-face array. For
            // example, surfaces [A] with ix 5 give A, and [A, B, C] with ix 2 give C.
            Surface surf = (surfs.length>1) ? surfs[ix] : surfs[0];
            Color[] colors = Obstruction.this.getColors();
            // Colors use the opposite test: exactly one color applies to all faces, and any other
            // length is indexed by ix.
            Color color = (colors.length==1) ? colors[0] : colors[ix];
            return new FaceProps(surf, color);
        }
        
        @Override
        public boolean thickenEnabled() {
            // Thickening follows flag bit 1.
            return Obstruction.this.getOptions(1);
        }
    }
    
    @Override
    public List<Pair<IObstruction, IHole>> intersectHoles(
            Supplier<Collection<? extends IHole>>                                                                   getNearHoles,
            Predicate<IHole>                                                                                        getHoleGeom,
            Surface                                                                                                 fillSurf
    ) {
        // Collects one pair per non-empty intersection piece and, at the end, the obstruction with
        // its holes removed, paired with null.
        List<Pair<IObstruction, IHole>> result = new ArrayList<>();
        
        // This just constructs the new obstruction to represent the hole-obst intersection.
        BiConsumer<IHole, DisplayGeom> addHole = (hole, display) -> {
            // Empty pieces are dropped; otherwise a clone keeps this obstruction's settings but
            // takes the piece geometry, with surfaces and colors derived by
            // GeomUtil.getSurfsAndColors from the piece's per-face props and fillSurf.
            // subtractHoles calls this once per hole for each geometry piece and each child, so
            // one hole can yield several pairs.
            int numFaces = display.node.getNumPrims(1);
            if (numFaces==0) return;
            Obstruction clone = (Obstruction) clone();
            clone.setGeom(display.node);
            
            Pair<Surface[], Color[]> surfsAndColors = GeomUtil.getSurfsAndColors(numFaces, display.props, fillSurf);
            clone.setSurfaces(surfsAndColors.v1);
            clone.setColors(surfsAndColors.v2);
            result.add(new Pair<>(clone, hole));
        };
        
        // this gives us the geometry positive - i.e., we keep any portions of the holes that fall within
        // this obstruction - along w/ the positive obstruction props.
        DisplayGeom posGeom = constructIsectDisplay(getNearHoles,
                                                    getHoleGeom,
                                                    addHole,
                                                    () -> getDisplayProps(true),
                                                    oprops -> getInnerProps(fillSurf, oprops, true));
        
        // Null comes back when flag bit 4 is off, no near hole is supplied, nothing was cut, or
        // the Boolean step threw; in each case the result is an empty list.
        if (posGeom==null) return Collections.emptyList();
        
        // The remainder after subtraction is added last, with a null hole.
        addHole.accept(null, posGeom);
        return result;
    }
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        // Only IPyroDisplayProps supply the fill surface, hole filter, proximity search and
        // force-all-surfaces flag; any other props get defaults.
        Optional<IPyroDisplayProps> pyroProps = (drawProps instanceof IPyroDisplayProps) ? Optional.of((IPyroDisplayProps) drawProps) : Optional.empty();
        Surface fillSurf = pyroProps.map(p -> p.getFillSurface(this)).orElse(null);
        // A rasterized display, when FDSUtil returns one, takes precedence over exact geometry and
        // hole subtraction.
        DisplayGeom disp = FDSUtil.getRastDisplay(pyroProps.orElse(null), this, getTextureOrigin());
        if (disp==null) {
            Predicate<IHole> holeFilter = pyroProps.map(p -> p.getHoleFilter(this)).orElse(Filters.alwaysTrue());
            // Without pyro props, or when the filter is the always-false filter, the supplier
            // yields an empty list, so constructIsectDisplay returns null without running a
            // proximity search.
            Supplier<Collection<? extends IHole>> getHoles =
                    (!pyroProps.isPresent() || Filters.alwaysFalse(holeFilter)) ?
                            () -> Collections.emptyList() :
                            () -> {
                                IPyroDisplayProps p = pyroProps.get();
                                // Near objects are narrowed to enabled IHole instances that also
                                // pass the filter.
                                return theUtil.filter(p.getGeomProximity(this).getNearObjs(this),
                                                      IHole.class,
                                                      Predicates.and(h -> h.isEnabled(), holeFilter));
                            };
            
            IPropsSrc obstProps = getDisplayProps(pyroProps.map(p -> p.forceAllObstFaceSurfs(this)).orElse(false));
            // The always-false predicate and null consumer mean that only subtraction runs and no
            // intersection pieces are collected.
            disp = constructIsectDisplay(getHoles,
                                         Predicates.alwaysFalse(),
                                         null,
                                         () -> obstProps,
                                         oprops -> getInnerProps(fillSurf, oprops, false));
            // When no hole cut anything, the display falls back to the plain geometry with UVs
            // finalized for the texture origin.
            if (disp==null) {
                IGeomNode node = FDSUtil.finalizeUVElements(getGeom(), d_texOrigin);
                disp = new DisplayGeom(node, obstProps);
            }
        }
        
        // Inner props are recomputed from the final props, so a uniform result uses its single
        // face props.
        IPrimProps innerProps = getInnerProps(fillSurf, disp.props, false);
        int options = 0;
        // Flag bit 32 of this object becomes bit 1 of the PyroDisplayGeom options.
        if (getOptions(32)) {
            options |= 1;
        }
        disp = new PyroDisplayGeom(disp, innerProps, options);
        return disp;
    }
    
    /**
     * Chooses the props for faces exposed by a cut. Uniform obstruction props give their one props
     * value; otherwise a fill surface gives a face with that surface and its color, with the color
     * left null when surfaces act as materials; with no fill surface the face is black with no
     * surface.
     */
    protected IPrimProps getInnerProps(Surface fillSurf, IPropsSrc obstProps, boolean surfsAsMats) {
        if (obstProps instanceof UniformProps) return obstProps.get(0);
        
        if (fillSurf!=null) {
            Color color = (surfsAsMats) ? null : fillSurf.getColor();
            return new IPrimProps.Face(color, fillSurf, 0);
        }
        
        return new IPrimProps.Face(Color.BLACK, null, 0);
    }
    
    /**
     * Pairs a hole with its flattened pieces, computed once per display and reused for every
     * geometry piece and child of the obstruction.
     */
    private static class HoleInfo {
        public IHole hole;
        public final List<GeomNodeUtil.QuickFlatten> geom;
        
        public HoleInfo(IHole hole, List<GeomNodeUtil.QuickFlatten> geom) {
            this.hole = hole;
            this.geom = geom;
        }
    }
    
    /** Contains both the code for subtracting holes from obst and for obtaining the intersection geometry.  Which it's
     * doing depends on the functions passed in. */
    private DisplayGeom constructIsectDisplay(Supplier<Collection<? extends IHole>>             getNearHoles,
                                              Predicate<IHole>                                  getHoleGeom,
                                              BiConsumer<IHole, DisplayGeom>                    holeGeometry,
                                              Supplier<IPropsSrc>                               getObstProps,
                                              Function<IPropsSrc, IPrimProps>                   getInnerProps
    ) {
        // Nothing is done unless flag bit 4 is set; even when it is set, null means nothing
        // changed.
        if (getOptions(4)) {
            try {
                // Holes are fetched lazily, so the proximity search runs only when the flag allows
                // it.
                Collection<? extends IHole> nearHoles = getNearHoles.get();
                if (nearHoles.isEmpty()) return null;
                
                IPropsSrc obstProps = getObstProps.get();
                // Every hole face shares this one props value, derived from the obstruction props.
                IPrimProps holeProps = getInnerProps.apply(obstProps);
                List<HoleInfo> holeGeoms = new ArrayList<>(nearHoles.size());
                for (IHole hole : nearHoles) {
                    holeGeoms.add(new HoleInfo(hole, GeomUtil.flatten(hole.getGeom())));
                }
                
                IGeomNode node = getGeom();
                // The root node starts at prop offset 0; recursion into its children moves the
                // offset forward.
                DisplayGeom dispGeom = subtractHoles(getSetFlags(),
                                                     node,
                                                     obstProps,
                                                     0,  // propOffset
                                                     holeGeoms,
                                                     holeProps,
                                                     getHoleGeom,
                                                     holeGeometry);
                if (dispGeom==null) return null;
                // UVs are finalized only after all cuts, so the texture origin applies to the
                // final faces.
                return new DisplayGeom(FDSUtil.finalizeUVElements(dispGeom.node, d_texOrigin), dispGeom.props);
            } catch (Throwable t) {
                System.err.printf("Error subtracting holes: obst=%s%n", getName());
                t.printStackTrace();
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Gives each distinct IPrimProps the next integer id the first time it is seen, because
     * newPropFunc returns the map size before insertion; props P, Q, P, H become ids 0, 1, 0, 2.
     * Sharing one map between the obstruction and hole models keeps their ids consistent, and
     * addDisplay reads the id back from each face's first group.
     */
    public static Model toModel(TransformInfo xform,
                                IGeom geom,
                                Map<IPrimProps, Integer> propIdMap,
                                IPropsSrc props,
                                int propOffset,
                                IPropertySet elements,
                                int elemOffset
    ) {
        Function<IPrimProps, Integer> newPropFunc = prop -> propIdMap.size();
        BiFunction<Integer, IPrimProps, Integer> getFaceId = (ix, fprops) -> propIdMap.computeIfAbsent(fprops, newPropFunc);
        return GeomUtil.toModel(xform,
                                geom,
                                getFaceId,
                                props,
                                propOffset,
                                elements,
                                elemOffset);
    }
    
    /**
     * Returns null when neither the node's own pieces nor any child changed; otherwise it returns
     * a rebuilt node with the transform baked into the geometry. Props are laid out as the node's
     * own primitives first, then each child's primitives in order, starting at obstPropOffset.
     */
    private static DisplayGeom subtractHoles(int                                                                                    obstOptions,
                                             IGeomNode                                                                              obstGeom,
                                             IPropsSrc                                                                              obstProps,
                                             int                                                                                    obstPropOffset,
                                             List<HoleInfo>                                                                         holeGeoms,
                                             IPrimProps                                                                             holeProps,
                                             Predicate<IHole>                                                                       getHoleGeom,
                                             final BiConsumer<IHole, DisplayGeom>                                                   holeGeometry
    ) {
        // oPropOffset remembers where this node's props begin, while obstPropOffset then runs
        // forward over pieces and children.
        final int oPropOffset = obstPropOffset;
        
        final DisplayBuilder builder = new DisplayBuilder(obstGeom, obstProps, oPropOffset);
        
        TransformInfo ti = obstGeom.getLocalTransform().getInfo();
        
        int obstElemOffset = 0;
        // Each flattened piece ends in exactly one builder add or skip, in order, which keeps the
        // builder's slot index aligned with oldGeoms.
        for (IGeom geom : builder.oldGeoms) {
            subtractHoles(obstOptions, ti, geom, obstProps, obstPropOffset, builder.oldElems, obstElemOffset, holeGeoms, holeProps, builder, getHoleGeom, holeGeometry);
            
            int nprims = geom.getNumPrims(1);
            obstPropOffset += nprims;
            obstElemOffset += nprims;
        }
        // The node's own prop span, measured before the children advance obstPropOffset.
        int numGeomPrims = obstPropOffset-oPropOffset;
        
        // Children are moved into this node's frame first, because the rebuilt node uses the
        // identity transform.
        List<IGeomNode> tchildren = new ArrayList<>(obstGeom.getChildren().size());
        for (IGeomNode child : obstGeom.getChildren()) {
            tchildren.add(child.quickTransform(ti));
        }
        
        List<ModifiedChild> modChildren = null;
        for (int m=0; m<tchildren.size(); ++m) {
            IGeomNode child = tchildren.get(m);
            DisplayGeom mchild = subtractHoles(obstOptions, child, obstProps, obstPropOffset, holeGeoms, holeProps, getHoleGeom, holeGeometry);
            // A child's span in the prop source is its kind-7 primitive count, whether or not it
            // changed.
            int ncprims = child.getNumPrims(7);
            if (mchild!=null) {
                if (modChildren==null) modChildren = new ArrayList<>();
                modChildren.add(new ModifiedChild(mchild.node, mchild.props, m, obstPropOffset, ncprims));
            }
            obstPropOffset += ncprims;
        }
        
        if (!builder.isModified() && modChildren==null) {
            return null;
        }
        
        PropsBuilder newProps = new PropsBuilder();
        
        IPropertySet newElems;
        IGeom newGeom;
        // When some piece changed, props and elements are rebuilt piece by piece in slot order,
        // each sized by that piece's primitive count.
        if (builder.isModified()) {
            // subtractHoles() updated the builder
            ElementsBuilder elemsBuilder = new ElementsBuilder();
            for (int m=0; m<builder.geoms.size(); ++m) {
                IGeom g = builder.geoms.get(m);
                final int pcount = g.getNumPrims(7);
                IPropsSrc p = builder.props.get(m);
                newProps.add(p, pcount);
                for (Map.Entry<Elements.ElemProp<?>, IElemSource<?>> entry : builder.elems.get(m).entrySet()) { 
                    elemsBuilder.add(entry.getKey(), entry.getValue(), pcount);
                }
                for (Map.Entry<String, IElemSource<Point2d>> entry : builder.uvElems.get(m).entrySet()) {
                    elemsBuilder.addUV(entry.getKey(), entry.getValue(), pcount);
                }
                elemsBuilder.next(pcount);
            }
            
            newElems = elemsBuilder.finish();
            newGeom = thunderheadeng.geometry.objs.GeomUtil.group(builder.geoms);
        } else {
            // When the node's own geometry is unchanged, its transform is baked in and its
            // original slice of props is reused.
            newGeom = obstGeom.getLocalGeom().transform(ti, 0);
            newElems = Elements.transform(obstGeom.getLocalElements(), ti);
            newProps.add(obstProps.subset(oPropOffset, numGeomPrims), numGeomPrims);
        }
        
        if (modChildren!=null) {
            // splice the modified children in place of the originals, keeping props aligned
            List<IGeomNode> newChildren = new ArrayList<>(tchildren.size());
            // For example, with 6 own props and children A (4 props) and B (8 props) where only B
            // changed: poffset starts at 6, A keeps props 6 to 9, B's new props replace 10 to 17,
            // poffset ends at 18, and the trailing slice covers 0 props.
            int poffset = oPropOffset+numGeomPrims;
            int coffset = 0;
            for (ModifiedChild mchild : modChildren) {
                newChildren.addAll(tchildren.subList(coffset, mchild.childIx));
                
                // Unmodified children between the previous change and this one keep their original
                // props.
                int nuprops = mchild.propBegin-poffset;
                newProps.add(obstProps.subset(poffset, nuprops), nuprops);
                poffset += nuprops;
                
                newChildren.add(mchild.node);
                newProps.add(mchild.props, mchild.node.getNumPrims(7));
                
                coffset = mchild.childIx+1;
                // The replaced child's original props are skipped so later slices stay aligned.
                poffset += mchild.nSkippedProps;
            }
            
            newChildren.addAll(tchildren.subList(coffset, tchildren.size()));
            
            newProps.add(obstProps.subset(poffset, obstPropOffset-poffset), obstPropOffset-poffset);
            
            tchildren = newChildren;
        } else {
            // When no child changed, all child props, from the end of the own props up to
            // obstPropOffset, are copied as one slice; in the example above that is 12 props
            // starting at offset 6.
            int numChildPrims = obstPropOffset - numGeomPrims - oPropOffset;
            newProps.add(obstProps.subset(oPropOffset+numGeomPrims, numChildPrims), numChildPrims);
        }
        
        // The identity transform is correct here because every piece and child was already
        // transformed by ti.
        IGeomNode newNode = GeomNodeUtil.newNode(TransformUtil.IDENTITY, newGeom, newElems, tchildren);
        return new DisplayGeom(newNode, newProps.finalizeProps());
    }
    
    /**
     * childIx is the child's slot in the list, propBegin its first index in the parent's prop
     * source, and nSkippedProps the count of original props its new props replace.
     */
    private static class ModifiedChild {
        public final IGeomNode node;
        public final IPropsSrc props;
        public final int childIx;
        public final int propBegin;
        public final int nSkippedProps;
        
        public ModifiedChild(IGeomNode node, IPropsSrc props, int childIx, int propBegin, int nSkippedProps) {
            this.node = node;
            this.props = props;
            this.childIx = childIx;
            this.propBegin = propBegin;
            this.nSkippedProps = nSkippedProps;
        }
    }
    
    /**
     * Accumulates the rewritten geometry pieces of one node. It stays unmodified until the first
     * add, which copies every piece with the transform baked in, slices props and elements by
     * primitive count, and then overwrites the current slot; skip only advances the slot, so calls
     * must arrive in piece order.
     */
    private static class DisplayBuilder {
        public final ITransform oldXform;
        public final List<IGeom> oldGeoms;
        public final IPropertySet oldElems;
        public final IPropsSrc oldProps;
        private int geomIx = 0;
        
        // these are non-null when the builder has been modified
        public List<IGeom> geoms = null;
        public List<Map<Elements.ElemProp<?>, IElemSource<?>>> elems = null;
        public List<Map<String, IElemSource<Point2d>>> uvElems = null;
        public List<IPropsSrc> props = null;
        
        public DisplayBuilder(IGeomNode node, IPropsSrc oldProps, int propOffset) {
            this.oldXform = node.getLocalTransform();
            this.oldGeoms = thunderheadeng.geometry.objs.GeomUtil.flatten(node.getLocalGeom());
            this.oldElems = node.getLocalElements();
            // Keeps only the props that belong to this node's own geometry, starting at
            // propOffset.
            this.oldProps = oldProps.subset(propOffset, node.getLocalGeom().getNumPrims(7));
        }
        
        public void add(IGeom geom, IPropertySet elems, IPropsSrc props) {
            if (this.geoms==null) {
                this.geoms = new ArrayList<>(oldGeoms.size());
                // The four lists are always created together, so checking geoms alone decides
                // isModified.
                assert this.elems==null && this.props==null && uvElems==null;
                this.elems = new ArrayList<>(oldGeoms.size());
                this.uvElems = new ArrayList<>(oldGeoms.size());
                this.props = new ArrayList<>(oldGeoms.size());
                int poffset = 0;
                TransformInfo ti = oldXform.getInfo();
                IPropertySet telems = Elements.transform(oldElems, ti);
                for (int m=0; m<oldGeoms.size(); ++m) {
                    IGeom g = oldGeoms.get(m).transform(ti, 0);
                    this.geoms.add(g);
                    int numPrims = g.getNumPrims(7);
                    this.props.add(oldProps.subset(poffset, numPrims));
                    this.elems.add(toMap(telems, poffset, numPrims));
                    this.uvElems.add(toUVMap(telems, poffset, numPrims));
                    poffset += numPrims;
                }
            }
            
            // Overwrites the current slot with the cut piece, whose elements are already in its
            // own frame, so they are sliced from 0.
            this.geoms.set(this.geomIx, geom);
            this.props.set(this.geomIx, props);
            int numPrims = geom.getNumPrims(7);
            this.elems.set(this.geomIx, toMap(elems, 0, numPrims));
            this.uvElems.set(this.geomIx, toUVMap(elems, 0, numPrims));
            ++this.geomIx;
        }
        
        /**
         * Slices every element property to the range from poffset to poffset plus numPrims.
         */
        private static Map<Elements.ElemProp<?>, IElemSource<?>> toMap(IPropertySet telems, int poffset, int numPrims) {
            Map<Elements.ElemProp<?>, IElemSource<?>> elemMap = new HashMap<>();
            for (Elements.ElemProp<?> prop : Elements.getAllElemProps()) {
                elemMap.put(prop, telems.get(prop).subset(poffset, numPrims));
            }
            return elemMap;
        }
        
        /**
         * Slices each named UV set to the same range.
         */
        private static Map<String, IElemSource<Point2d>> toUVMap(IPropertySet telems, int poffset, int numPrims) {
            Map<String, IElemSource<Point2d>> elemMap = new HashMap<>();
            for (Map.Entry<String, IElemSource<Point2d>> entry : telems.get(Elements.UV).entrySet()) {
                elemMap.put(entry.getKey(), entry.getValue().subset(poffset, numPrims));
            }
            return elemMap;
        }
        
        public void skip() {
            ++geomIx;
        }
        
        public boolean isModified() {
            return (geoms!=null);
        }
    }
    
    /**
     * Subtracts every hole piece from one geometry piece in turn, feeding each result into the
     * next subtraction, and finally reports exactly one add or skip to the builder.
     */
    private static void subtractHoles(int                                                                                        obstOptions,
                                      TransformInfo                                                                              obstXform,
                                      IGeom                                                                                      obstGeom,
                                      IPropsSrc                                                                                  obstProps,
                                      int                                                                                        obstPropsOffset,
                                      IPropertySet                                                                               obstElems,
                                      int                                                                                        obstElemsOffset,
                                      List<HoleInfo>                                                                             holeGeoms,
                                      IPrimProps                                                                                 holeProps,
                                      DisplayBuilder                                                                             result,
                                      Predicate<IHole>                                                                           getHoleGeom,
                                      final BiConsumer<IHole, DisplayGeom>                                                                holeGeometry
    ) {
        // The id map is fresh for each piece, so ids stay small and addDisplay's array covers
        // exactly the props used here.
        Map<IPrimProps, Integer> propIdMap = new LinkedHashMap<>();
        boolean modified = false;
        Model obstModel = null;
        // Bounds are taken in the transformed frame, the same frame as the hole bounds below.
        AABox obstbb = obstXform.getBounds(obstGeom, new AABox());
        boolean obstSolid = !obstGeom.isShell();
        for (HoleInfo holeInfo : holeGeoms) {
            // Intersection pieces are collected only when the hole passes the predicate and a
            // consumer was given.
            DisplayGeomBuilder holeGeomBuilder = (getHoleGeom.test(holeInfo.hole) && holeGeometry!=null) ? new DisplayGeomBuilder() : null;
            for (GeomNodeUtil.QuickFlatten holeGeom : holeInfo.geom) {
                // first test bounding boxes, that's cheap
                Containment contains = obstbb.test(holeGeom.ti.getBounds(holeGeom.geom, new AABox()));
                // Only fully disjoint boxes are skipped; overlap or containment goes on to the
                // exact Boolean test.
                if (contains==Containment.OUTSIDE) continue;
                
                if (obstModel==null) {
                    // do this here, lazily - i.e., have to wait until there actually IS an intersection to do this.
                    obstModel = toModel(obstXform,
                                        obstGeom,
                                        propIdMap,
                                        obstProps,
                                        obstPropsOffset,
                                        obstElems,
                                        obstElemsOffset);
                }
                
                // A model with fewer than four faces cannot enclose a volume, so it is treated as
                // a shell; once false, this stays false for the rest of the piece.
                obstSolid = obstSolid && (obstModel.getFaces().size()>=4);
                // The hole model uses uniform hole props, so all of its faces share one id.
                Model holeModel = toModel(holeGeom.ti,
                                          holeGeom.geom,
                                          propIdMap,
                                          new UniformProps(holeProps),
                                          0,
                                          holeGeom.elements,
                                          0);
                boolean holeSolid = !holeGeom.geom.isShell() && (holeModel.getFaces().size()>=4);
                Model newModel;        
                if (holeGeomBuilder==null) {
                    newModel = BooleanOp.subtract(obstModel,
                                                  obstSolid,
                                                  holeModel,
                                                  holeSolid);
                } else {
                    Pair<Model, Model> iresult = BooleanOp.subtractAndIntersect(obstModel,
                                                                                 obstSolid,
                                                                                 holeModel,
                                                                                 holeSolid);
                    newModel = iresult.v1;
                    // The intersection keeps the obstruction's faces inside the hole and the hole
                    // faces that close it, each mapped back to props through propIdMap.
                    if (iresult.v2 != null) {
                        addDisplay(iresult.v2,
                                   obstOptions,
                                   holeSolid,
                                   propIdMap,
                                   (g, elems, props) -> holeGeomBuilder.add(g, props, elems));
                    }
                }
                
                // A subtraction that returns the same model or null leaves the current model in
                // place; otherwise the bounds shrink to the new model so later holes are tested
                // against it.
                if (newModel==obstModel || newModel==null) continue;
                obstModel = newModel;
                obstbb = obstModel.getBoundingBox();
                modified = true;
            }
            
            // Called once per hole for each piece, even when nothing was collected, which addHole
            // handles by dropping pieces with zero faces.
            if (holeGeomBuilder!=null) {
                holeGeometry.accept(holeInfo.hole, holeGeomBuilder.finish().toDisplay());
            }
        }
        
        // A piece with no effective cut is skipped so the builder reuses its original geometry.
        if (modified) {
            assert obstModel!=null;
            addDisplay(obstModel, obstOptions, obstSolid, propIdMap, result::add);
        } else {
            result.skip();
        }
    }
    
    /**
     * Inverts propIdMap into an array indexed by id, clearing option bit 2 on each props value,
     * then gives each face of the model the props named by its first group. With P=0, Q=1, H=2, a
     * face in group 2 gets H. Bit 0x80 of the obstruction flags is passed through to toGeomNode.
     */
    private static void addDisplay(Model srcModel,
                                   int obstOptions,
                                   boolean isSolid,
                                   Map<IPrimProps, Integer> propIdMap,
                                   TriConsumer<IGeom, IPropertySet, IPropsSrc> result
    ) {
        IPrimProps[] props = new IPrimProps[propIdMap.size()];
        for (Map.Entry<IPrimProps, Integer> entry : propIdMap.entrySet()) {
            IPrimProps prop = entry.getKey();
            if (prop.testOptions(2)) {
                prop = prop.setOptions(prop.getOptions() & ~2);
            }
            props[entry.getValue()] = prop;
        }
        
        IPrimProps[] resultProps = new IPrimProps[srcModel.getFaces().size()];
        int ix = 0;
        for (Face face : srcModel.getFaces()) {
            int groupid = face.groups[0]; // propIds live in group[0]
            IPrimProps prop = props[groupid];
            resultProps[ix++] = prop;
        }
        
        IPropsSrc fprops = new FlattenedProps(resultProps);
        IGeomNode node = GeomUtil.toGeomNode(srcModel, fprops, isSolid, (obstOptions&0x80)!=0);
        result.accept(node.getLocalGeom(), node.getLocalElements(), fprops);
    }
    
    @Override
    public DisplayGeom getPickGeom(IDisplayProps dprops, Runnable validateProgress) {
        // Picking uses the geometry without hole subtraction, with default pick props.
        IGeomNode pickable = getGeom().getPickable(validateProgress, dprops.isWireframe(this));
        return new DisplayGeom(pickable, IPickable.DEF_PROPS);
    }
    
    @Override
    public IGeomNode getGeom() {
        return (IGeomNode) d_geom;
    }
    
    @Override
    public void setGeom(
            IGeomNode                                               geom
    ) {
        // Identity comparison: assigning the same node fires no event and keeps the face count
        // cache.
        if (d_geom==geom) return;
        
        // Only face primitives are allowed; the check runs only when assertions are enabled.
        assert (geom.getNumPrims(6)==0) : "Geometry assigned to an obstruction should contain only faces.";
        d_geom = geom;
        // The new geometry may have a different face count, so the cache is dropped.
        d_cachedNumFaces = null;
        changedEvt();
    }
    
    @Override
    public void setSurfaces(Surface[] surfs) {
        // Requires one surface for all faces or exactly one per face; a surface array with any
        // other length would break FragGen.getFace.
        assert(surfs.length==1 || surfs.length==getGeom().getNumPrims(1));
        d_surfaces = LWArray.newArray(surfs);
        d_uniqueSurfs.clear();
        changedEvt();
    }
    
    @Override
    public Surface[] getSurfaces() {
        PyroMod domain = getDomain();
        // With no stored surfaces and a domain present, the domain default surface stands in for
        // all faces.
        if (Objects.equals(d_surfaces, null) && domain!=null) return LWArray.toArray(domain.getDefaultSurface(), Surface.class);
        return LWArray.toArray(d_surfaces, Surface.class);
    }
    
    public Set<Surface> getUniqueSurfaces() {
        // Keeps first-seen order with identity comparison, so equal but distinct surfaces both
        // appear.
        return d_uniqueSurfs.get(() -> {
            Set<Surface> unique = new LinkedIdentityHashSet<>();
            unique.addAll(Arrays.asList(getSurfaces()));
            
            if (unique.isEmpty()) return Collections.emptySet();
            // Set.of rejects null, so a single null surface falls through and is returned in the
            // identity set.
            if (unique.size()==1 && unique.iterator().next()!=null) return Set.of(unique.iterator().next());
            return unique;
        });
    }
    
    /**
     * Rejects the predefined OPEN, MIRROR, HVAC, PERIODIC and PERIODIC_FLOW_ONLY surfaces.
     */
    final static private Predicate<Surface> s_surfFilter = new Predicate<Surface>() {
        @Override
        public boolean test(Surface surf) {
            return (!surf.isPredefined(PredefSurf.OPEN) && !surf.isPredefined(PredefSurf.MIRROR) && !surf.isPredefined(PredefSurf.HVAC) &&
                    !surf.isPredefined(PredefSurf.PERIODIC) && !surf.isPredefined(PredefSurf.PERIODIC_FLOW_ONLY));
        }
    };
    
    @Override
    public Predicate<Surface> getSurfFilter() {
        return s_surfFilter;
    }
    
    public static Predicate<Surface> getSurfaceFilter() {
        return s_surfFilter;
    }
    
    @Override
    public void takeDepSnapshot(
            DepList                                                 deps
    ) {
        super.takeDepSnapshot(deps);
        
        // Every surface in use becomes a required dependency, each listed once.
        deps.add(DLink.REQUIRED, getUniqueSurfaces());
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
            T                                                                                           old,
            Set<T>                                                                                      objs
    ) {
        if (old instanceof Surface) {
            // When a surface is being replaced, candidates are narrowed by the same filter, so a
            // predefined excluded surface cannot replace it.
            Util.keepIfNullOr(objs, (o -> (o instanceof Surface && s_surfFilter.test((Surface) o))));
        } else {
            super.removeInvalidReplacements(old, objs);
        }
    }
    
    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent) {
        super.addToDomain(domain, parent);
        // Listens only for appearance and color events on surfaces, which update then matches
        // against the surfaces in use.
        domain.getEvents().addObserverInDomain(this,
                Surface.class,
                false,
                false,
                Surface.EVT_APPEARANCE,
                Surface.EVT_COLOR
        );
    }
    
    @Override
    protected void removeFromDomain(PyroMod domain) {
        // The observer is removed before the base class leaves the domain, while getEvents is
        // still reachable through the domain.
        domain.getEvents().removeObserverInDomain(this);
        super.removeFromDomain(domain);
    }
    
    final static private Predicate<Object> s_surfChangeFilter = Filters.accept(Surface.EVT_APPEARANCE, Surface.EVT_COLOR);
    
    @Override
    public void update(
            Events                                                          events
    ) {
        // Fires a change only when one of this obstruction's own surfaces had an appearance or
        // color event.
        if (getUniqueSurfaces().stream().anyMatch(surf -> {
            return events.isChanged(surf, s_surfChangeFilter);
        })) {
            changedEvt(); // prop change causes draw update
        }
    }
    
    @Override
    public void taskReplaceDep(
            final UndoFramework<PyroMod, IPyroObject, IPyroObject, Undo>.UndoSession undo,
            final IPyroObject                                               old,
            final IPyroObject                                               replacement
    ) {
        super.taskReplaceDep(undo, old, replacement);
        
        // swap the replaced surface into every face that used the old one
        if (old instanceof Surface) {
            // Holds the face indices and old node between run and undo, so run must come first.
            var replacer = new Object() {
                private IGeomNode d_oldNode = null;
                private int[]    d_ixes = null;
                
                // Puts the old surface back at the recorded indices, then forgets the state.
                private void undo() {
                    setData((Surface) old, d_oldNode);
                    d_ixes = null;
                    d_oldNode = null;
                }
                
                // Records the indices of faces whose surface is the old one by identity, along
                // with the current geometry node.
                private void run() {
                    ArrayList<Integer> ixes = new ArrayList<>();
                    BitSet bits = new BitSet();
                    Surface[] surfs = Obstruction.this.getSurfaces();
                    for (int m=0; m<surfs.length; ++m) {
                        if (surfs[m]==old) {
                            ixes.add(m);
                            bits.set(m);
                        }
                    }
                    d_ixes = theUtil.toIntArray(ixes);
                    d_oldNode = Obstruction.this.getGeom();
                    
                    // The geometry node is kept as it is; only the surfaces change.
                    IGeomNode newNode = d_oldNode;
                    setData((Surface) replacement, newNode);
                }
                
                // Copies the surface array, writes surf at each recorded index, and applies
                // surfaces and geometry inside one pause and resume.
                private void setData(Surface surf, IGeomNode node) {
                    Surface[] surfs = Obstruction.this.getSurfaces();
                    Surface[] newSurfs = surfs.clone();
                    for (int m=0; m<d_ixes.length; ++m) newSurfs[d_ixes[m]] = surf;
                    Obstruction.this.pauseUpdates();
                    Obstruction.this.setSurfaces(newSurfs);
                    Obstruction.this.setGeom(node);
                    Obstruction.this.resumeUpdates();
                }
            };
            
            // Runs the replacement now and registers undo as its inverse in the undo session.
            Tasks.taskConvertToUndoOpAndPerform(undo, replacer::run, replacer::undo);
        }
    }

}
