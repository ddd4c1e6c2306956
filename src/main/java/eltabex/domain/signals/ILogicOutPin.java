package eltabex.domain.signals;

/** An output pin carrying a true/false signal. */
public interface ILogicOutPin extends IOutPin
{
}
