// Stand-in for the outside library thunderheadeng.license3 (not served by any registry): a plain
// stand-in written from its callers in EltaBex. It ALWAYS REFUSES: it reads no licence files, keys,
// servers or dates, never authorizes, and has no way to be made to authorize.
package thunderheadeng.license3;

import java.util.List;
import java.util.Optional;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Licence manager for one product; in this stand-in it is never authorized. */
public class LicenseManager
{
    /** What is known of the product's licence: its name and version, never valid here. */
    public static final class ProductLicense
    {
        private final String d_product;
        private final String d_version;

        ProductLicense(String product, String version)
        {
            d_product = product;
            d_version = version;
        }

        public String getProduct()
        { return d_product; }

        public String getVersion()
        { return d_version; }

        public boolean isValid()
        { return false; }
    }

    private final String d_product;
    private final ProductLicense d_license;

    /**
     * @param product product name
     * @param vendorKey the vendor's key data (not used: nothing is verified)
     * @param version product version
     * @param altProduct another product whose licence would also serve (not used)
     * @param features feature names (not used)
     */
    public LicenseManager(String product, String vendorKey, String version, Optional<String> altProduct,
        List<String> features)
    {
        d_product = product;
        d_license = new ProductLicense(product, version);
    }

    /** Would start licensing from the saved settings; here it always fails and returns false. */
    public final boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp,
        TypedProp<String> pwdProp)
    { return false; }

    /** Never authorized (final, so no subclass can change that). */
    public final boolean isAuthorized()
    { return false; }

    /** Never waiting for a floating licence. */
    public final boolean inQueue()
    { return false; }

    /** Nothing is held, so nothing is released. */
    public void closeLM() {}

    public String getDescription()
    { return d_product + ": not licensed (licensing is not available in this build)"; }

    public ProductLicense getProductLicense()
    { return d_license; }

    public String getLicenseVersion()
    { return d_license.getVersion(); }
}
