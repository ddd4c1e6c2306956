/*
 * Single-connection input pin limited to true/false outputs. Its clone override narrows the return
 * type to this class.
 */
package eltabex.domain.signals;

/** An input pin taking at most one true/false signal. */
public class OneLogicInPin extends AOneInPin implements ILogicInPin
{
    private static final long serialVersionUID = 1L;

    public OneLogicInPin(ISignalSink sink)
    {
        super(sink);
    }

    /**
     * Only logic outputs are accepted, so numeric output pins are refused.
     */
    @Override
    public boolean isCompatible(IOutPin pin) { return pin instanceof ILogicOutPin; }

    @Override
    public OneLogicInPin clone(ISignalSink newSink) { return (OneLogicInPin) super.clone(newSink); }
}
