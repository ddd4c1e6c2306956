/*
 * Holds the document's Exit objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of exit records. */
public class ExitList extends Composite<Exit>
{
    private static final long serialVersionUID = 1L;

    public ExitList() { this(Intl.intl("Exit Records")); }

    public ExitList(String name) { super(name, Exit.class); }
}
