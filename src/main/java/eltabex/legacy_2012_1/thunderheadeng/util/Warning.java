package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.Serializable;

/** A problem found while reading a 2012.1 model, and what was done about it. */
public class Warning implements Serializable
{
    /**
     * Streams of this class carry this value; if it changes, reading them fails with
     * InvalidClassException.
     */
    static final long serialVersionUID = 1;

    private final String d_warning;
    private final String d_actionTaken;

    public Warning(String warning, String actionTaken)
    {
        d_warning = warning;
        d_actionTaken = actionTaken;
    }

    public String getWarning() { return d_warning; }

    public String getActionTaken() { return d_actionTaken; }

    /**
     * Gives "warning (action taken)".
     */
    @Override
    public String toString() { return d_warning + " (" + d_actionTaken + ")"; }
}
