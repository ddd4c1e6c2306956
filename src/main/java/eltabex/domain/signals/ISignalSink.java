package eltabex.domain.signals;

import eltabex.domain.IPyroObject;

/** A model object driven by signals through an input pin. */
public interface ISignalSink extends IPyroObject
{
    /**
     * A sink has a single input pin; every incoming connection goes to it.
     */
    IInPin getInputPin();
}
