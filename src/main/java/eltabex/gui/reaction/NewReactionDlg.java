/*
 * Collects what is needed to create a reaction: a name, an optional existing reaction to copy, a
 * chemistry type and, for simple chemistry, a fuel species. Choosing a reaction to copy sets the
 * type and fuel to that reaction's values and disables both boxes. Without one, the fuel box is
 * enabled only while the type is SIMPLE. Callers read the result through getName, getBaseReac,
 * getReacType and getFuel. checkEntries and validateData run the same name-then-fuel checks: the
 * first returns the message, and the second marks the field that failed.
 */
package eltabex.gui.reaction;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

/**
 * Asks for the name, chemistry type and (simple chemistry) fuel of a new reaction, optionally
 * copying the settings of an existing reaction.
 */
public class NewReactionDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final ReactionList d_mgr;
    private final guiTextField d_nameFld = new guiTextField();
    private final guiComboBox<Reaction.ReacType> d_typeCB = new guiComboBox<>(Reaction.ReacType.values());
    private final guiComboBox<ExSpec> d_fuelCB = new guiComboBox<>();
    private final guiComboBox<Reaction> d_baseCB = new guiComboBox<>();

    /**
     * @param sugBase the reaction offered as the one to copy (preselected), or null
     */
    public NewReactionDlg(ReactionList mgr, Reaction sugBase, ExSpecList specs)
    {
        // The dialog's owner is whichever window is active when it is built.
        super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            Intl.intl("New Reaction"), OK | CANCEL);
        // d_mgr must be set before suggestName runs, because the suggestion looks names up in it.
        d_mgr = mgr;

        d_nameFld.setColumns(20);
        d_nameFld.setText(suggestName());

        d_typeCB.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                // Reaction types are shown by their id field rather than by toString.
                Object text = value instanceof Reaction.ReacType t ? t.id : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });

        // The leading null entry stands for no fuel, and the renderer draws it as the none text.
        d_fuelCB.addItem(null);
        if (specs != null)
            for (ExSpec s : specs.getAllNamedSpecs())
                if (!Reaction.isDefaultFuel(s))
                    d_fuelCB.add(s);
        d_fuelCB.setRenderer(namedRenderer(Intl.intl("<none>")));
        d_fuelCB.setSelectedItem(null);

        // The null entry means no source, so the reaction is made from scratch; a null sugBase
        // selects it.
        d_baseCB.addItem(null);
        if (mgr != null)
            for (Reaction r : mgr.flatten())
                d_baseCB.add(r);
        d_baseCB.setRenderer(namedRenderer(Intl.intl("<none>")));
        d_baseCB.setSelectedItem(sugBase);
        d_baseCB.addActionListener(this::baseChanged);
        d_typeCB.addActionListener(e -> updateEnabled());
        // The listeners are attached first, and this call with a null event runs the same code as
        // a user selection, so the initial type, fuel and enabling already follow sugBase.
        baseChanged(null);

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
        gb.addRow(Intl.intl("Copy From:"), d_baseCB, 1.0);
        gb.addRow(Intl.intl("Reaction Type:"), d_typeCB, 1.0);
        gb.addRow(Intl.intl("Fuel Species:"), d_fuelCB, 1.0);
        gb.finalizeRows();
        pack();
    }

    /**
     * Shows INamed values by their name and null as nullText; any other value falls back to
     * toString. The fuel and copy-from boxes both use it.
     */
    private static DefaultListCellRenderer namedRenderer(String nullText)
    {
        return new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                String text = value == null ? nullText
                    : value instanceof eltabex.domain.INamed n ? n.getName() : value.toString();
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        };
    }

    /**
     * Tries the plain word first, then the word followed by 2, 3 and so on: with Reaction and
     * Reaction 2 taken, the result is Reaction 3. A name is taken if the list holds it or the
     * domain's reaction name registry has it. The loop has no upper bound and stops at the first
     * free name.
     */
    private String suggestName()
    {
        String base = Intl.intl("Reaction");
        if (d_mgr == null)
            return base;
        for (int i = 1; ; i++)
        {
            String name = i == 1 ? base : base + " " + i;
            if (d_mgr.get(name) == null && !isRegistered(name))
                return name;
        }
    }

    /**
     * Any link of this chain may be null, and a null anywhere makes the name count as not
     * registered.
     */
    private boolean isRegistered(String name)
    {
        var domain = d_mgr.getDomain();
        return domain != null && domain.getNames() != null && domain.getNames(Reaction.class) != null
            && domain.getNames(Reaction.class).isRegistered(name);
    }

    /** A copied reaction brings its own type and fuel. */
    private void baseChanged(ActionEvent e)
    {
        Reaction base = d_baseCB.getSelectedItem();
        if (base != null)
        {
            d_typeCB.setSelectedItem(base.getReacType());
            // The source's fuel may be missing from the box, for instance a fuel the constructor
            // filtered out, so it is appended before being selected; a null fuel already matches
            // the leading none entry.
            if (!d_fuelCB.contains(base.getFuel()) && base.getFuel() != null)
                d_fuelCB.add(base.getFuel());
            d_fuelCB.setSelectedItem(base.getFuel());
        }
        updateEnabled();
    }

    private void updateEnabled()
    {
        // With a copy source, the type and fuel are fixed by the source; without one, the fuel box
        // is usable only while the type is SIMPLE.
        boolean noBase = d_baseCB.getSelectedItem() == null;
        d_typeCB.setEnabled(noBase);
        d_fuelCB.setEnabled(noBase && d_typeCB.getSelectedItem() == Reaction.ReacType.SIMPLE);
    }

    /** @return the name entered for the new reaction */
    @Override
    public String getName() { return d_nameFld == null ? super.getName() : d_nameFld.getText().trim(); }

    public Reaction getBaseReac() { return d_baseCB.getSelectedItem(); }

    public Reaction.ReacType getReacType() { return d_typeCB.getSelectedItem(); }

    /** @return the fuel of a simple-chemistry reaction, or null */
    public ExSpec getFuel() { return getReacType() == Reaction.ReacType.SIMPLE ? d_fuelCB.getSelectedItem() : null; }

    /** Checks the entries without showing anything: null when they are fine, else the message. */
    public String checkEntries()
    {
        // Name problems are reported before fuel problems, and only the first message is returned.
        String msg = checkName();
        return msg != null ? msg : checkFuel();
    }

    private String checkName()
    {
        // getName trims the text, so a name made only of spaces is rejected as empty.
        String name = getName();
        if (name.isEmpty())
            return Intl.intl("A name must be specified.");
        // Uses the same two tests as suggestName: the reaction list and the domain's name
        // registry.
        if (d_mgr != null && (d_mgr.get(name) != null || isRegistered(name)))
            return String.format(Intl.intl("The name, %s, is already in use."), name);
        return null;
    }

    /** A new simple-chemistry reaction (not copied) needs a fuel other than air. */
    private String checkFuel()
    {
        // Copies are exempt because they take their fuel from the source. Example: with type
        // SIMPLE, no source and the fuel box on none, getFuel returns null and this message is
        // returned.
        if (getBaseReac() == null && getReacType() == Reaction.ReacType.SIMPLE
            && (getFuel() == null || Reaction.isDefaultFuel(getFuel())))
            return Intl.intl("A simple chemistry reaction needs a fuel species other than air.");
        return null;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // Each failed check marks its own field, the name field or the fuel box, through
        // invalidateFld; the superclass validation runs only when both checks pass.
        String msg = checkName();
        if (msg != null)
            return invalidateFld(showWarn, allowModify, d_nameFld, msg);
        msg = checkFuel();
        if (msg != null)
            return invalidateFld(showWarn, allowModify, d_fuelCB, msg);
        return super.validateData(showWarn, allowModify);
    }
}
