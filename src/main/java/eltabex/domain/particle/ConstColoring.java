/*
 * Gives every particle of a class one fixed color; two instances are equal when their colors are
 * equal, and a null color equals only null.
 */
package eltabex.domain.particle;

import java.awt.Color;
import java.util.Objects;

/** All particles of the class have one color. */
public final class ConstColoring implements IColoring
{
    private static final long serialVersionUID = 1L;

    public final Color color;

    public ConstColoring(Color color) { this.color = color; }

    @Override
    public boolean equals(Object obj) { return obj instanceof ConstColoring c && Objects.equals(c.color, color); }

    @Override
    public int hashCode() { return Objects.hashCode(color); }
}
