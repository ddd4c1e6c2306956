// Stand-in for the outside library thunderheadeng.util (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

/** File chooser filters for the file types the program reads and writes. */
public final class FileFilters {
    private FileFilters() { }

    public static final ExtensionFilter EXT_FILTER_ELTABEX = new ExtensionFilter("EltaBex Models (*.psm)", "*.psm");
    public static final ExtensionFilter EXT_FILTER_PSLIB = new ExtensionFilter("Model Check Libraries (*.pslib)", "*.pslib");
    public static final ExtensionFilter EXT_FILTER_FDS6 = new ExtensionFilter("FDS Files (*.fds)", "*.fds");
    public static final ExtensionFilter EXT_FILTER_FDS6_DATABASE = new ExtensionFilter("FDS Property Libraries (*.fds)", "*.fds");
    public static final ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter("Text Files (*.txt)", "*.txt");
    public static final ExtensionFilter EXT_FILTER_EXE = new ExtensionFilter("Programs (*.exe, *)", "*.exe", "*");
    public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter("BMP Images (*.bmp)", "*.bmp");
    public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter("GIF Images (*.gif)", "*.gif");
    public static final ExtensionFilter EXT_FILTER_JPEG_SINGLE = new ExtensionFilter("JPEG Images (*.jpg)", "*.jpg");
    public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter("JPEG Images (*.jpg, *.jpeg)", "*.jpg", "*.jpeg");
    public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter("PNG Images (*.png)", "*.png");
    public static final ExtensionFilter EXT_FILTER_PDF = new ExtensionFilter("PDF Documents (*.pdf)", "*.pdf");
    public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter("TIFF Images (*.tif, *.tiff)", "*.tif", "*.tiff");
    public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter("Targa Images (*.tga)", "*.tga");
    public static final ExtensionFilter EXT_FILTER_PPM = new ExtensionFilter("PPM Images (*.ppm)", "*.ppm");
}
