package eltabex.event;

import java.util.function.Predicate;

/** Helpers for event keys. */
public final class EventUtil
{
    private static final Predicate<Object> s_modifying = evt -> !(evt instanceof NonModifyingEvent);

    private EventUtil() { }

    /** @return a filter accepting every event key except the {@link NonModifyingEvent} ones. */
    public static Predicate<Object> acceptOnlyModifying()
    {
        return s_modifying;
    }
}
