// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui.table;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One column of an ObjectTableModel: its title and tooltip, value class, how to read and write
 * the value on a row object, and an optional editor and renderer (a null editor with a
 * renderer leaves the default editor for the class).
 */
public class TableColProp<T> {
    public final String name;
    public final String tooltip;
    public final Class<?> valueClass;
    public final Function<T, ?> getter;
    public final BiConsumer<T, Object> setter;
    public final TableCellEditor editor;
    public final TableCellRenderer renderer;

    public TableColProp(String name, String tooltip, Class<?> valueClass, Function<T, ?> getter,
            BiConsumer<T, Object> setter, TableCellEditor editor, TableCellRenderer renderer) {
        this.name = name;
        this.tooltip = tooltip;
        this.valueClass = valueClass;
        this.getter = getter;
        this.setter = setter;
        this.editor = editor;
        this.renderer = renderer;
    }

    public Object get(T obj) { return obj == null ? null : getter.apply(obj); }

    public void set(T obj, Object value) {
        if (obj != null && setter != null) setter.accept(obj, value);
    }
}
