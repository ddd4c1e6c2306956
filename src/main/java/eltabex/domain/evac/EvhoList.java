/*
 * Holds the document's Evho objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of evho records. */
public class EvhoList extends Composite<Evho>
{
    private static final long serialVersionUID = 1L;

    public EvhoList() { this(Intl.intl("Evho Records")); }

    public EvhoList(String name) { super(name, Evho.class); }
}
