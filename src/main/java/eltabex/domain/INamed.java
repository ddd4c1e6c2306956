package eltabex.domain;

/** An object with a user-visible name. */
public interface INamed
{
    String getName();

    /**
     * isSetNameSupported, true unless overridden, tells whether renaming is allowed.
     */
    void setName(String name);

    /** @return whether the user may rename the object. */
    default boolean isSetNameSupported() { return true; }
}
