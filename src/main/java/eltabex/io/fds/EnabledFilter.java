/*
 * Accepts a non-null object whose own enabled flag is set; parent groups are not checked.
 */
package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/** Keeps enabled objects. */
public class EnabledFilter implements Predicate<IPyroObject> {
    @Override
    public boolean test(IPyroObject obj) {
        return obj != null && obj.isEnabled();
    }
}
