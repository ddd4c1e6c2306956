package eltabex.gui.controls;

import java.util.List;
import java.util.stream.Stream;

import javax.swing.text.JTextComponent;

import eltabex.domain.INamed;

/**
 * Names objects being edited in a dialog: a single object takes the (not yet saved) text of the
 * dialog's name field when it is filled in; otherwise the objects keep their own names.
 */
public class TextFldNameSource implements ControlSelPnl.INameSource
{
    private final JTextComponent d_fld;

    public TextFldNameSource(JTextComponent fld)
    {
        d_fld = fld;
    }

    @Override
    public Stream<String> apply(Stream<? extends INamed> objs)
    {
        // A stream can be read only once, so it is collected to count it and then map it.
        List<? extends INamed> list = objs.toList();
        String text = d_fld.getText() == null ? "" : d_fld.getText().trim();
        // With several objects, or a blank field, each object keeps its own name.
        if (list.size() == 1 && !text.isEmpty())
            return Stream.of(text);
        return list.stream().map(INamed::getName);
    }
}
