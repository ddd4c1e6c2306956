// Stand-in for the outside library thunderheadeng.image (not served by any registry): a plain
// stand-in written from its callers in EltaBex. It does NOT convert PDF pages: this build has no
// PDF renderer, so a PDF file is refused with an IOException that says so.
package thunderheadeng.image;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import thunderheadeng.util.CancelledException;

/** Turns the first page of a PDF into an image (here: refuses, see the header). */
public final class PDFConverter
{
    private PDFConverter() {}

    /**
     * Returns null if file is not a PDF (so the caller loads it as an ordinary image). For a PDF it
     * throws an IOException, since PDF import is not available.
     */
    public static IImage convertPDFtoImage(File file, Component parent) throws IOException, CancelledException
    {
        if (!isPDF(file))
            return null;
        throw new IOException("PDF import is not available in this build. "
            + "Export the page as a PNG or JPEG image and load that instead: " + file.getName());
    }

    /** True if file has the .pdf extension or starts with the PDF signature. */
    public static boolean isPDF(File file) throws IOException
    {
        if (file.getName().toLowerCase().endsWith(".pdf"))
            return true;
        if (!file.isFile())
            return false;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return Arrays.equals(in.readNBytes(5), "%PDF-".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }
    }
}
