// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Arrays;

/** A clipboard transferable holding one object, offered in the given flavors. */
public class ObjectSelection implements Transferable, ClipboardOwner
{
    private final Object d_data;
    private final DataFlavor[] d_flavors;

    public ObjectSelection(Object data, DataFlavor... flavors)
    {
        d_data = data;
        d_flavors = flavors.clone();
    }

    public Object getData()
    { return d_data; }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    { return d_flavors.clone(); }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    { return Arrays.asList(d_flavors).contains(flavor); }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        if (!isDataFlavorSupported(flavor))
            throw new UnsupportedFlavorException(flavor);
        if (DataFlavor.stringFlavor.equals(flavor) && !(d_data instanceof String))
            return String.valueOf(d_data);
        return d_data;
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {}
}
