/*
 * Runs StartDriver in a child JVM with this JVM's class path and native library path, and with
 * user.home pointed at a directory under the temp directory. The child's stderr is merged into its
 * stdout, and the collected output is attached to every assertion message. The test waits up to
 * 120 s, which covers the driver's own two 60 s waits only if the program starts quickly.
 */
package eltabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The program's start: the main window with its menus and view tabs comes up,
 * the licence stand-in refuses, the activation dialog shows, and the program quits.
 */
class StartupTest {
    @Test
    void startShowsTheMainWindowThenTheLicenceCheckQuits() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // user.home is redirected so the child's home-directory files go to the temp area.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Duser.home=" + System.getProperty("java.io.tmpdir") + File.separator + "eltabex-start-test",
                StartDriver.class.getName())
                .redirectErrorStream(true).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A child that did not end is killed before the assertion below fails.
        if (!ended)
            p.destroyForcibly();
        assertTrue(ended, out);
        // Exit code 0 rules out the driver's own failure codes 2 and 3.
        assertEquals(0, p.exitValue(), out);
        List<String> lines = out.lines().toList();
        // Matched by prefix, because the frame title may carry more after the program name.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("FRAME EltaBex")), out);
        for (String menu : List.of("File", "Edit", "Model", "Devices", "Output", "Analysis", "Results", "View", "Help"))
            assertTrue(lines.contains("MENU " + menu), menu + "\n" + out);
        for (String tab : List.of("3D View", "2D View", "Record View"))
            assertTrue(lines.contains("TAB " + tab), tab + "\n" + out);
        assertTrue(lines.contains("DIALOG Licensing and Activation"), out);
    }
}
