package eltabex.domain.hvac;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/** An object of an HVAC network (node, duct, fan, filter, aircoil, leak): a named set of FDS properties. */
public interface IHvacObject extends IPyroObject, INamed
{
    <T> T getProp(String key);

    void setProp(String key, Object value);

    String getDesc();

    void setDesc(String desc);
}
