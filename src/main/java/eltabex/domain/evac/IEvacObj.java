package eltabex.domain.evac;

import eltabex.domain.IPyroObject;

/** An evacuation record (FDS+Evac EVAC, PERS, EXIT, ...): its FDS values kept by keyword. */
public interface IEvacObj extends IPyroObject
{
    /**
     * In Pers, this returns null both for an unknown keyword and for one set to null.
     */
    Object getProp(String key);

    void setProp(String key, Object value);
}
