package eltabex.domain.particle;

import java.io.Serializable;

/** How particles of a class are colored in the results viewer. */
public interface IColoring extends Serializable
{
}
