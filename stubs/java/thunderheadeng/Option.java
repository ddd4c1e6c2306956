// Stand-in for the outside library thunderheadeng (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng;

import java.util.function.Function;

import thunderheadeng.gui.Application;

/**
 * A feature switch read, in order, from a Java system property, an environment variable and an
 * application preference; the first one set wins, else the default.
 */
public class Option<T> {
    private final String d_sysProp;
    private final String d_envVar;
    private final String d_prefKey;
    private final T d_default;
    private final Function<String, T> d_parser;

    public Option(String sysProp, String envVar, String prefKey, T defVal, Function<String, T> parser) {
        d_sysProp = sysProp;
        d_envVar = envVar;
        d_prefKey = prefKey;
        d_default = defVal;
        d_parser = parser;
    }

    public T getValue() {
        String text = System.getProperty(d_sysProp);
        if (text == null) {
            text = System.getenv(d_envVar);
        }
        if (text == null && Application.getApp() != null) {
            text = Application.getApp().getPreference(d_prefKey);
        }
        if (text == null) {
            return d_default;
        }
        try {
            return d_parser.apply(text.trim());
        }
        catch (RuntimeException e) {
            return d_default;
        }
    }
}
