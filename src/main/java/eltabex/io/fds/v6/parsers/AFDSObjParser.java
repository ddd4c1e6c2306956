package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Base of the parsers that turn the records of some FDS namelist groups into model objects. The
 * helpers read the common parameters (XB, XYZ, RGB/COLOR, TAU/RAMP, DEVC_ID/CTRL_ID...) and add the
 * objects to the model; the fields a parser does not read become custom FDS parameters.
 */
public abstract class AFDSObjParser {
    /** What {@link #parseColor} gives for COLOR='INVISIBLE' (compared by identity). */
    protected static final Color INVISIBLE_COLOR = new Color(0, 0, 0, 0);

    /**
     * Keys are upper case; parseColor trims and upper-cases the COLOR value before lookup, so
     * inner spaces must match exactly.
     */
    private static final Map<String, Color> s_colors = new LinkedHashMap<>();

    static {
        s_colors.put("BLACK", Color.BLACK);
        s_colors.put("WHITE", Color.WHITE);
        s_colors.put("RED", Color.RED);
        s_colors.put("GREEN", Color.GREEN);
        s_colors.put("BLUE", Color.BLUE);
        s_colors.put("YELLOW", Color.YELLOW);
        s_colors.put("CYAN", Color.CYAN);
        s_colors.put("MAGENTA", Color.MAGENTA);
        s_colors.put("ORANGE", new Color(255, 128, 0));
        s_colors.put("GRAY", new Color(128, 128, 128));
        s_colors.put("SILVER", new Color(192, 192, 192));
        s_colors.put("BROWN", new Color(165, 42, 42));
        s_colors.put("PINK", new Color(255, 192, 203));
        s_colors.put("PURPLE", new Color(128, 0, 128));
        s_colors.put("BEIGE", new Color(245, 245, 220));
        s_colors.put("TAN", new Color(210, 180, 140));
        s_colors.put("KHAKI", new Color(240, 230, 140));
        s_colors.put("BRICK", new Color(156, 102, 31));
        s_colors.put("NAVY", new Color(0, 0, 128));
        s_colors.put("OLIVE", new Color(128, 128, 0));
        s_colors.put("MAROON", new Color(128, 0, 0));
        s_colors.put("FOREST GREEN", new Color(34, 139, 34));
        s_colors.put("LIGHT GRAY", new Color(211, 211, 211));
        s_colors.put("DARK GRAY", new Color(169, 169, 169));
    }

    private final FDS6ParsingInfo d_info;
    /**
     * Identity-based, so each object is registered once even if it equals another object.
     */
    private final Map<IPyroObject, Boolean> d_flagged = new IdentityHashMap<>();

    protected AFDSObjParser(FDS6ParsingInfo parsingInfo) {
        d_info = parsingInfo;
    }

    /** Adds the namelist groups this parser reads. */
    public abstract void getRecordTypes(Set<String> types);

    /** Adds the fields of a group that the program has no setting for (field → note). */
    public abstract void getUnsupportedFields(String type, Map<String, String> unsupportedFields);

    /** @return whether the record was turned into model objects (false keeps it as an additional record) */
    public abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;

    protected FDS6ParsingInfo getParsingInfo() { return d_info; }

    protected PyroMod getContainer() { return d_info.getContainer(); }

    protected void addWarning(FDSParseWarning w) { d_info.addWarning(w); }

    protected void addWarning(FDSParseRecord rec, String warning, String action) {
        d_info.addWarning(new FDSParseWarning(rec, warning, action));
    }

    /** @return the value of the key (e.g. ID), or a new name made from the default. */
    protected String generateName(FDSParseRecord rec, String key, String def) throws FDSRecordFormatException {
        String name = rec.getString(key, false);
        // A blank ID counts as missing.
        return name != null && !name.isBlank() ? name : d_info.nextName(def);
    }

    /**
     * @return the surface of that name accepted by the filter; the model's default surface (with a
     *         warning) if there is none; the default surface if the name is null
     */
    protected Surface getSurfaceSafe(FDSParseRecord rec, String name, Predicate<Surface> filter) {
        Surface def = getContainer().getDefaultSurface();
        // No name is not an error: the default is used without a warning.
        if (name == null)
            return def;
        Surface surf = d_info.findObject(Surface.class, name);
        if (surf == null) {
            addWarning(rec, String.format(Intl.intl("Unknown surface %s."), name), Intl.intl("Using the default surface."));
            return def;
        }
        // A null filter accepts any surface found.
        if (filter != null && !filter.test(surf)) {
            addWarning(rec, String.format(Intl.intl("Surface %s cannot be used here."), name), Intl.intl("Using the default surface."));
            return def;
        }
        return surf;
    }

