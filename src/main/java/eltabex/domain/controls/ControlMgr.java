/*
 * Named composite restricted to ControlBridge children; the no-argument constructor names it with
 * the localized "Controls".
 */
package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The document's list of controls. */
public class ControlMgr extends Composite<ControlBridge>
{
    private static final long serialVersionUID = 1L;

    public ControlMgr() { this(Intl.intl("Controls")); }

    public ControlMgr(String name) { super(name, ControlBridge.class); }
}
