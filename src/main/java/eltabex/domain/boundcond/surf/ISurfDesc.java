package eltabex.domain.boundcond.surf;

import java.io.Serializable;

/**
 * What a surface does at a boundary (inert wall, opening, burner, layered solid, ...). Descriptions
 * are immutable values: a surface is changed by giving it a new description.
 */
public interface ISurfDesc extends Serializable
{
    /** @return a short readable name of the kind of boundary */
    String getTypeName();
}
