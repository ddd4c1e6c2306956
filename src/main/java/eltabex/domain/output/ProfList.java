/*
 * Holds the document's solid profile records as a named composite limited to ProfRec, with a
 * translated default name.
 */
package eltabex.domain.output;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of solid profiles. */
public class ProfList extends Composite<ProfRec>
{
    private static final long serialVersionUID = 1L;

    public ProfList() { this(Intl.intl("Solid Profiles")); }

    public ProfList(String name) { super(name, ProfRec.class); }
}
