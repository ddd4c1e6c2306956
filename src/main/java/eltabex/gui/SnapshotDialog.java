/*
 * Collects snapshot settings and, when the modal dialog returns 1, writes an image of a model view
 * to a fixed output file with either the built-in screenshot generator or a POV-Ray renderer. The
 * constructor creates the controls, groups the two renderer radio buttons, links the three POV
 * option checkboxes to the POV-Ray button, loads the last-used choices from PyroPrefs, then lays
 * out the panel. Size-field bounds follow the chosen renderer: capped at the generator's maximum
 * size for the built-in one, only a lower bound of 1 for POV-Ray. Each save stores the size,
 * renderer and options back into PyroPrefs.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.io.POVRayWriter;
import eltabex.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IntVR;

/**
 * A modal dialog box than lets a user specify properties for a POVRay image
 */
public class SnapshotDialog extends guiDialog {
    private static final long serialVersionUID = -246230779389540893L;
    final private static String nl = System.getProperty("line.separator");

    /**
     * The output file is fixed at construction; the POV-Ray listener checks its extension and both
     * save paths write to its absolute path.
     */
    private final File d_outFile;
    private final ModelView d_mv;
    private final EltaBex d_pyro;
    
    private final JRadioButton d_snapshotButton;
    private final JRadioButton d_povrayButton;
    private final JCheckBox d_antiAlias;
    private final JCheckBox d_shadows;
    private final JCheckBox d_povFile;
    private final TitleSeparator d_exportTypeTitle;
    private final guiPanel d_dlgPanel;
    /**
     * Pixel counts whose range filters are replaced whenever the renderer choice changes.
     */
    private ValueField<Integer> d_widthField;
    private ValueField<Integer> d_heightField;
    private final JButton d_useWindowSizeButton;
    
    /**
     * Creates a dialog to set up a saved image.
     * @param owner The frame owning the dialog.
     * @param sim The application.
     * @param mv The model view to capture.
     * @param outFile Where to save the image.
     */
    public SnapshotDialog(JFrame owner, EltaBex sim, ModelView mv, File outFile) {
        super(owner, Intl.intl("Snapshot Properties"), 9);
        d_outFile = outFile;
        d_mv = mv;
        d_pyro = sim;
        d_dlgPanel = super.getDialogPane();
        d_dlgPanel.setLayout(new GridBagLayout());
        d_snapshotButton = new JRadioButton(Intl.intl("EltaBex"));
        d_povrayButton = new JRadioButton(Intl.intl("POV-Ray"));
        d_antiAlias = new JCheckBox(Intl.intl("Anti-alias"));
        d_shadows = new JCheckBox(Intl.intl("Shadows"));
        d_povFile = new JCheckBox(Intl.intl("Export POV File"));
        d_exportTypeTitle = new TitleSeparator(Intl.intl("Render Program"));
        d_widthField = ValueFields.intFld();
        d_heightField = ValueFields.intFld();
        d_useWindowSizeButton = new JButton(Intl.intl("Use window size"));

        new guiButtonGroup(d_snapshotButton, d_povrayButton);

        // setInitialProperties, called after this, also sets the checkboxes' enabled state
        // directly from the saved renderer choice.
        LinkStatus.link(d_povrayButton, new Component[]{d_antiAlias, d_shadows, d_povFile});

        setInitialProperties();
        buildPanel();
    }
    
    @Override
    public int doModal() {
        // Only a result of 1 triggers saveImage; any other result closes the dialog without
        // writing a file or changing preferences.
        int result = super.doModal();
        if (result == 1) {
            saveImage();
        }
        return result;
    }

    /** Writes the image with the chosen renderer and size (what OK does). */
    public void saveImage() {
        // The wait cursor is ended in finally so it is restored even if rendering or writing
        // throws.
        d_pyro.beginWaitCursor();
        try {
            if (d_snapshotButton.isSelected()) {
                takeShot();
            } else {
                runPOV();
            }
        }
        finally {
            d_pyro.endWaitCursor();
        }
    }