    /** @return the ramp or time constant of a value: RAMP_x, else TAU_x (tanh if positive, t² if negative, none if 0) */
    protected TimeFunction<?> parseTimeFunction(FDSParseRecord rec, String tauKey, String rampKey) throws FDSRecordFormatException {
        String rampId = rampKey == null ? null : rec.getString(rampKey, false);
        // RAMP takes precedence; an unknown ramp gives a warning and falls back to TAU below.
        if (rampId != null) {
            Ramp ramp = d_info.buildRamp(rampId, SI.SECOND);
            if (ramp != null)
                return new TimeFunction.RampFunc(ramp);
            addWarning(rec, String.format(Intl.intl("RAMP %s is not defined."), rampId), Intl.intl("Ignoring the ramp."));
        }
        // Without a TAU key, a missing or unknown ramp gives null.
        if (tauKey == null)
            return null;
        Double tau = rec.getDouble(tauKey, false);
        // TAU absent gives the default time function; TAU=0 gives none.
        if (tau == null)
            return TimeFunction.newDefault();
        if (tau == 0)
            return null;
        UnitDouble t = new UnitDouble(Math.abs(tau), SI.SECOND);
        // The sign picks the curve, the size the time: TAU=5 is tanh over 5 s, TAU=-10 is t² over
        // 10 s.
        return tau > 0 ? new TimeFunction.TanH(t) : new TimeFunction.TSquared(t);
    }

