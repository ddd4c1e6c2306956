// Stand-in for the outside library thunderheadeng.gui (not served by any registry): a small
// working replacement written from its callers in EltaBex.
package thunderheadeng.gui;

import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A menu of look-and-feel themes. Choosing one switches every window to it and stores it in the
 * "Theme.LaFPackageName" preference, which the Application applies at the next start.
 */
public class ThemeChooserMenu extends JMenu {
    private static final long serialVersionUID = 1L;
    public static final String PREF_THEME = "Theme.LaFPackageName";

    public ThemeChooserMenu(String title) {
        super(title);
        ButtonGroup group = new ButtonGroup();
        String current = UIManager.getLookAndFeel() == null ? "" : UIManager.getLookAndFeel().getClass().getName();
        for (Map.Entry<String, String> e : themes().entrySet()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(e.getKey());
            item.setSelected(e.getValue().equals(current));
            item.addActionListener(evt -> apply(e.getValue()));
            group.add(item);
            add(item);
        }
    }

    private static Map<String, String> themes() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Light", "com.formdev.flatlaf.FlatLightLaf");
        m.put("Dark", "com.formdev.flatlaf.FlatDarkLaf");
        m.put("IntelliJ", "com.formdev.flatlaf.FlatIntelliJLaf");
        m.put("Darcula", "com.formdev.flatlaf.FlatDarculaLaf");
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            m.putIfAbsent(info.getName(), info.getClassName());
        }
        return m;
    }

    private static void apply(String lafClass) {
        try {
            UIManager.setLookAndFeel(lafClass);
        }
        catch (Exception ex) {
            System.err.println("Unable to switch theme to " + lafClass + ": " + ex);
            return;
        }
        updateUIKeys(lafClass);
        for (Window w : Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(w);
        }
        Application app = Application.getApp();
        if (app != null) {
            app.setPreference(PREF_THEME, lafClass);
            app.themeChanged();
        }
        CrashCatcher.logAction("Theme changed to " + lafClass);
    }

    /** Sets the UI defaults the program relies on for the given look and feel. */
    public static void updateUIKeys(String lafClass) {
        if (lafClass != null && lafClass.startsWith("com.formdev.flatlaf.")) {
            UIManager.put("ScrollBar.showButtons", Boolean.TRUE);
            UIManager.put("TabbedPane.showTabSeparators", Boolean.TRUE);
            UIManager.put("Component.hideMnemonics", Boolean.FALSE);
        }
        UIManager.put("ToolTip.hideAccelerator", Boolean.FALSE);
    }
}
