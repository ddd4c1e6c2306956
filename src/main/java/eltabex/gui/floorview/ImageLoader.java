/*
 * Chooses and loads an image file for the background image dialog. choose shows a file dialog
 * limited to bitmap, PDF and TIFF-style image types, starts from the current file or the last open
 * directory, and saves the chosen file's folder as the new open directory. load first tries PDF
 * conversion and then falls back to ImageManager, reporting failures as IOException and
 * cancellation as null. choose records the parent window that load later passes to the PDF
 * converter, so it should run first.
 */
package eltabex.gui.floorview;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import eltabex.Intl;
import eltabex.PyroPrefs;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.image.PDFConverter;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Pair;

public class ImageLoader implements BGImageDlg.IImageLoader{
    /**
     * Set by choose, and null if load runs before choose has been called.
     */
    private Window d_dlgParent;

    @Override
    public File choose(Component parent, File currFile) {
        // The parent must be a Window, or the cast throws ClassCastException.
        d_dlgParent = (Window)parent;
        
        // With a current file, its name and absolute path seed the chooser. Without one, the
        // stored open directory is used and no name is given.
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                (currFile != null) ? currFile.getName() : null,
                (currFile != null) ? currFile.getAbsolutePath() : PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                null,
                true,
                true,
                false,
                FileFilters.EXT_FILTER_BMP,
                FileFilters.EXT_FILTER_GIF,
                FileFilters.EXT_FILTER_JPEG_ALL,
                FileFilters.EXT_FILTER_PNG,
                FileFilters.EXT_FILTER_PDF,
                FileFilters.EXT_FILTER_TIFF,
                FileFilters.EXT_FILTER_TARGA);
        File f = chooser.showOpenDialog();
        // A cancelled chooser returns null and leaves the open directory preference unchanged.
        if(f == null)
            return null;
        
        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
        
        return f;
    }

    @Override
    public Pair<Image,BGImageXform> load(File file) throws IOException {
        try{
            IImage image = PDFConverter.convertPDFtoImage(file,d_dlgParent);
            // When the PDF converter returns null, the image is loaded through ImageManager by
            // absolute path.
            if(image == null){
                String filename = file.getAbsolutePath();
                image = ImageManager.getImage(filename);
            }
            
            // Any result that is not an Image, null included, fails with "Could not load image."
            if(!(image instanceof Image))
                throw new IOException(Intl.intl("Could not load image."));

            // The pair carries no transform, so its second element is always null.
            return new Pair<>((Image)image, null);
        }catch(OutOfMemoryError e){
            throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
        }catch(CancelledException e){
            return null;
        }
    }
    
}
