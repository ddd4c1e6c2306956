// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

/** Builds the addresses of the product's online documentation (nothing is fetched here). */
public final class WebUrls {
    private WebUrls() { }

    private static final String SUPPORT_BASE = "https://support.example.invalid/";

    public enum SupportProduct {
        EltaBex("eltabex");

        final String path;
        SupportProduct(String path) { this.path = path; }
    }

    public enum SupportDoc {
        None(""),
        Manual("manual"),
        ResultsManual("results-manual");

        final String path;
        SupportDoc(String path) { this.path = path; }
    }

    /** A release, e.g. year 2026 release 1 ("2026-1"). */
    public record SupportVersion(int year, int release) {
        public static SupportVersion get(int year, int release) { return new SupportVersion(year, release); }
        @Override public String toString() { return year + "-" + release; }
    }

    /** @return the documentation address of a product, document and release. */
    public static String getSupportUrl(SupportProduct product, SupportDoc doc, SupportVersion ver) {
        StringBuilder sb = new StringBuilder(SUPPORT_BASE).append(product.path).append('/');
        if (ver != null)
            sb.append(ver).append('/');
        if (!doc.path.isEmpty())
            sb.append(doc.path).append('/');
        return sb.toString();
    }
}