    /**
     * Builds three sub-panels (the size row, the renderer choice with its hint labels, and the POV
     * checkboxes) and stacks them in one column. Because row starts at 0 and is pre-incremented,
     * the stacked panels land in rows 1, 2 and 3, and in the renderer panel the title takes row 0
     * with the radio buttons on rows 1 and 2.
     */
    private void buildPanel() {
        guiLabel sizeL = new guiLabel(Intl.intl("Size") + ":");
        guiLabel eltaBexL = new guiLabel(Intl.intl("(fast, medium quality)"));
        guiLabel povrayL = new guiLabel(Intl.intl("(slow, high quality)"));
        guiLabel x = new guiLabel("x");
        guiPanel sizePanel = new guiPanel(new GridBagLayout());
        int row = 0;
        final int MINCOL = 0;
        final int INDENT = 6;

        row++;
        GridBagUtil.add(sizePanel, sizeL, 0, row, 1, 1, 0, 0, 0, INDENT, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_widthField, 1, row, 1, 1, 0, 0, 0, INDENT, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, x, 2, row, 1, 1, 0, 0, 0, INDENT, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_heightField, 3, row, 1, 1, 0, 0, 0, INDENT, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(sizePanel, d_useWindowSizeButton, 4, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

        guiPanel progPanel = new guiPanel(new GridBagLayout());
        row = 0;
        GridBagUtil.add(progPanel, d_exportTypeTitle, 0, row, 2, 1, 0, 0, INDENT, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, d_snapshotButton, MINCOL, ++row, 1, 1, 0, INDENT * 2, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, eltaBexL, 1, row, 1, 1, 0, INDENT, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, d_povrayButton, MINCOL, ++row, 1, 1, 0, INDENT * 2, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(progPanel, povrayL, 1, row, 1, 1, 0, INDENT, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

        guiPanel povPanel = new guiPanel(new GridBagLayout());
        row = 0;
        GridBagUtil.add(povPanel, d_antiAlias, MINCOL, row, 1, 1, 0, INDENT * 4, INDENT, INDENT, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(povPanel, d_shadows, MINCOL + 1, row, 1, 1, 0, 0, INDENT, INDENT, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(povPanel, d_povFile, MINCOL + 2, row, 1, 1, 0, 0, INDENT, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

        row = 0;
        GridBagUtil.add(d_dlgPanel, sizePanel, 0, ++row, 1, 1, 0, 0, INDENT, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPanel, progPanel, 0, ++row, 1, 1, 0, 0, INDENT, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(d_dlgPanel, povPanel, 0, ++row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
    }
    
    /**
     * The size range depends on the last renderer used: for the built-in one it is 1 up to the
     * generator's maximum width and height, otherwise 1 to 5000000.
     */
    private void setInitialProperties() {
        if (PyroPrefs.getBoolean(PyroPrefs.LastScreenShotPyroButton)) {
            Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
            d_widthField.setFilter(IntVR.between(1, maxSize.width, true, true));
            d_heightField.setFilter(IntVR.between(1, maxSize.height, true, true));
        } else {
            d_widthField.setFilter(IntVR.between(1, 5000000, true, true));
            d_heightField.setFilter(IntVR.between(1, 5000000, true, true));
        }
        
        d_widthField.setColumns(5);
        d_heightField.setColumns(5);
        
        // The view's current size is filled in first as a fallback; saved sizes overwrite it, and
        // if reading them throws NumberFormatException the fields keep the view size, e.g. 800 x
        // 600 for an 800 by 600 render component.
        fillSizeFromView();
        
        try {
            int ssWidth = PyroPrefs.getInt(PyroPrefs.LastScreenShotWidth);
            int ssHeight = PyroPrefs.getInt(PyroPrefs.LastScreenShotHeight);
                d_widthField.setValue(ssWidth);
                d_heightField.setValue(ssHeight);
        } catch (NumberFormatException e) {
        }

            // Reapplies the render component's current size at any time without changing the range
            // filters.
            d_useWindowSizeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    fillSizeFromView();
                }
            });

            // One saved flag picks the radio button and disables the POV checkboxes when the
            // built-in renderer is chosen; each checkbox's checked state comes from its own
            // preference.
            boolean pyroButton = PyroPrefs.getBoolean(PyroPrefs.LastScreenShotPyroButton);
        d_snapshotButton.setSelected(pyroButton);
        d_povrayButton.setSelected(!pyroButton);

            d_antiAlias.setSelected(PyroPrefs.getBoolean(PyroPrefs.POVScreenShotAntiAlias));
        d_antiAlias.setEnabled(!pyroButton);

            d_shadows.setSelected(PyroPrefs.getBoolean(PyroPrefs.POVScreenShotShadows));
        d_shadows.setEnabled(!pyroButton);

            d_povFile.setSelected(PyroPrefs.getBoolean(PyroPrefs.POVScreenShotPOVFile));
        d_povFile.setEnabled(!pyroButton);

        // Switching to the built-in renderer re-caps both fields to the generator's current
        // maximum size.
        d_snapshotButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                    Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
                    d_widthField.setFilter(IntVR.between(1, maxSize.width, true, true));
                    d_heightField.setFilter(IntVR.between(1, maxSize.height, true, true));
                }
            });
        
        // Besides a renderer, POV-Ray needs an output extension of png, tga, targa or ppm,
        // compared without case, so "shot.PNG" passes and "shot.jpg" sends the choice back to the
        // built-in button. Only when both checks pass is the upper bound dropped, leaving a
        // minimum of 1. setSelected does not fire action listeners, so a reverted choice keeps the
        // filters it had before the click.
        d_povrayButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                // No POV-Ray renderer (the MegaPOV location, or povray on the PATH) sends the
                // choice back to the built-in renderer.
                if (POVRayWriter.findRenderer(d_pyro) == null) {
                    JOptionPane.showMessageDialog(
                            Application.getApp().getActiveFrame(),
                            Intl.intl("The location specified for MegaPOV is invalid.  " +
                                        "Please specify a valid file by\n" +
                                        "going to \"File->Preferences.\""),
                            Intl.intl("Invalid MegaPOV File Specified"),
                            JOptionPane.ERROR_MESSAGE);
                    d_snapshotButton.setSelected(true);
                           
                } else {
                            String ext = FilenameManager.getExtension(d_outFile.getName());
                    if (!ext.equalsIgnoreCase("png") &&
                        !ext.equalsIgnoreCase("tga") &&
                        !ext.equalsIgnoreCase("targa") &&
                        !ext.equalsIgnoreCase("ppm")) {
                        JOptionPane.showMessageDialog(
                                    Application.getApp().getActiveFrame(),
                                   Intl.intl("Only PNG, TGA, and PPM files may be output by MegaPOV."),
                                   Intl.intl("Invalid File Type"),
                                   JOptionPane.ERROR_MESSAGE);
                        d_snapshotButton.setSelected(true);
                        return;
                    }
                            d_widthField.setFilter(IntVR.above(1,true));
                            d_heightField.setFilter(IntVR.above(1,true));
                }
            }
        });
    }

