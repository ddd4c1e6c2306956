package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An object whose FDS records (one per record type) carry user-typed extra parameters. */
public interface ICustomFDSPropsContainer
{
    /** Adds the FDS record types (e.g. "MESH") the object writes. */
    void getCustomFDSTypes(Collection<String> recTypes);

    CustomFDSProps getCustomFDSProps(String recType);

    void setCustomFDSProps(String recType, CustomFDSProps props);

    /** @return the props of the object's first (main) record type. */
    default CustomFDSProps getCustomFDSProps()
    {
        return getCustomFDSProps(getMainCustomFDSType());
    }

    /** Sets the props of the object's first (main) record type. */
    default void setCustomFDSProps(CustomFDSProps props)
    {
        setCustomFDSProps(getMainCustomFDSType(), props);
    }

    private String getMainCustomFDSType()
    {
        List<String> types = new ArrayList<>();
        // The list is rebuilt on every call; the main type is whatever getCustomFDSTypes adds
        // first.
        getCustomFDSTypes(types);
        // With no record types the key is an empty string.
        return types.isEmpty() ? "" : types.get(0);
    }
}
