/*
 * Top-level composite of HVAC objects. The no-argument constructor names it with the localized
 * "HVAC Systems" string.
 */
package eltabex.domain.hvac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of hvac systems. */
public class HvacList extends Composite<IHvacObject>
{
    private static final long serialVersionUID = 1L;

    public HvacList() { this(Intl.intl("HVAC Systems")); }

    public HvacList(String name) { super(name, IHvacObject.class); }
}
