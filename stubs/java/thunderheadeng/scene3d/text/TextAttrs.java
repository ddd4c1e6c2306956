// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// How labels look (font, size, style, background); held only, as the stand-in draws no labels in 3D.
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.awt.Font;

public record TextAttrs(String fontName, int size, int style, Color background) {
    public static final TextAttrs DEFAULT = new TextAttrs(Font.SANS_SERIF, 12, Font.PLAIN, null);

    public Font toFont() {
        return new Font(fontName, style, size);
    }
}
