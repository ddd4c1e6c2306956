package eltabex.domain.bridge;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The model's linking objects (leaks, duct losses). */
public class BridgeList extends Composite<IBridgeObj> {
    static final long serialVersionUID = 1L;

    public BridgeList() {
        // IBridgeObj.class tells Composite the element type of this list.
        super(Intl.intl("Bridges"), IBridgeObj.class);
    }
}
