// Stand-in for the outside library thunderheadeng.io (not served by any registry): a small working
// replacement written from its callers in EltaBex.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Saves and loads keyboard shortcuts as a JSON object mapping each action key to its key stroke
 * (in KeyStroke.toString() form, e.g. "ctrl pressed X"), or null for no shortcut.
 */
public final class KeyboardAcceleratorIO
{
    private static final Logger LOGGER = Logger.getLogger(KeyboardAcceleratorIO.class.getName());

    /** Connects the file to an application's action map. */
    public interface IKeyboardAcceleratorHelper
    {
        String getDefaultFileLocation();
        void updateActionMap(Map<String, KeyStroke> newKeyStrokeValues);
        Collection<String> getSortedActionList();
        KeyStroke getKeyStrokeForActionKey(String key);
    }

    private KeyboardAcceleratorIO() {}

    /** Applies the shortcuts saved in the helper's file; without such a file, the action map's defaults. */
    public static void loadHotKeys(IKeyboardAcceleratorHelper helper)
    {
        final File f = new File(helper.getDefaultFileLocation());
        try {
            helper.updateActionMap(f.isFile() ? read(f) : Map.of());
        } catch (IOException | ParseException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not read keyboard shortcuts from " + f, e);
        }
    }

    /** Writes the current shortcut of every action in the helper's list to its file. */
    public static void exportHotKeys(IKeyboardAcceleratorHelper helper)
    {
        final File f = new File(helper.getDefaultFileLocation());
        try {
            write(f, helper);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write keyboard shortcuts to " + f, e);
        }
    }

    static Map<String, KeyStroke> read(File f) throws IOException, ParseException
    {
        final Map<String, KeyStroke> map = new LinkedHashMap<>();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            final Object parsed = new JSONParser().parse(r);
            if (!(parsed instanceof JSONObject obj))
                throw new IOException("Not a JSON object: " + f);
            for (Object k : obj.keySet()) {
                final Object v = obj.get(k);
                final KeyStroke ks = (v == null) ? null : KeyStroke.getKeyStroke(v.toString());
                if (v != null && ks == null)
                    LOGGER.log(Level.WARNING, "Unknown key stroke \"{0}\" for {1}", new Object[] { v, k });
                else
                    map.put(k.toString(), ks);
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static void write(File f, IKeyboardAcceleratorHelper helper) throws IOException
    {
        final JSONObject obj = new JSONObject();
        for (String key : helper.getSortedActionList()) {
            final KeyStroke ks = helper.getKeyStrokeForActionKey(key);
            obj.put(key, ks == null ? null : ks.toString());
        }
        final File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null)
            Files.createDirectories(dir.toPath());
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            obj.writeJSONString(w);
        }
    }
}
