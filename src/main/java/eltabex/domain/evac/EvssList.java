/*
 * Holds the document's Evss objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of evss records. */
public class EvssList extends Composite<Evss>
{
    private static final long serialVersionUID = 1L;

    public EvssList() { this(Intl.intl("Evss Records")); }

    public EvssList(String name) { super(name, Evss.class); }
}
