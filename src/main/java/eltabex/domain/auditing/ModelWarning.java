/*
 * Carries one problem found by a model check, as a Warning whose message is the finding's text and
 * whose second constructor argument is the check's name. It adds columns for the check's
 * description and for the names of the cause objects.
 */
package eltabex.domain.auditing;

import java.util.List;
import java.util.stream.Collectors;

import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.util.Warning;

/**
 * A problem that a model check found: the result text, the check's name and description, and the
 * objects that cause it.
 */
public class ModelWarning extends Warning {
    private static final long serialVersionUID = 1L;

    /**
     * Reuses the base Warning's action column, so the default branch of getWarningInfo answers it
     * from the base class.
     */
    public static final int WARNINGINFO_NAME = WARNINGINFO_ACTION;
    public static final int WARNINGINFO_DESCRIPTION = 2;
    public static final int WARNINGINFO_OBJECTS = 3;

    public final ModelCheck check;
    public final List<IPyroObject> causeObjs;

    public ModelWarning(ModelCheck check, String result, List<IPyroObject> causeObjs) {
        super(result, check.getName());
        this.check = check;
        this.causeObjs = List.copyOf(causeObjs);
    }

    public static int[] getWarningInfoTypes() {
        return new int[] {WARNINGINFO_WARNING, WARNINGINFO_NAME, WARNINGINFO_DESCRIPTION, WARNINGINFO_OBJECTS};
    }

    @Override
    public Comparable<?> getWarningInfo(int type) {
        return switch (type) {
            case WARNINGINFO_DESCRIPTION -> check.getDescription();
            // Joins the names Util.getName gives with ", ", e.g. two obstructions give "A, B".
            // With no cause objects the text is empty.
            case WARNINGINFO_OBJECTS -> causeObjs.stream().map(Util::getName).collect(Collectors.joining(", "));
            default -> super.getWarningInfo(type);
        };
    }
}
