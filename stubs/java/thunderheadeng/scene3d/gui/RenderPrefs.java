// Plain stand-in for the renderer thunderheadeng.scene3d (not served by any registry), written from its callers in EltaBex; like the whole stand-in, it draws nothing 3D.
// Render preferences, their editor, profiles and the start-up hook. Plain stand-in: the render
// surface uses no OpenGL, so these values are kept and saved but change nothing on screen.
package thunderheadeng.scene3d.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public final class RenderPrefs {
    private RenderPrefs() {
    }

    public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING =
            TypedProps.newProp("Render.anisotropicFiltering", 4.0, new Object[0]);
    public static final TypedProp<Integer> PREF_ANTIALIASING =
            TypedProps.newProp("Render.antialiasingSamples", 4, new Object[0]);

    /** Puts the settings that are safest for a weak graphics driver into props. */
    public static void loadSafeModeProps(IPropertySet props) {
        props.set(PREF_ANISOTROPIC_FILTERING, 1.0);
        props.set(PREF_ANTIALIASING, 0);
    }

    /**
     * A listener for the render surface's resource start-up. When the resources are ready it runs
     * the Runnable that onReady supplies. When they fail it tells the user, stores the safe-mode
     * settings through savePrefs for the next start, and still runs onReady.
     */
    public static IRenderSurface.IResourceInitListener getResourceInitHandler(Application app,
            Supplier<Runnable> onReady, Consumer<TeciProps> savePrefs) {
        return (surface, success) -> {
            if (!success) {
                JOptionPane.showMessageDialog(app.getMainFrame(),
                        "The 3D view could not start; safe render settings will be used next time.",
                        "Rendering", JOptionPane.WARNING_MESSAGE);
                TeciProps safe = new TeciProps();
                loadSafeModeProps(safe);
                savePrefs.accept(safe);
            }
            onReady.get().run();
        };
    }

    /** Named sets of render settings that a button can apply. */
    public static final class Profiles {
        private final Map<String, TeciProps> d_profiles = new LinkedHashMap<>();

        public void add(String name, TeciProps props) {
            d_profiles.put(name, props);
        }

        public Map<String, TeciProps> getProfiles() {
            return d_profiles;
        }

        public static Profiles getDefault() {
            Profiles p = new Profiles();
            TeciProps perf = new TeciProps();
            loadSafeModeProps(perf);
            p.add("Performance", perf);
            TeciProps quality = new TeciProps();
            quality.set(PREF_ANISOTROPIC_FILTERING, 16.0);
            quality.set(PREF_ANTIALIASING, 8);
            p.add("Quality", quality);
            return p;
        }
    }

    /** One button per profile; a click passes the profile's settings to loadPrefs. */
    public static Component getRenderPrefsBtns(Profiles profiles, Consumer<IPropertySet> loadPrefs) {
        JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        if (profiles != null) {
            for (Map.Entry<String, TeciProps> e : profiles.getProfiles().entrySet()) {
                JButton b = new JButton(e.getKey());
                b.addActionListener(evt -> loadPrefs.accept(e.getValue()));
                pnl.add(b);
            }
        }
        return pnl;
    }

    /** The editor of the render settings. */
    public static final class PrefsUI {
        private static final Double[] ANISO = {1.0, 2.0, 4.0, 8.0, 16.0};
        private static final Integer[] AA = {0, 2, 4, 8};

        private final JComboBox<Double> d_aniso = new JComboBox<>(ANISO);
        private final JComboBox<Integer> d_aa = new JComboBox<>(AA);
        private final JLabel d_restart = new JLabel();
        private final String d_appName;

        public PrefsUI(String appName) {
            d_appName = appName;
            d_restart.setText("Changes take effect after " + appName + " restarts.");
            d_restart.setVisible(false);
            d_aniso.addActionListener(e -> d_restart.setVisible(true));
            d_aa.addActionListener(e -> d_restart.setVisible(true));
        }

        public String getAppName() {
            return d_appName;
        }

        public void addTo(GridBagHelper gb) {
            gb.addIdentRow(new JLabel("Anisotropic filtering:"), d_aniso);
            gb.addIdentRow(new JLabel("Antialiasing samples:"), d_aa);
            gb.addIdentRow(d_restart, 0);
        }

        public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart) {
            if (!onlyIfDefined || props.isDefined(PREF_ANISOTROPIC_FILTERING))
                d_aniso.setSelectedItem(props.get(PREF_ANISOTROPIC_FILTERING));
            if (!onlyIfDefined || props.isDefined(PREF_ANTIALIASING))
                d_aa.setSelectedItem(props.get(PREF_ANTIALIASING));
            if (clearRestart)
                d_restart.setVisible(false);
        }

        public void saveData(TeciProps props) {
            props.set(PREF_ANISOTROPIC_FILTERING, (Double) d_aniso.getSelectedItem());
            props.set(PREF_ANTIALIASING, (Integer) d_aa.getSelectedItem());
        }

        public boolean validateData(boolean showWarn, boolean allowModify) {
            return d_aniso.getSelectedItem() != null && d_aa.getSelectedItem() != null;
        }
    }
}
