// Stand-in for the outside library thunderheadeng.geometry (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;

/** Per-primitive values (e.g. orientation or texture coordinates) of a geometry, by primitive index. */
public interface IElemSource<T> extends Serializable {
    T getPrimElement(int pix);

    /** The values of count primitives from offset on, re-indexed from 0. */
    default IElemSource<T> subset(int offset, int count) {
        if (offset == 0)
            return this;
        IElemSource<T> base = this;
        return pix -> base.getPrimElement(offset + pix);
    }

    /** The value source of one primitive (indexed 0). */
    default IElemSource<T> getPrimSource(int pix) {
        return subset(pix, 1);
    }

    /** A source giving the same value for every primitive. */
    static <T> IElemSource<T> uniform(T value) {
        return new Uniform<>(value);
    }

    record Uniform<T>(T value) implements IElemSource<T> {
        @Override
        public T getPrimElement(int pix) {
            return value;
        }

        @Override
        public IElemSource<T> subset(int offset, int count) {
            return this;
        }
    }
}
