/*
 * Holds the document's Corr objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of corr records. */
public class CorrList extends Composite<Corr>
{
    private static final long serialVersionUID = 1L;

    public CorrList() { this(Intl.intl("Corr Records")); }

    public CorrList(String name) { super(name, Corr.class); }
}
