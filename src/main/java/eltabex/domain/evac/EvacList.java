/*
 * Holds the document's Evac objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of evac records. */
public class EvacList extends Composite<Evac>
{
    private static final long serialVersionUID = 1L;

    public EvacList() { this(Intl.intl("Evac Records")); }

    public EvacList(String name) { super(name, Evac.class); }
}
