/*
 * Holds the document's Entr objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of entr records. */
public class EntrList extends Composite<Entr>
{
    private static final long serialVersionUID = 1L;

    public EntrList() { this(Intl.intl("Entr Records")); }

    public EntrList(String name) { super(name, Entr.class); }
}
