/*
 * Holds the document's Pers objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of pers records. */
public class PersList extends Composite<Pers>
{
    private static final long serialVersionUID = 1L;

    public PersList() { this(Intl.intl("Pers Records")); }

    public PersList(String name) { super(name, Pers.class); }
}
