// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Shows what the render surface knows of the graphics driver. With the stand-in surface that is
// "no OpenGL"; the panel reads the info each time it is shown.
package thunderheadeng.scene3d.gui;

import java.awt.GridLayout;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;

import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

public class GPUInfoPnl extends JPanel {
    private static final long serialVersionUID = 1L;

    private final Supplier<IRenderSurface.OpenGLInfo> d_info;
    private final boolean d_details;

    public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> info, boolean showDetails) {
        super(new GridLayout(0, 2, 8, 2));
        d_info = info;
        d_details = showDetails;
        refresh();
    }

    public void refresh() {
        removeAll();
        IRenderSurface.OpenGLInfo info = null;
        try {
            info = d_info.get();
        } catch (RuntimeException e) {
            // no view yet
        }
        if (info == null) {
            add(new JLabel("Renderer:"));
            add(new JLabel("not available"));
        } else {
            add(new JLabel("Vendor:"));
            add(new JLabel(info.vendor()));
            add(new JLabel("Renderer:"));
            add(new JLabel(info.renderer()));
            add(new JLabel("OpenGL version:"));
            add(new JLabel(info.version() == null ? "none" : info.version().toString()));
            if (d_details && info.details() != null) {
                add(new JLabel("Details:"));
                add(new JLabel(info.details()));
            }
        }
        revalidate();
    }
}
