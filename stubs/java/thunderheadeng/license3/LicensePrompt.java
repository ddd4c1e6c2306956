// Stand-in for the outside library thunderheadeng.license3 (not served by any registry): a plain
// stand-in written from its callers in EltaBex. Since the stand-in licence manager never holds a
// licence, there is never one to renew and it never prompts.
package thunderheadeng.license3;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.Icon;

/** Reminds the user to renew a licence that is about to expire. */
public final class LicensePrompt
{
    private LicensePrompt() {}

    /**
     * Would prompt when lm's licence expires within daysBefore days; an unauthorized manager has no
     * licence, so nothing is shown.
     */
    public static void checkRenewPrompt(Component parent, LicenseManager lm, String product, String url, Icon icon,
        Action registerAction, int daysBefore, Object splash)
    {
        // LicenseManager.isAuthorized() is always false here: there is no licence to renew.
    }
}
