/*
 * Tests the cloud client calls and the cloud jobs dialog against an HttpServer on the loopback
 * address, whose one handler answers the service's JSON routes. Before each test a fresh server
 * starts on a free port, and the system property and API key preference are set to point at it.
 * After each test the server is stopped and both are reset. The handler records uploaded bodies,
 * the started folder and the stop signal. The listed job's status is 30 until a stop sets it to
 * 50. The second test makes the service refuse or vanish and checks how the client reports it.
 */
package eltabex.fdsrun;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eltabex.PyroPrefs;
import eltabex.TestSupport;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.CloudJobsDlg;
import eltabex.gui.actions.CloudFDSUtil;

/** Analysis > Run in the cloud and the cloud job list, against a service on 127.0.0.1. */
class CloudRunTest {
    @TempDir
    Path tmp;
    private HttpServer d_server;
    /**
     * Uploaded bodies, keyed by request path. The map is concurrent because the server's handler
     * threads write it while the test thread reads it.
     */
    private final Map<String, byte[]> d_files = new ConcurrentHashMap<>();
    /**
     * These fields are volatile because they are shared between handler threads and the test
     * thread. d_folder is set by simulation/add and d_status changes from 30 to 50 on stop.
     * d_signal keeps the stop request's signal, and d_failStart makes add answer 500.
     */
    private volatile String d_folder;
    private volatile long d_status = 30;
    private volatile String d_signal;
    private volatile boolean d_failStart;

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body; 0 would start a chunked body of
        // unknown length instead.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            ex.getResponseBody().write(b);
        ex.close();
    }

    @BeforeEach
    void startService() throws Exception {
        TestSupport.newModel();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        d_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + d_server.getAddress().getPort();
        d_server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            // Paths under /files/ play the storage URLs and need no key. Every other route needs
            // X-API-key "KEY", otherwise it answers 401 with "bad key", which the second test
            // looks for.
            if (!p.startsWith("/files/") && !"KEY".equals(ex.getRequestHeaders().getFirst("X-API-key"))) {
                reply(ex, 401, "{\"errors\":[\"bad key\"]}");
                return;
            }
            try {
                // Only API routes with a body are parsed as JSON; file uploads stay raw bytes. A
                // route that reads req while it is null throws, and the catch turns that into 400.
                JSONObject req = in.length == 0 || p.startsWith("/files/") ? null : (JSONObject) new JSONParser().parse(new String(in, StandardCharsets.UTF_8));
                switch (p) {
                    // The upload URL points back at this server, so the client's PUT lands in the
                    // default branch under /files/<dirname>/<filename>.
                    case "/api/v2/storage/upload-url" -> reply(ex, 200, "{\"response\":{\"url\":\"" + base + "/files/" + req.get("dirname") + "/" + req.get("filename") + "\"}}");
                    case "/api/v2/simulation/add" -> {
                        if (d_failStart) {
                            reply(ex, 500, "{\"errors\":[\"no capacity\"]}");
                            return;
                        }
                        d_folder = (String) req.get("folder");
                        // The id is fixed at 77, and the stop route is hard-wired to it.
                        reply(ex, 200, "{\"response\":77}");
                    }
                    // The listing returns one job with the recorded folder and the current status:
                    // 30 before a stop, 50 after.
                    case "/api/v2/simulation/index-short/id/desc/1" -> reply(ex, 200, "{\"response\":[{\"id\":77,\"folder\":\"" + d_folder
                            + "\",\"status\":" + d_status + ",\"script\":\"fds6.10.1\",\"cpu\":\"2\"}]}");
                    case "/api/v2/simulation/stop/77" -> {
                        d_signal = (String) req.get("signal");
                        d_status = 50;
                        reply(ex, 200, "{\"response\":true}");
                    }
                    case "/api/v2/storage/view-by-path" -> reply(ex, 200, "{\"response\":{\"id\":5,\"path\":\"" + req.get("path") + "\"}}");
                    // Download answers with a redirect, so the client must follow the location
                    // header to /files/results.tar.gz to get "RESULTS".
                    case "/api/v2/storage/download/5" -> {
                        ex.getResponseHeaders().add("location", base + "/files/results.tar.gz");
                        reply(ex, 302, "");
                    }
                    default -> {
                        if (p.startsWith("/files/") && ex.getRequestMethod().equals("PUT")) {
                            d_files.put(p, in);
                            reply(ex, 200, "");
                        }
                        else if (p.equals("/files/results.tar.gz"))
                            reply(ex, 200, "RESULTS");
                        else
                            reply(ex, 404, "{\"errors\":[\"no route " + p + "\"]}");
                    }
                }
            }
            catch (Exception e) {
                // Any parse, cast or null error inside a route becomes a 400 that carries the
                // exception text.
                reply(ex, 400, "{\"errors\":[\"" + e + "\"]}");
            }
        });
        d_server.start();
        // Points the cloud client at this server.
        System.setProperty("eltabex.cloud.baseUri", base);
        PyroPrefs.set(PyroPrefs.FDSFEA_ApiKey, "KEY", false);
    }

    @AfterEach
    void stopService() {
        d_server.stop(0);
        System.clearProperty("eltabex.cloud.baseUri");
        // The key is cleared so that later tests do not inherit a valid key.
        PyroPrefs.set(PyroPrefs.FDSFEA_ApiKey, "", false);
    }

    @Test
    void uploadStartListStopAndDownload() throws Exception {
        File fds = tmp.resolve("case.fds").toFile();
        Files.writeString(fds.toPath(), "&HEAD CHID='case' /\n&TAIL /\n");
        CloudFDSDlg.CFD_FEA_Params params = new CloudFDSDlg.CFD_FEA_Params("KEY", CloudFDSDlg.FDS_VERS.FDS_6_10_1, "16GB", 2);

        String folder = CloudFDSUtil.getFolderName(fds);
        // The upload location is asked for first, and the file is then sent there; the stored
        // bytes must equal the file's bytes.
        CloudFDSUtil.uploadFile(CloudFDSUtil.getUploadLocation(fds, folder, params), fds);
        assertArrayEquals(Files.readAllBytes(fds.toPath()), d_files.get("/files/" + folder + "/case.fds"));
        // The id comes from the add response, and the handler must have seen the same folder that
        // was sent.
        assertEquals(77, CloudFDSUtil.startSim(folder, params));
        assertEquals(folder, d_folder);

        CloudJobsDlg[] dlg = { null };
        // The dialog is built and refreshed on the event thread. The loop waits up to 200 × 25 ms
        // = 5 s for the jobs to appear, and flushes the event thread each round so that work
        // queued there is applied.
        TestSupport.onEdt(() -> {
            dlg[0] = new CloudJobsDlg(null, "KEY", tmp.toFile());
            dlg[0].refresh();
        });
        for (int i = 0; i < 200 && dlg[0].getJobs().isEmpty(); i++) {
            Thread.sleep(25);
            TestSupport.onEdt(() -> { });
        }
        assertEquals(1, dlg[0].getJobs().size());
        // Status 30 from the listing maps to RUNNING.
        assertEquals(CloudFDSUtil.FDS_FEA_STATUS.RUNNING, CloudJobsDlg.jobStatus(dlg[0].getJobs().get(0)));
        TestSupport.onEdt(dlg[0]::dispose);

        // With false, the stop sends SIGTSTP, after which the listing reports 50, which maps to
        // STOPPED.
        CloudFDSUtil.stopSim(params, 77, false);
        assertEquals("SIGTSTP", d_signal);
        assertEquals(CloudFDSUtil.FDS_FEA_STATUS.STOPPED,
                CloudJobsDlg.jobStatus((JSONObject) CloudFDSUtil.getSimsList("KEY").get(0)));

        // The redirect is followed, and the "RESULTS" body is written to a file under tmp.
        File got = CloudJobsDlg.downloadResults(folder, tmp.toFile());
        assertEquals("RESULTS", Files.readString(got.toPath()));
    }

    @Test
    void refusalsOfTheServiceBecomeErrors() {
        CloudFDSDlg.CFD_FEA_Params bad = new CloudFDSDlg.CFD_FEA_Params("WRONG", CloudFDSDlg.FDS_VERS.FDS_6_10_1, "16GB", 2);
        // A wrong key gets 401, and the HttpException message carries the service's error text.
        CloudFDSUtil.HttpException e = assertThrows(CloudFDSUtil.HttpException.class, () -> CloudFDSUtil.stopSim(bad, 77, true));
        assertTrue(e.getMessage().contains("bad key"), e.getMessage());
        d_failStart = true;
        CloudFDSDlg.CFD_FEA_Params good = new CloudFDSDlg.CFD_FEA_Params("KEY", CloudFDSDlg.FDS_VERS.FDS_6_10_1, "16GB", 2);
        // A 500 from simulation/add becomes a StartSimException.
        assertThrows(CloudFDSUtil.StartSimException.class, () -> CloudFDSUtil.startSim("f", good));
        // Sim options come back empty instead of throwing, both while this server is up and after
        // it is stopped.
        assertTrue(CloudFDSUtil.getSimOptions().cpuOptions.isEmpty());
        d_server.stop(0); // the service cannot be reached: no options, no exception
        assertTrue(CloudFDSUtil.getSimOptions().memoryOptions.isEmpty());
    }
}
