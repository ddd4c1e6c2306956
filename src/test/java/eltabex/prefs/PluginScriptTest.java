/*
 * Checks that a script placed in a plugins folder becomes an action named after its file without
 * the extension, and that running the action executes the script. The script uses the `app` and
 * `model` variables to store the model's mesh count as a preference, which the test then reads
 * back from the application.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Action;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.ScriptAction;
import eltabex.TestSupport;

/** A script in the plugins folder becomes an action, and pressing it runs the script. */
class PluginScriptTest {
    @TempDir
    Path tmp;

    @Test
    void pluginScriptRunsWithAppAndModel() throws Exception {
        // A fresh model has no meshes, so the script stores the string "0".
        TestSupport.newModel();
        File script = tmp.resolve("plugins").resolve("CountMeshes.js").toFile();
        script.getParentFile().mkdirs();
        Files.writeString(script.toPath(),
                "app.setPreference('plugin.meshes', '' + model.getGridManager().flatten().size());\n");

        ScriptAction action = new ScriptAction(script);
        assertEquals("CountMeshes", action.getValue(Action.NAME));
        // The action is run on the event thread, with an event whose source is this test.
        TestSupport.onEdt(() -> action.actionPerformed(new ActionEvent(this, 0, "")));
        assertEquals("0", EltaBex.getApp().getPreference("plugin.meshes"));
    }
}
