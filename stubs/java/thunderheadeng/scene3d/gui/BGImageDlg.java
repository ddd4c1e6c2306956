// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The background image editor: choose an image through the program's loader, set how wide it is
// in the model and how opaque, see a flat preview. Plain stand-in: the image is not placed by
// clicking in the 3D view (nothing 3D is drawn); its lower-left corner sits at the origin.
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.vecmath.Matrix4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class BGImageDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    public enum Colors { AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN }

    /** Chooses and loads image files for the dialog. */
    public interface IImageLoader {
        File choose(Component parent, File currFile);

        /** The image and its stored placement (may be null), or null when cancelled. */
        Pair<Image, BGImageXform> load(File file) throws IOException;
    }

    /** An image, where it sits in the model and how opaque it is (0..1). */
    public static class ImageInfo {
        public final Image image;
        public final BGImageXform xform;
        public final double opacity;

        public ImageInfo(Image image, BGImageXform xform, double opacity) {
            this.image = image;
            this.xform = xform;
            this.opacity = opacity;
        }
    }

    private final IImageLoader d_loader;
    private final Unit<?> d_lengthUnit;
    private final JSpinner d_width = new JSpinner(new SpinnerNumberModel(10.0, 1e-6, 1e9, 1.0));
    private final JSlider d_opacity = new JSlider(0, 100, 100);
    private final JLabel d_fileLbl = new JLabel("No image");
    private final Preview d_preview = new Preview();
    private Image d_image;
    private File d_file;

    private BGImageDlg(Window parent, IPropertySet colorMgr, Map<Colors, ? extends IPropertySet.Prop<Color>> colorMap,
            IImageLoader loader, Unit<?> lengthUnit, ImageInfo existing) {
        super(parent, "Background Image", OK | CANCEL);
        setModalityType(ModalityType.APPLICATION_MODAL);
        d_loader = loader;
        d_lengthUnit = lengthUnit == null ? SI.METER : lengthUnit;
        IPropertySet.Prop<Color> bg = colorMap.get(Colors.BACKGROUND);
        Color bgColor = colorMgr != null && bg != null ? colorMgr.get(bg) : null;
        d_preview.setBackground(bgColor != null ? bgColor : Color.WHITE);

        JButton choose = new JButton("Choose Image...");
        choose.addActionListener(e -> chooseImage());
        d_opacity.addChangeListener(e -> d_preview.repaint());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(choose);
        top.add(d_fileLbl);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bottom.add(new JLabel("Width in model (" + d_lengthUnit + "):"));
        bottom.add(d_width);
        bottom.add(new JLabel("Opacity:"));
        bottom.add(d_opacity);

        getDialogPane().add(top, BorderLayout.NORTH);
        getDialogPane().add(d_preview, BorderLayout.CENTER);
        getDialogPane().add(bottom, BorderLayout.SOUTH);

        if (existing != null) {
            setImage(existing.image);
            d_opacity.setValue((int) Math.round(existing.opacity * 100));
            if (existing.xform != null && d_image != null && d_image.getWidth() > 0) {
                Matrix4d m = existing.xform.getMatrix();
                double metresPerPixel = Math.sqrt(m.m00 * m.m00 + m.m10 * m.m10 + m.m20 * m.m20);
                d_width.setValue(SI.METER.getConverterTo(d_lengthUnit).convert(metresPerPixel * d_image.getWidth()));
            }
        }
    }

    /** Shows the dialog; the edited image, or null when cancelled or no image was chosen. */
    public static ImageInfo editImage(Window parent, RenderComponent renderComp, IPropertySet colorMgr,
            Map<Colors, ? extends IPropertySet.Prop<Color>> colorMap, IImageLoader loader, Unit<?> lengthUnit,
            IntermediateGraphicsXfer<?> igx, ImageInfo existing) {
        BGImageDlg dlg = new BGImageDlg(parent, colorMgr, colorMap, loader, lengthUnit, existing);
        dlg.pack();
        dlg.setLocationRelativeTo(parent != null ? parent : renderComp);
        if (dlg.doModal() != OK || dlg.d_image == null)
            return null;
        return dlg.toImageInfo();
    }

    private ImageInfo toImageInfo() {
        double widthM = d_lengthUnit.getConverterTo(SI.METER).convert((Double) d_width.getValue());
        double scale = widthM / Math.max(1, d_image.getWidth());
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.setScale(scale);
        return new ImageInfo(d_image, new BGImageXform(m), d_opacity.getValue() / 100.0);
    }

    private void chooseImage() {
        File f = d_loader.choose(this, d_file);
        if (f == null) return;
        try {
            Pair<Image, BGImageXform> loaded = d_loader.load(f);
            if (loaded == null) return;
            d_file = f;
            setImage(loaded.v1);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void setImage(Image img) {
        d_image = img;
        d_fileLbl.setText(img == null ? "No image" : new File(img.getFilename()).getName());
        d_preview.repaint();
    }

    private class Preview extends JPanel {
        private static final long serialVersionUID = 1L;

        Preview() {
            setPreferredSize(new Dimension(400, 300));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (d_image == null || d_image.getBufferedImage() == null) return;
            int iw = d_image.getWidth(), ih = d_image.getHeight();
            double s = Math.min((getWidth() - 10.0) / iw, (getHeight() - 10.0) / ih);
            int w = (int) (iw * s), h = (int) (ih * s);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, d_opacity.getValue() / 100f));
            g2.drawImage(d_image.getBufferedImage(), (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            g2.dispose();
        }
    }
}