    /**
     * Uses the render component's pixel size, at construction and whenever the window-size button
     * is pressed.
     */
    private void fillSizeFromView() {
        d_widthField.setValue(d_mv.getRenderComponent().getWidth());
        d_heightField.setValue(d_mv.getRenderComponent().getHeight());
    }
    /**
     * Passes the field and checkbox values to POVRayWriter with the output's absolute path.
     * Preferences are stored only after that call returns, so a write that throws leaves the
     * previous settings; the renderer flag is saved as false so the next dialog opens with POV-Ray
     * selected.
     */
    private void runPOV() {
        int width = (d_widthField.getValue()).intValue();
        int height = (d_heightField.getValue()).intValue();
        boolean antiAlias = d_antiAlias.isSelected();
        boolean shadows = d_shadows.isSelected();
        boolean povFile = d_povFile.isSelected();
        POVRayWriter.writePOVRayFile(d_pyro, d_outFile.getAbsolutePath(), width, height, antiAlias, shadows, povFile);
        
        PyroPrefs.set(PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false);
        PyroPrefs.set(PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false);
        PyroPrefs.set(PyroPrefs.POVScreenShotAntiAlias, Boolean.valueOf(antiAlias), false);
        PyroPrefs.set(PyroPrefs.POVScreenShotShadows, Boolean.valueOf(shadows), false);
        PyroPrefs.set(PyroPrefs.POVScreenShotPOVFile, Boolean.valueOf(povFile), false);
        PyroPrefs.set(PyroPrefs.LastScreenShotPyroButton, Boolean.FALSE, true);
    }

    /**
     * Sizes the screenshot generator to the field values before writing the file, then saves the
     * size and sets the renderer flag to true so the next dialog opens with the built-in renderer
     * and its capped range; returns true on every path.
     */
    private boolean takeShot() {
        d_mv.getScreenshotGenerator().setSize(d_widthField.getValue(), d_heightField.getValue());
        d_mv.getScreenshotGenerator().writeFile(d_outFile.getAbsolutePath());
        PyroPrefs.set(PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false);
        PyroPrefs.set(PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false);
        PyroPrefs.set(PyroPrefs.LastScreenShotPyroButton, Boolean.TRUE, true);
        
        // redraw the view after the snapshot
        d_mv.getRenderComponent().repaint();
        return true;
    }
}
