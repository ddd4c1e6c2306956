// Stand-in for the outside library thunderheadeng (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng;

/** Translation lookup of the library's own strings; no translations are bundled, so the key is the text. */
public final class Intl {
    private Intl() {
    }

    public static String intl(String key) {
        return key;
    }
}
