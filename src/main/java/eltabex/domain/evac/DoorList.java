/*
 * Holds the document's Door objects as a named composite restricted to that element type.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of door records. */
public class DoorList extends Composite<Door>
{
    private static final long serialVersionUID = 1L;

    public DoorList() { this(Intl.intl("Door Records")); }

    public DoorList(String name) { super(name, Door.class); }
}
