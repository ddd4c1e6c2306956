// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// A library of materials that the material dialog lists and edits.
package thunderheadeng.scene3d.gui.materialdlg;

import java.util.Collection;

import javafx.stage.FileChooser.ExtensionFilter;

import thunderheadeng.util.FileFilters;

public interface IMaterialDB {
    /** The library's entries; the dialog lists those that are materials. */
    Collection<?> getMembers();

    /** The image files a material can be imported from. */
    default ExtensionFilter[] getFileFilters() {
        return new ExtensionFilter[] {FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_JPEG_ALL,
                FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF};
    }
}
