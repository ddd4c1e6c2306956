package eltabex.domain.signals;

/** An input pin taking a true/false signal. */
public interface ILogicInPin extends IInPin
{
}