    /** @return the two corners (min, max) of a six-number box XB=x1,x2,y1,y2,z1,z2; null if absent and not required */
    protected UnitPoint3D[] parseXB(FDSParseRecord rec, String group, String key, boolean required) throws FDSRecordFormatException {
        if (!rec.contains(key)) {
            if (required)
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("&%s needs %s."), group, key));
            return null;
        }
        // Numbers past the sixth are ignored; each pair is sorted, so XB=2,1,0,3,5,5 gives min
        // (1,0,5) and max (2,3,5).
        double[] v = numbers(rec, key, 6);
        return new UnitPoint3D[] {
            new UnitPoint3D(Math.min(v[0], v[1]), Math.min(v[2], v[3]), Math.min(v[4], v[5]), Geometry.LU),
            new UnitPoint3D(Math.max(v[0], v[1]), Math.max(v[2], v[3]), Math.max(v[4], v[5]), Geometry.LU)};
    }

    /** @return how many axes the box between the two points extends along (0 to 3) */
    protected static int countDimensions(UnitPoint3D p, UnitPoint3D q) {
        Point3d a = p.getPoint3dValue(Geometry.LU);
        Point3d b = q.getPoint3dValue(Geometry.LU);
        int n = 0;
        // Sides within 1e-9 count as flat, so the box above has 2 dimensions (a plane).
        if (Math.abs(a.x - b.x) > 1e-9)
            n++;
        if (Math.abs(a.y - b.y) > 1e-9)
            n++;
        if (Math.abs(a.z - b.z) > 1e-9)
            n++;
        return n;
    }

    /**
     * @param desc     what the point is, for messages
     * @param exactly3 whether more than three numbers are an error
     * @return the point of a three-number field, or null if absent and not required
     */
    protected UnitPoint3D parseLoc(FDSParseRecord rec, String desc, String key, boolean required, boolean exactly3)
            throws FDSRecordFormatException {
        if (!rec.contains(key)) {
            if (required)
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s needs a location %s."), desc, key));
            return null;
        }
        FDSArray<Double> arr = rec.getArray(key, true);
        // Without exactly3, extra numbers are allowed and only the first three are read; fewer
        // than three is always an error.
        if (exactly3 && arr.size() != 3)
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must hold 3 numbers."), key));
        double[] v = numbers(rec, key, 3);
        return new UnitPoint3D(v[0], v[1], v[2], Geometry.LU);
    }

    /** @return the texture origin of the field, or the default (world origin) if it is absent */
    protected TexOrigin parseTexLoc(FDSParseRecord rec, Point3d objOrigin, String group, String key) throws FDSRecordFormatException {
        UnitPoint3D p = parseLoc(rec, group, key, false, false);
        // Absent gives the world-origin default, never null.
        if (p == null)
            return TexOrigin.defaultWorld();
        return new TexOrigin(p.getPoint3dValue(Geometry.LU), false);
    }

    /**
     * @return the colour of RGB (0-255 each) or of a named COLOR, with the TRANSPARENCY as alpha;
     *         {@link #INVISIBLE_COLOR} for COLOR='INVISIBLE'; null if none is given
     */
    protected Color parseColor(FDSParseRecord rec, String rgbKey, String colorKey, String transKey, boolean required)
            throws FDSRecordFormatException {
        Color c = null;
        // RGB wins over COLOR when both are given.
        if (rgbKey != null && rec.contains(rgbKey)) {
            double[] v = numbers(rec, rgbKey, 3);
            c = new Color(clamp(v[0]), clamp(v[1]), clamp(v[2]));
        } else if (colorKey != null && rec.contains(colorKey)) {
            String name = rec.getString(colorKey, true).trim().toUpperCase(Locale.ROOT);
            // Returned before TRANSPARENCY is applied, as the shared INVISIBLE_COLOR, so callers
            // can test by identity; RGB=0,0,0 with TRANSPARENCY=0 makes a different object.
            if (name.equals("INVISIBLE"))
                return INVISIBLE_COLOR;
            c = s_colors.get(name);
            // An unknown name warns, then counts as no colour: null, or an error if required.
            if (c == null)
                addWarning(rec, String.format(Intl.intl("Unknown colour %s."), name), Intl.intl("Using the default colour."));
        }
        if (c == null) {
            if (required)
                throw new FDSRecordFormatException(rec, Intl.intl("A colour is required."));
            return null;
        }
        Double t = transKey == null ? null : rec.getDouble(transKey, false);
        // TRANSPARENCY of 1 or more leaves the colour opaque; 0.5 gives alpha 128 (127.5 rounded),
        // below 0 gives 0.
        if (t != null && t < 1)
            c = new Color(c.getRed(), c.getGreen(), c.getBlue(), clamp(Math.max(0, t) * 255));
        return c;
    }

    /** @return the evacuation settings (the flag and the evacuation mesh by its ID) */
    protected EvacProps parseEvac(FDSParseRecord rec, String evacKey, String meshKey) throws FDSRecordFormatException {
        boolean evac = rec.getBoolean(evacKey, false);
        String meshId = rec.getString(meshKey, false);
        Grid mesh = meshId == null ? null : d_info.findObject(Grid.class, meshId);
        // An unknown mesh warns and is passed on as null.
        if (meshId != null && mesh == null)
            addWarning(rec, String.format(Intl.intl("Unknown mesh %s."), meshId), Intl.intl("Ignoring the mesh."));
        return EvacProps.get(evac, mesh);
    }

    /** Has the sink's input connected to the device or control named by one of the keys once all records are read. */
    protected void markSingleInputForRetrieval(FDSParseRecord rec, ISignalSink sink, PinConnParser pinConns, String devcKey,
            String ctrlKey) throws FDSRecordFormatException {
        String devc = rec.getString(devcKey, false);
        String ctrl = rec.getString(ctrlKey, false);
        // With both given, DEVC wins.
        if (devc != null && ctrl != null)
            addWarning(rec, String.format(Intl.intl("Both %s and %s are given."), devcKey, ctrlKey), String.format(Intl.intl("Using %s."), devcKey));
        String id = devc != null ? devc : ctrl;
        // The connection is made once all records are read, so the device or control may come
        // later in the file; with neither key nothing is connected.
        if (id != null)
            pinConns.add(rec, sink, List.of(id));
    }

    /** Keeps the record's fields that no parser read as custom FDS parameters of the object. */
    protected void addUnsupportedCustomFDSProps(IPyroObject obj, FDSParseRecord rec) {
        // Only FDS 6 records track unread keys, and only containers can hold custom parameters.
        if (!(rec instanceof FDS6ParseRecord r) || !(obj instanceof ICustomFDSPropsContainer c))
            return;
        Set<String> unread = r.getUnreadKeys();
        if (unread.isEmpty())
            return;
        CustomFDSProps old = c.getCustomFDSProps(rec.getType());
        Map<String, String> props = new LinkedHashMap<>();
        // Parameters already kept for this group stay; a key given again replaces the old value.
        if (old != null)
            props.putAll(old.getProps());
        for (String key : unread) {
            props.put(key, toFDSText(r.get(key)));
            // Marked read so a second call does not add the key again.
            r.markRead(key);
        }
        c.setCustomFDSProps(rec.getType(), CustomFDSProps.get(props));
    }

    /** Adds the object to the part of the model that holds its kind, and notes it as read. */
    protected void addObject(IPyroObject obj) {
        PyroMod m = getContainer();
        // The checks run in order and the first match decides the list, so reordering can move
        // objects of a shared subtype elsewhere.
        if (obj instanceof Grid)
            m.getGridManager().add(obj);
        else if (obj instanceof IModelObj) {
            m.getObstructions().add(obj);
            // later records (VENT PBX/PBY/PBZ) search the obstructions read so far
            if (obj instanceof IObstruction o && o instanceof IDisplayableGeomSrc g)
                m.getGeomLocator().add(g);
        }
        else if (obj instanceof Surface)
            m.getSurfaceMgr().add(obj);
        else if (obj instanceof Material)
            m.getMaterialMgr().add(obj);
        else if (obj instanceof Reaction)
            m.getReactions().add(obj);
        else if (obj instanceof ExSpec)
            m.getExSpecList().add(obj);
        else if (obj instanceof Particle)
            m.getPartList().add(obj);
        else if (obj instanceof HeatLinkModel)
            m.getHeatLinkModels().add(obj);
        else if (obj instanceof SprinklerLinkModel)
            m.getSprinklerLinkModels().add(obj);
        else if (obj instanceof SmokeLinkModel)
            m.getSmokeLinkModels().add(obj);
        else if (obj instanceof IDevice)
            m.getDevices().add(obj);
        else if (obj instanceof ControlBridge)
            m.getControls().add(obj);
        else if (obj instanceof PlanarSlice)
            m.getSlcfList().add(obj);
        else if (obj instanceof VolumeSlice)
            m.getSlcf3dList().add(obj);
        else if (obj instanceof Isosurface)
            m.getIsofList().add(obj);
        else if (obj instanceof ProfRec)
            m.getProfList().add(obj);
        else
            throw new IllegalArgumentException("No place in the model for " + obj.getClass().getSimpleName());
        // a definition given in the input is written back even when nothing refers to it
        if (!(obj instanceof IModelObj || obj instanceof Grid || obj instanceof IDevice) && obj instanceof AWriteablePyroObject w)
            w.setForceWrite(true);
        flagObjectAdded(obj);
    }

    /** Notes an object made from the records (once), under its name, so later records can refer to it. */
    protected void flagObjectAdded(IPyroObject obj) {
        // put returns null only the first time, so repeat calls do not register again; objects
        // without a name are registered under null.
        if (d_flagged.put(obj, Boolean.TRUE) == null)
            d_info.register(obj instanceof INamed n ? n.getName() : null, obj);
    }

    /** @return the first n numbers of a field (an error if there are fewer or they are not numbers) */
    protected static double[] numbers(FDSParseRecord rec, String key, int n) throws FDSRecordFormatException {
        FDSArray<Double> arr;
        try {
            arr = rec.getArray(key, true);
        } catch (IllegalArgumentException e) {
            // A field that is not a list of numbers becomes a record format error.
            throw new FDSRecordFormatException(rec, e.getMessage());
        }
        // Fewer than n values, or a non-number among the first n, is an error; values after the
        // first n are ignored.
        if (arr.size() < n || arr.subList(0, n).contains(null))
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must hold %d numbers."), key, n));
        double[] v = new double[n];
        for (int i = 0; i < n; i++)
            v[i] = arr.get(i);
        return v;
    }

    /** @return the values of a list field as text (empty if absent) */
    protected static List<String> strings(FDSParseRecord rec, String key) throws FDSRecordFormatException {
        List<String> l = rec.getList(key, false);
        // A present list is copied, so the caller may change it; the empty list for an absent
        // field cannot be modified.
        return l == null ? Collections.emptyList() : new ArrayList<>(l);
    }

    private static int clamp(double v) {
        // Rounds first, then limits: 127.6 gives 128, 300 gives 255, -4 gives 0.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** @return a read value written back as FDS text: 'text', .TRUE./.FALSE., numbers, lists joined by commas */
    static String toFDSText(Object v) {
        // Nested lists are flattened into one comma list.
        if (v instanceof List<?> l) {
            StringBuilder sb = new StringBuilder();
            for (Object o : l) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(toFDSText(o));
            }
            return sb.toString();
        }
        if (v instanceof Boolean b)
            return b ? ".TRUE." : ".FALSE.";
        if (v instanceof Double d) {
            // Whole doubles lose the decimal part, 3.0 gives "3"; from 1e15 on Double.toString is
            // used, e.g. "1.0E15".
            if (d == Math.rint(d) && Math.abs(d) < 1e15)
                return Long.toString(d.longValue());
            return d.toString();
        }
        if (v == null)
            return "";
        String s = v.toString();
        // Text holding an apostrophe is enclosed in double quotes instead: it's gives "it's".
        return s.contains("'") ? "\"" + s + "\"" : "'" + s + "'";
    }
}
