// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The names in use in one namespace (e.g. all devices), counted so that two objects may share a
 * name, and the making of new unused names: "Obst" taken gives "Obst01", "Mesh05" taken gives "Mesh06".
 */
public class NameGenerator implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern TRAILING_DIGITS = Pattern.compile("^(.*?)(\\d+)$");

    private final String d_defaultBase;
    private final Map<String, Integer> d_counts = new HashMap<>();

    /** @param defaultBase the base of names made by {@link #generateName()} */
    public NameGenerator(String defaultBase) { d_defaultBase = defaultBase; }

    public String getDefaultBase() { return d_defaultBase; }

    public synchronized boolean isRegistered(String name) { return name != null && d_counts.containsKey(name); }

    public synchronized void register(String name) {
        if (name != null)
            d_counts.merge(name, 1, Integer::sum);
    }

    public synchronized void unregister(String name) {
        if (name != null)
            d_counts.computeIfPresent(name, (k, n) -> n > 1 ? n - 1 : null);
    }

    /** An object's name changed from {@code oldName} to {@code newName} (either may be null). */
    public synchronized void updateRegisteredName(String oldName, String newName) {
        unregister(oldName);
        register(newName);
    }

    public synchronized Set<String> getRegisteredNames() { return new HashSet<>(d_counts.keySet()); }

    public synchronized void clear() { d_counts.clear(); }

    /** @return an unused name made from the default base. */
    public String generateName() { return generateValidName(d_defaultBase); }

    /** @return {@code base} if unused, else the next unused numbered variant of it. */
    public String generateValidName(String base) {
        return generateValidNames(1, base, Predicates.alwaysFalse(), Predicates.alwaysTrue()).get(0);
    }

    /**
     * @param accept names that may be used although registered (e.g. those of the objects renamed)
     * @return {@code n} distinct names from {@code base}
     */
    public List<String> generateValidNames(int n, String base, Predicate<String> accept) {
        return generateValidNames(n, base, accept, Predicates.alwaysTrue());
    }

    /**
     * @param accept names that may be used although registered
     * @param allow  a further test every returned name must pass
     * @return {@code n} distinct names from {@code base}: base itself first if valid, then numbered ones
     */
    public synchronized List<String> generateValidNames(int n, String base, Predicate<String> accept,
                                                        Predicate<String> allow) {
        if (base == null || base.isEmpty())
            base = d_defaultBase;
        String root = base;
        int num = 0, width = 2;
        Matcher m = TRAILING_DIGITS.matcher(base);
        if (m.matches() && m.group(2).length() < 10) {
            root = m.group(1);
            num = Integer.parseInt(m.group(2));
            width = m.group(2).length();
        }
        List<String> result = new ArrayList<>(n);
        Set<String> used = new HashSet<>();
        String candidate = base;
        while (result.size() < n) {
            if (!used.contains(candidate) && (!isRegistered(candidate) || accept.test(candidate)) && allow.test(candidate)) {
                result.add(candidate);
                used.add(candidate);
            }
            num++;
            candidate = root + String.format("%0" + width + "d", num);
        }
        return result;
    }
}
