package eltabex.domain;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import eltabex.Intl;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * A validation problem with a severity, a cause message, the action taken, and the objects
 * involved.
 */
public class SimError extends Warning {

  /**
   * Info columns 0 and 1 are taken by the base class, as shown by the report column order below.
   */
  public static final int WARNINGINFO_OBJS = 2;

  /**
   * Level of the error: critical errors or moderate warnings.
   */
  public enum Level implements Comparable<Level> {
    /**
     * The severity number orders levels, so CRITICAL (10) ranks above MODERATE (5).
     */
    MODERATE(Intl.intl("Warning"), 5), //$NON-NLS-1$
    CRITICAL(Intl.intl("Error"), 10); //$NON-NLS-1$

    public final String label;
    public final int severity;

    private Level(String label, int severity) {
      this.label = label;
      this.severity = severity;
    }
  }

  public final Level level;
  public final String cause;
  public final String fix;
  public final Set<? extends IPyroObject> causeObjs;

  public SimError(Level level, String cause, String fix, IPyroObject... causeObjs) {
    // The objects are copied into an identity set, which keeps their order and drops repeats.
    this(level, cause, fix, Arrays.asList(causeObjs));
  }

  public SimError(Level level, String cause, String fix,
      Collection<? extends IPyroObject> causeObjs) {
    super(cause, fix);
    this.level = level;
    this.cause = cause;
    this.fix = fix;
    // Any other collection is copied into an identity set, which keeps the insertion order and
    // drops repeats of the same instance.
    this.causeObjs =
        causeObjs instanceof Set<? extends IPyroObject> set ? set : new LinkedIdentityHashSet<>(causeObjs);
  }

  /**
   * Format this error message for output as a String.
   * 
   * @return string representing the error message
   */
  public String format() {
    return String.format(Intl.intl("%1$s: %2$s"), level.label, cause); //$NON-NLS-1$
  }

  /**
   * Get a named information field of descriptive data for this warning.
   * 
   * @param type of warning information to fetch (use <code>WARNINGINFO_</code> constants)
   * @return the warning information (can be <code>null</code>)
   */
  @Override
  public Comparable<?> getWarningInfo(int type) {
    if (type == WARNINGINFO_OBJS) {
      List<String> names = causeObjs.stream()
          .map(o -> o instanceof INamed ? ((INamed) o).getName() : "").collect(Collectors.toList());
      // The joined names are escaped because the report shows them as HTML.
      return guiUtil.escapeHTML(String.join("; ", names));
    } else
      return super.getWarningInfo(type);
  }

  public static WarningReport<SimError> makeWarningReport() {
    // The columns are message, action taken and components, with the report sorted by column 0.
    return new WarningReport<>(SimError.class, new int[] {0, 1, WARNINGINFO_OBJS},
        new String[] {Intl.intl("Message"), //$NON-NLS-1$
            Intl.intl("Action Taken"), //$NON-NLS-1$
            Intl.intl("Components")}, //$NON-NLS-1$
        0);
  }

}
