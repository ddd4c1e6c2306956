// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Keeps components enabled only while a check box or radio button is selected (a multi-state
 * check box in its mixed state also counts as on, so the linked fields stay editable when several
 * objects are edited at once). A disabled source disables its targets too, so links chain.
 * Containers are enabled or disabled with everything inside them; links whose source lies inside
 * such a container are applied again afterwards.
 */
public final class LinkStatus {
    private static final String KEY = "thunderheadeng.gui.LinkStatus.targets";

    private LinkStatus() {}

    public static void link(AbstractButton source, Component... targets) {
        List<Component> list = targetsOf(source);
        if (list == null) {
            list = new ArrayList<>();
            source.putClientProperty(KEY, list);
            source.addChangeListener(e -> apply(source));
            source.addItemListener(e -> apply(source));
        }
        for (Component t : targets) if (t != null) list.add(t);
        apply(source);
    }

    /** Links one button to another (for example a sub-option check box to its parent option). */
    public static void link2(AbstractButton source, AbstractButton target) {
        link(source, target);
    }

    /** True if the source is enabled and on. */
    public static boolean isOn(AbstractButton source) {
        if (!source.isEnabled()) return false;
        if (source instanceof guiMultiStateCheckBox m) return m.getState() != guiMultiStateCheckBox.UNCHECKED;
        return source.isSelected();
    }

    @SuppressWarnings("unchecked")
    private static List<Component> targetsOf(AbstractButton source) {
        return (List<Component>) source.getClientProperty(KEY);
    }

    private static void apply(AbstractButton source) {
        List<Component> targets = targetsOf(source);
        if (targets == null) return;
        boolean on = isOn(source);
        List<AbstractButton> nested = new ArrayList<>();
        for (Component t : targets) setEnabledDeep(t, on, nested);
        for (AbstractButton b : nested) if (b != source) apply(b);
    }

    private static void setEnabledDeep(Component c, boolean enabled, List<AbstractButton> nested) {
        if (c.isEnabled() != enabled) c.setEnabled(enabled);
        if (c instanceof Container cont && !(c instanceof AbstractButton) && !(c instanceof javax.swing.JComboBox)
                && !(c instanceof javax.swing.text.JTextComponent)) {
            for (Component ch : cont.getComponents()) {
                if (ch instanceof AbstractButton b && targetsOf(b) != null) nested.add(b);
                setEnabledDeep(ch, enabled, nested);
            }
        }
    }
}
