package eltabex.domain.signals;

/** A source whose logic outputs may latch (stay on once triggered). */
public interface ILatchable
{
    /** @param pin the logic output asked about, or null for the source's outputs in general */
    boolean latches(ILogicOutPin pin);
}
