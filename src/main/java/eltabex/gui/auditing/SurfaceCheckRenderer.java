/*
 * Edits a surface check with a mode and a list of surface names shown as check boxes. Ticks are
 * held in d_checked, apart from the list model. The renderer reads d_checked, and mouse clicks or
 * the space bar change it through toggle, which marks the editor modified and raises
 * guiPanel.changed. init lists the model's surfaces plus any names the check already holds.
 * updateCheck saves the ticked names in list order.
 */
package eltabex.gui.auditing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.SurfaceCheckDesc;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/** The rows of the model check editor for a surface check: what to find, and a list of surfaces to tick. */
public class SurfaceCheckRenderer
{
    private final guiComboBox<SurfaceCheckDesc.Mode> d_mode = new guiComboBox<>(SurfaceCheckDesc.Mode.values());
    private final DefaultListModel<String> d_names = new DefaultListModel<>();
    private final JList<String> d_list = new JList<>(d_names);
    /**
     * Every ticked name is in the list once init has run, because init adds these names to it.
     */
    private final Set<String> d_checked = new LinkedHashSet<>();
    private final guiLabel d_findLbl = new guiLabel(Intl.intl("Find:"));
    private final guiLabel d_surfLbl = new guiLabel(Intl.intl("Surfaces:"));
    private final JScrollPane d_scroll = new JScrollPane(d_list);
    /**
     * Null until render runs, so toggle can mark the editor modified only after that.
     */
    private guiPanel d_editor;

    public SurfaceCheckRenderer()
    {
        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JCheckBox box = new JCheckBox();
        // One JCheckBox paints every cell; it only draws, and clicks are handled by the mouse
        // listener below.
        ListCellRenderer<String> cell = (list, value, index, selected, focus) -> {
            box.setText(value);
            box.setSelected(d_checked.contains(value));
            box.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            box.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            box.setEnabled(list.isEnabled());
            return box;
        };
        d_list.setCellRenderer(cell);
        d_list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int ix = d_list.locationToIndex(e.getPoint());
                // locationToIndex can return the last cell for a click below it, so the bounds
                // test makes clicks in empty space do nothing. A disabled list ignores clicks.
                if (ix >= 0 && d_list.isEnabled() && d_list.getCellBounds(ix, ix).contains(e.getPoint()))
                    toggle(d_names.get(ix));
            }
        });
        d_list.addKeyListener(new java.awt.event.KeyAdapter()
        {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e)
            {
                if (e.getKeyCode() == java.awt.event.KeyEvent.VK_SPACE && d_list.getSelectedValue() != null)
                    toggle(d_list.getSelectedValue());
            }
        });

        d_findLbl.setToolTipText(Intl.intl("Each object or surface found is reported as a problem."));
    }

    /** Adds the rows to the editor panel (whose layout is a two-column MigLayout). */
    public void render(guiPanel editor)
    {
        d_editor = editor;
        editor.add(d_findLbl);
        editor.add(d_mode, "wrap");
        editor.add(d_surfLbl, "aligny top");
        editor.add(d_scroll, "growx, height 120:240, wrap");
    }

    /** Shows or hides the rows. */
    public void setVisible(boolean visible)
    {
        for (Component c : new Component[] {d_findLbl, d_mode, d_surfLbl, d_scroll})
            c.setVisible(visible);
    }

    /** Shows the check's settings (the defaults if it is not a surface check) and the model's surfaces. */
    public void init(ModelCheck mc)
    {
        // A check that is not a surface check starts from a default description.
        SurfaceCheckDesc desc = mc.getCheckDesc() instanceof SurfaceCheckDesc d ? d : new SurfaceCheckDesc();
        d_mode.setSelectedItem(desc.getMode());
        d_checked.clear();
        d_checked.addAll(desc.getSurfaceNames());
        Set<String> names = new LinkedHashSet<>();
        // The check's own model is preferred, then the application's model. With neither, only the
        // names already ticked are listed.
        PyroMod domain = mc.getDomain() != null ? mc.getDomain() : EltaBex.getAppOpt().map(EltaBex::getMediator).orElse(null);
        if (domain != null)
            domain.getSurfaceMgr().flatten().forEach(s -> names.add(s.getName()));
        // For example, model surfaces INERT and FIRE with OLD ticked give the list INERT, FIRE,
        // OLD. The set drops duplicates and keeps their first position.
        names.addAll(d_checked);
        d_names.clear();
        names.forEach(d_names::addElement);
        d_list.repaint();
    }

    /** Writes the settings into the check. */
    public void updateCheck(ModelCheck mc)
    {
        mc.setCheckDesc(new SurfaceCheckDesc(d_mode.getSelectedItem(), getCheckedNames()));
    }

    /** @return the ticked surfaces, in list order */
    public Set<String> getCheckedNames()
    {
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < d_names.size(); i++)
            if (d_checked.contains(d_names.get(i)))
                names.add(d_names.get(i));
        return names;
    }

    /** Ticks or unticks a surface as the user does. */
    public void toggle(String name)
    {
        // remove returns false when the name was not ticked, and the name is then added, so each
        // call flips its state.
        if (!d_checked.remove(name))
            d_checked.add(name);
        d_list.repaint();
        if (d_editor != null)
            d_editor.setModified(true);
        guiPanel.changed(d_list, d_list);
    }
}
