package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The warnings collected while reading a 2012.1 model, in the order found. */
public class WarningReport
{
    private final List<Warning> d_warnings = new ArrayList<>();

    public void addWarning(Warning w) { d_warnings.add(w); }

    /**
     * Callers get a read-only view that still shows warnings added later.
     */
    public List<Warning> getWarnings() { return Collections.unmodifiableList(d_warnings); }

    public boolean isEmpty() { return d_warnings.isEmpty(); }
}
