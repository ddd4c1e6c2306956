package eltabex.domain.devices;

import java.util.Collection;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/** A named set of device properties shared by devices (an FDS PROP record). */
public interface IDeviceModel extends IPyroObject, INamed, ICustomFDSPropsContainer
{
    /**
     * Adds to the caller's collection rather than replacing its contents.
     */
    @Override
    default void getCustomFDSTypes(Collection<String> recTypes) { recTypes.add("PROP"); }
}
