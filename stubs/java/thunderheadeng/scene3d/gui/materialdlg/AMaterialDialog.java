// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// The base of a material library dialog: a list of the library's materials (and, if asked, a
// "none" entry), New/Import/Remove/Remove Unused buttons that subclasses implement, and an editor
// of the chosen material's size and diffuse colour that Apply commits through the subclass.
// Plain stand-in: there is no 3D preview of the material.
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public abstract class AMaterialDialog<M extends IAdvancedMaterial, DB extends IMaterialDB> extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** Remembers the last image file chosen, as the start of the next file choice. */
    public static class ImageBtnListener {
        public static final ImageBtnListener INSTANCE = new ImageBtnListener();

        private File d_defaultFile;

        public void setDefaultFile(File f) { d_defaultFile = f; }
        public File getDefaultFile() { return d_defaultFile; }
    }

    protected final DB d_texDB;
    protected M d_choice;

    private final Class<M> d_type;
    private final boolean d_includeNull;
    private final Events d_events;
    private final IEventObserver d_observer = evts -> SwingUtilities.invokeLater(this::reloadList);
    private final DefaultListModel<Object> d_listModel = new DefaultListModel<>();
    private final JList<Object> d_list = new JList<>(d_listModel);
    private final JSpinner d_width = new JSpinner(new SpinnerNumberModel(1.0, 1e-6, 1e6, 0.1));
    private final JSpinner d_height = new JSpinner(new SpinnerNumberModel(1.0, 1e-6, 1e6, 0.1));
    private final JButton d_colorBtn = new JButton(" ");
    private final JLabel d_texLbl = new JLabel();
    private Color d_color = Color.WHITE;
    private boolean d_dirty;
    private boolean d_loading;

    private static final String NONE = "<none>";

    protected AMaterialDialog(Window parent, String title, Events events, Class<M> type, DB db, M init,
            boolean includeNull) {
        super(parent, title, OK | APPLY | CANCEL);
        d_events = events;
        d_type = type;
        d_texDB = db;
        d_includeNull = includeNull;

        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_list.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || d_loading) return;
            Object sel = d_list.getSelectedValue();
            M m = d_type.isInstance(sel) ? d_type.cast(sel) : null;
            if (m != d_choice && preSave())
                setChoice(m);
        });

        JPanel btns = new JPanel(new GridLayout(0, 1, 4, 4));
        btns.add(button("New...", this::actionNew));
        btns.add(button("Import...", this::actionImport));
        btns.add(button("Remove", this::actionRemove));
        btns.add(button("Remove Unused", this::actionRemoveUnused));

        d_colorBtn.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Diffuse Color", d_color);
            if (c != null) { d_color = c; d_colorBtn.setBackground(c); d_dirty = true; }
        });
        d_width.addChangeListener(e -> d_dirty |= !d_loading);
        d_height.addChangeListener(e -> d_dirty |= !d_loading);

        JPanel props = new JPanel(new GridLayout(0, 2, 6, 4));
        props.add(new JLabel("Width (" + unitName(getLengthUnit()) + "):"));
        props.add(d_width);
        props.add(new JLabel("Height (" + unitName(getLengthUnit()) + "):"));
        props.add(d_height);
        props.add(new JLabel("Diffuse color:"));
        props.add(d_colorBtn);
        props.add(new JLabel("Texture:"));
        props.add(d_texLbl);

        JPanel right = new JPanel(new BorderLayout(6, 6));
        right.add(props, BorderLayout.NORTH);
        JPanel west = new JPanel(new BorderLayout(6, 6));
        west.add(new JScrollPane(d_list), BorderLayout.CENTER);
        JPanel btnWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        btnWrap.add(btns);
        west.add(btnWrap, BorderLayout.SOUTH);

        getDialogPane().add(west, BorderLayout.WEST);
        getDialogPane().add(right, BorderLayout.CENTER);

        reloadList();
        setChoice(init);
        if (d_events != null) d_events.addObserver(d_observer);
    }

    private static JButton button(String text, java.util.function.Consumer<ActionEvent> act) {
        JButton b = new JButton(text);
        b.addActionListener(act::accept);
        return b;
    }

    private static String unitName(IUnitSrc src) {
        return src == null || src.getUnit() == null ? "" : src.getUnit().toString();
    }

    private void reloadList() {
        d_loading = true;
        try {
            d_listModel.clear();
            if (d_includeNull) d_listModel.addElement(NONE);
            for (Object o : d_texDB.getMembers())
                if (d_type.isInstance(o)) d_listModel.addElement(o);
            d_list.setSelectedValue(d_choice == null ? (d_includeNull ? NONE : null) : d_choice, true);
        } finally {
            d_loading = false;
        }
    }

    public M getChoice() {
        return d_choice;
    }

    /** Makes m the chosen material and shows its values. */
    public void setChoice(M m) {
        d_choice = m;
        d_loading = true;
        try {
            if (!d_listModel.contains(m) && m != null) reloadList();
            d_list.setSelectedValue(m == null ? (d_includeNull ? NONE : null) : m, true);
            IMatAttrs attrs = m == null ? null : m.getAttributes();
            boolean editable = m != null;
            d_width.setEnabled(editable);
            d_height.setEnabled(editable);
            d_colorBtn.setEnabled(editable);
            if (m != null) {
                d_width.setValue(m.getWidth().getValue(getLengthUnit().getUnit()));
                d_height.setValue(m.getHeight().getValue(getLengthUnit().getUnit()));
            }
            d_color = attrs == null || attrs.getColor(MatChannel.DIFFUSE) == null ? Color.WHITE
                    : attrs.getColor(MatChannel.DIFFUSE);
            d_colorBtn.setBackground(d_color);
            Texture tex = attrs == null ? null : attrs.getTexture(MatChannel.DIFFUSE);
            d_texLbl.setText(tex == null || tex.image == null ? "none" : new File(tex.image.getFilename()).getName());
        } finally {
            d_loading = false;
        }
        d_dirty = false;
    }

    /** Commits pending edits of the current choice; false if that failed. */
    protected boolean preSave() {
        if (d_dirty && d_choice != null) {
            IMatAttrs preview = MatAttrs.copyOf(d_choice.getAttributes()).applyColor(MatChannel.DIFFUSE, d_color);
            commitMaterial(d_choice,
                    new UnitDouble((Double) d_width.getValue(), getLengthUnit().getUnit()),
                    new UnitDouble((Double) d_height.getValue(), getLengthUnit().getUnit()),
                    preview, this);
        }
        d_dirty = false;
        return true;
    }

    /** New attributes with the diffuse texture (or none). */
    protected IMatAttrs newAttrs(Texture diffuse) {
        return new MatAttrs().applyTexture(MatChannel.DIFFUSE, diffuse);
    }

    protected void showException(Exception e, String msg) {
        JOptionPane.showMessageDialog(this, msg + "\n" + Objects.toString(e.getMessage(), e.toString()),
                getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    protected void applyPressed() {
        preSave();
        super.applyPressed();
    }

    @Override
    protected void okPressed() {
        preSave();
        super.okPressed();
    }

    @Override
    public void dispose() {
        if (d_events != null) d_events.removeObserver(d_observer);
        super.dispose();
    }

    protected abstract void actionNew(ActionEvent e);
    protected abstract void actionImport(ActionEvent e);
    protected abstract void actionRemoveUnused(ActionEvent e);
    protected abstract void actionRemove(ActionEvent e);

    protected abstract void commitMaterial(M entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs,
            Component source);

    protected abstract ImageBtnListener getImageBtnListener();
    protected abstract IUnitSrc getLengthUnit();
    protected abstract IUnitSrc getPercentageUnit();
    protected abstract IUnitSrc getUnitlessUnit();
}
