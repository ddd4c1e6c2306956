package eltabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.JOptionPane;

import thunderheadeng.gui.guiAction;

/**
 * A toolbar button for a plugin script (plugins/NAME.js in the install folder). Pressing it runs
 * the script with "app" (the application) and "model" (the open model) bound. The engine is
 * found through javax.script by name ("nashorn", served by org.openjdk.nashorn:nashorn-core, or any
 * other "javascript" engine); the constructor fails when there is none, so no dead button is shown.
 */
public class ScriptAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    private final File d_script;
    /**
     * transient, so it is left out when the action is serialized.
     */
    private final transient ScriptEngineManager d_engines = new ScriptEngineManager();

    public ScriptAction(File script) {
        super(baseName(script));
        // This engine only proves that one exists. run makes a fresh engine each time, so the
        // bindings of one run do not carry into the next.
        if (newEngine() == null)
            throw new IllegalStateException("No JavaScript engine is available to run " + script);
        d_script = script;
        putValue(SHORT_DESCRIPTION, script.getAbsolutePath());
    }

    /** A fresh JavaScript engine, or null when this Java has none. */
    private ScriptEngine newEngine() {
        // Tries the names first, then the js extension.
        ScriptEngine engine = d_engines.getEngineByName("nashorn");
        if (engine == null)
            engine = d_engines.getEngineByName("javascript");
        return engine != null ? engine : d_engines.getEngineByExtension("js");
    }

    /** Runs the script; @return the value of its last statement. */
    public Object run() throws IOException, javax.script.ScriptException {
        EltaBex app = EltaBex.getApp();
        ScriptEngine engine = newEngine();
        engine.put("app", app);
        engine.put("model", app.getMediator());
        engine.put(ScriptEngine.FILENAME, d_script.getAbsolutePath());
        try (Reader r = Files.newBufferedReader(d_script.toPath(), StandardCharsets.UTF_8)) {
            // Returns the value of the script's last statement, and the reader is closed
            // afterwards.
            return engine.eval(r);
        }
    }

    private static String baseName(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".init.js" gives ".init", while ".js" stays
        // ".js".
        return dot > 0 ? n.substring(0, dot) : n;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            run();
        }
        catch (IOException | javax.script.ScriptException ex) {
            JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), ex.getLocalizedMessage(),
                    String.format(Intl.intl("Error in script %s"), d_script.getName()), JOptionPane.ERROR_MESSAGE);
        }
    }
}
