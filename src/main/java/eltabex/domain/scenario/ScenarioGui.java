/*
 * Builds the toolbar's scenario combo box from the model's scenario tree, flattened, with the
 * active scenario selected. When the user picks a different scenario, it is activated through
 * ActivateAction. Every model event rebuilds the list on the Swing event thread. The shared
 * updating flag mutes the action listener during a rebuild, because clearing, refilling and
 * selecting items fire action events that would otherwise activate scenarios again.
 */
package eltabex.domain.scenario;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;

/** The toolbar's scenario chooser: lists the model's scenarios and activates the one picked. */
public final class ScenarioGui
{
    private ScenarioGui() {
    }

    public static JComboBox<Scenario> createScenariosBox(PyroMod mod) {
        DefaultComboBoxModel<Scenario> model = new DefaultComboBoxModel<>();
        JComboBox<Scenario> box = new JComboBox<>(model);
        box.setToolTipText(Intl.intl("Active Scenario"));
        box.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Shows each scenario by its name; any other value, such as null when nothing is
                // selected, renders as blank text.
                setText(value instanceof Scenario s ? s.getName() : "");
                return this;
            }
        });
        // The flag is a one-element array so that both lambdas can change it; captured locals must
        // be effectively final.
        boolean[] updating = { false };
        Runnable refresh = () -> {
            updating[0] = true;
            try {
                model.removeAllElements();
                ScenarioList list = mod.getScenarios();
                if (list != null) {
                    for (Scenario s : list.flatten())
                        model.addElement(s);
                    model.setSelectedItem(list.getActive());
                }
            }
            finally {
                // Cleared in finally, so a failure while listing does not leave later user picks
                // ignored forever.
                updating[0] = false;
            }
            Dimension pref = box.getPreferredSize();
            // Caps the width at the preferred width, but at least 120, so a toolbar layout does
            // not stretch the box; for example, a preferred width of 90 gives a maximum of 120.
            box.setMaximumSize(new Dimension(Math.max(pref.width, 120), pref.height));
        };
        refresh.run();
        box.addActionListener(e -> {
            if (updating[0])
                return;
            Object sel = box.getSelectedItem();
            // Compares by identity, so choosing the already active scenario does nothing.
            if (sel instanceof Scenario s && s != mod.getScenarios().getActive())
                ActivateAction.doActivateScenario(mod, s);
        });
        mod.getEvents().addObserver(events -> {
            // The refresh touches Swing components, so events raised off the event thread are
            // posted with invokeLater instead of run directly.
            if (SwingUtilities.isEventDispatchThread())
                refresh.run();
            else
                SwingUtilities.invokeLater(refresh);
        });
        return box;
    }
}
