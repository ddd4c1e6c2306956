package eltabex.domain.devices;

/** A device that can report its value relative to the value at the start of the simulation. */
public interface IRelative
{
    boolean isRelative();

    void setIsRelative(boolean isRelative);
}
