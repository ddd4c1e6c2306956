package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import eltabex.Intl;
import eltabex.domain.Serialized;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Reads EltaBex documents written by {@link EltaBexObjectOutputStream}. The format version read
 * from the header is available to the readObject methods of the model classes through
 * {@link #getVersion(ObjectInputStream)}. Classes that were replaced over time are read through
 * their legacy stand-ins in {@code eltabex.legacy.vNNN}: a stream of version V that names
 * {@code eltabex.X} is read as {@code eltabex.legacy.vN.X} for the smallest legacy N >= V.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
    /** The format written by this program. */
    public static final int CURRENT_VERSION = 182;
    /** The oldest format this reader handles; older files are read by the legacy 2012.1/2006.2 readers. */
    public static final int MIN_VERSION = 29;
    /** The oldest format known to convert reliably. */
    public static final int MIN_SUPPORTED_VERSION = 29;

    /** Versions that have legacy class stand-ins, ascending. */
    private static final int[] LEGACY_VERSIONS = {126, 154, 160, 172, 173};
    /**
     * Shared by all streams and kept for the run. Misses are cached too, as empty Optionals, so
     * each name goes through Class.forName only once.
     */
    private static final Map<String, Optional<Class<?>>> s_legacyClasses = new ConcurrentHashMap<>();

    private final int d_version;
    private final Optional<File> d_file;
    private final WarningReport<Warning> d_warnings;

    public EltaBexObjectInputStream(InputStream in, boolean headerless) throws IOException {
        this(in, headerless, Optional.empty());
    }

    /**
     * @param headerless true for streams without a version header (e.g. data of this very
     *                   program run), which count as the current version
     * @param file       the file being read, if any (named in warnings)
     */
    public EltaBexObjectInputStream(InputStream in, boolean headerless, Optional<File> file) throws IOException {
        super(in);
        // The version int comes straight after the serialization header, in the order
        // EltaBexObjectOutputStream writes it. A headerless stream has no int, so nothing is read.
        d_version = headerless ? CURRENT_VERSION : readInt();
        d_file = file;
        d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
                new String[] {Intl.intl("Record"), Intl.intl("Action")}, 0);
    }

    public int getVersion() { return d_version; }

    public Optional<File> getFile() { return d_file; }

    public boolean canOpenVersion() { return d_version >= MIN_VERSION; }

    /**
     * A newer file still passes canOpenVersion but fails isSupported.
     */
    public boolean isNewer() { return d_version > CURRENT_VERSION; }

    public boolean isSupported() { return d_version >= MIN_SUPPORTED_VERSION && d_version <= CURRENT_VERSION; }

    public Serialized readModel() throws IOException, ClassNotFoundException {
        Object obj = readObject();
        // Any other top-level object is rejected, and so is null, because instanceof is false for
        // it.
        if (!(obj instanceof Serialized))
            throw new IOException(String.format(Intl.intl("%s does not hold an EltaBex model."),
                    d_file.map(File::getName).orElse(Intl.intl("The stream"))));
        return (Serialized) obj;
    }

    public WarningReport<Warning> getWarnings() { return d_warnings; }

    public void addWarning(Warning w) { d_warnings.addWarning(w); }

    /** @return the format version of the stream, or the current version for other streams. */
    public static int getVersion(ObjectInputStream in) {
        // This lets readObject methods ask with whatever stream they get. A plain
        // ObjectInputStream counts as the current version, so no legacy handling applies.
        return in instanceof EltaBexObjectInputStream e ? e.getVersion() : CURRENT_VERSION;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class<?> legacy = legacyClass(desc.getName(), d_version);
        return legacy != null ? legacy : super.resolveClass(desc);
    }

    private static Class<?> legacyClass(String name, int version) {
        // Only program classes are remapped. Names already in a legacy package are left alone, so
        // a legacy class is never mapped a second time.
        if (!name.startsWith("eltabex.") || name.startsWith("eltabex.legacy."))
            return null;
        for (int v : LEGACY_VERSIONS) {
            if (version > v)
                continue;
            // For example, "eltabex.domain.Grid" read at version 150 first tries
            // "eltabex.legacy.v154.domain.Grid".
            String legacyName = "eltabex.legacy.v" + v + name.substring("eltabex".length());
            Optional<Class<?>> cls = load(legacyName);
            // an abstract legacy class only serves its legacy subclasses: substituting it for the
            // superclass of a current class would drop that class's fields. It is used only where
            // the class no longer exists (then all its subclasses are legacy ones).
            if (cls.isPresent() && (!Modifier.isAbstract(cls.get().getModifiers()) || load(name).isEmpty()))
                return cls.get();
        }
        return null;
    }

    /** @return the class of the given name, if there is one (looked up once) */
    private static Optional<Class<?>> load(String name) {
        return s_legacyClasses.computeIfAbsent(name, n -> {
            try {
                // initialize=false means probing runs no static initializers. A class that fails
                // to link counts as absent.
                return Optional.of(Class.forName(n, false, EltaBexObjectInputStream.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                return Optional.empty();
            }
        });
    }

    /**
     * Files older than format 180 could hold a ramp driven by a copy of a signal pin that its
     * source no longer lists. Once the whole object graph is read, the ramp is pointed at the
     * source's own pin of that name (or its first numeric pin).
     */
    public static void fixPre180InconsistentSignalPins(ObjectInputStream in, Ramp ramp) throws IOException {
        // Files from format 180 on need no repair, so no validation is registered.
        if (getVersion(in) >= 180)
            return;
        // The callback runs only after the whole graph is read, when the source's pin list is
        // complete. Like any registerValidation call, this must happen while an object is being
        // read; otherwise the stream throws.
        in.registerValidation(() -> {
            if (!(ramp.getInput() instanceof SignalInput si) || si.input == null)
                return;
            ISignalSource src = si.input.getAttachedSource();
            if (src == null || src.getOutputPins().contains(si.input))
                return;
            IOutPin pin = findPin(src, si.input);
            // Only a numeric pin replaces the input. If none is found, the ramp keeps the stale
            // pin.
            if (pin instanceof IDoubleOutPin dpin)
                ramp.legacySetInput(new SignalInput(dpin));
        }, 0);
    }

    /**
     * Files older than format 180 could hold signal pins that do not point back at their owner, or
     * input connections to copies of output pins that their source no longer lists. Once the
     * whole object graph is read, the owners are set and the connections moved to the source's own
     * pins.
     */
    public static void fixPre180IncosistentSignalPins(ObjectInputStream in, Object obj) throws IOException {
        // Same version cut-off and the same rule on when this may be called as
        // fixPre180InconsistentSignalPins.
        if (getVersion(in) >= 180)
            return;
        in.registerValidation(() -> {
            if (obj instanceof ISignalSource src) {
                for (IOutPin pin : src.getOutputPins())
                    if (pin.getAttachedSource() != src)
                        pin.setSource(src);
            }
            if (obj instanceof ISignalSink sink && sink.getInputPin() != null) {
                IInPin inPin = sink.getInputPin();
                if (inPin.getAttachedSink() != sink)
                    inPin.setSink(sink);
                inPin.replaceConnections(pin -> {
                    ISignalSource src = pin.getAttachedSource();
                    if (src == null || src.getOutputPins().contains(pin))
                        return pin;
                    IOutPin own = findPin(src, pin);
                    // The stale pin is kept when the source has no pin of that name or kind.
                    return own != null ? own : pin;
                });
            }
        }, 0);
    }

    /** @return the source's pin with the name of the given pin, else its first pin of the same kind. */
    private static IOutPin findPin(ISignalSource src, IOutPin stale) {
        // A name match wins even over a same-kind pin listed earlier. Pins with a null name never
        // match by name.
        List<? extends IOutPin> pins = src.getOutputPins();
        IOutPin sameKind = null;
        for (IOutPin p : pins) {
            if (p.getName() != null && p.getName().equals(stale.getName()))
                return p;
            // This compares the exact class, so a pin of a subclass does not count as the same
            // kind.
            if (sameKind == null && p.getClass() == stale.getClass())
                sameKind = p;
        }
        return sameKind;
    }
}
