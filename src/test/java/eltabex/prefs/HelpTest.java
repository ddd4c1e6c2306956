/*
 * Starts a local JDK HttpServer whose /latest path answers with a version string, points the
 * update-source setting at it, and opens the check-for-updates dialog. The test polls until the
 * Skip button is enabled, checks that the version label shows, presses Skip and checks both skip
 * settings. The finally block stops the server and clears the setting.
 */
package eltabex.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.gui.PyroCheckForUpdatesDlg;

/** Help > Check for Updates asks the version source of the settings and offers to skip a newer version. */
class HelpTest {
    @Test
    void checkForUpdatesAsksTheSetSourceAndSkips() throws Exception {
        TestSupport.newModel();
        // Port 0 makes the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest", ex -> {
            byte[] body = "2099.1.0001\n".getBytes(StandardCharsets.US_ASCII);
            // The content length is the body's byte count, so the whole body is written before the
            // exchange is closed.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            PyroPrefs.set(PyroPrefs.UPDATE_SOURCE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/latest", false);
            PyroCheckForUpdatesDlg[] dlg = {null};
            TestSupport.onEdt(() -> dlg[0] = new PyroCheckForUpdatesDlg(EltaBex.getApp(), true, PyroCheckForUpdatesDlg.versionSource()));
            JButton skip = Util.find(dlg[0].getContentPane(), JButton.class, b -> b.getText().startsWith("Skip"));
            // The button state is polled every 50 ms on the event thread for at most ten seconds
            // while the version check runs.
            long end = System.currentTimeMillis() + 10_000;
            boolean[] ready = {false};
            while (!ready[0] && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                TestSupport.onEdt(() -> ready[0] = skip.isEnabled());
            }
            assertTrue(ready[0], "the newer version was not offered");
            assertTrue(Util.find(dlg[0].getContentPane(), JLabel.class, l -> String.valueOf(l.getText()).contains("2099.1.0001")) != null);
            TestSupport.onEdt(skip::doClick);
            assertTrue(PyroPrefs.getBoolean(PyroPrefs.SKIP_UPDATE));
            assertEquals("2099.1.0001", PyroPrefs.getString(PyroPrefs.SKIP_UPDATE_VERSION));
        }
        finally {
            server.stop(0);
            // The setting is cleared so that later tests do not ask the stopped server.
            PyroPrefs.set(PyroPrefs.UPDATE_SOURCE_URL, "", false);
        }
    }
}
