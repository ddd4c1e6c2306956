package eltabex.domain.quantity;

import java.io.Serializable;

/** A quantity that can be output or measured, with any objects (species, particle, ...) it refers to. */
public interface IQuantity extends Serializable
{
    /** @return the kind of quantity */
    Quantity get();

    /** @return a readable description, including the referenced objects */
    String getDescription();
}
