// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The render component as a plain Swing panel: it paints its background and a note that no 3D
// view is drawn, holds a scene, and reports its (empty) render resources ready asynchronously,
// on the Swing event thread after the listener is added. It draws nothing 3D and uses no OpenGL.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RenderComponent extends JPanel implements IRenderSurface {
    private static final long serialVersionUID = 1L;

    /** What OpenGL context the program asks for. */
    public record ContextRequest(IRenderSurface.Version minVersion) {
    }

    public static final OpenGLInfo STAND_IN_INFO =
            new OpenGLInfo("none", "plain Swing stand-in (no 3D rendering)", null, "No OpenGL context is created.");

    private final ContextRequest d_request;
    private ModelScene d_scene;
    private String d_message = "3D view not available";

    public RenderComponent(ContextRequest request) {
        d_request = request;
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(640, 480));
        setFocusable(true);
    }

    public RenderComponent() {
        this(new ContextRequest(new Version(3, 2, 0)));
    }

    public ContextRequest getContextRequest() { return d_request; }

    public ModelScene getScene() { return d_scene; }
    public void setScene(ModelScene scene) { d_scene = scene; repaint(); }

    /** The note painted in the middle of the panel, or null for none. */
    public void setMessage(String msg) { d_message = msg; repaint(); }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public OpenGLInfo getOpenGLInfo() {
        return STAND_IN_INFO;
    }

    /** The listener is called later on the event thread, never from inside this call. */
    @Override
    public void addResourceInitListener(IResourceInitListener l) {
        SwingUtilities.invokeLater(() -> l.resourcesInitialized(this, true));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (d_message == null) return;
        g.setColor(Color.GRAY);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(d_message, (getWidth() - fm.stringWidth(d_message)) / 2, getHeight() / 2);
    }
}
