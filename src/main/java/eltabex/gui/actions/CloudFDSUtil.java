/*
 * Static client for a cloud simulation service that speaks JSON over HTTP. Each call builds a
 * request on the shared HTTP_CLIENT, blocks on the async send, checks the status code with
 * validateStatus, and reads the "response" field of the reply body through parseResponse. The
 * calls fit together: getUploadLocation returns a URL that uploadFile can target, and startSim
 * returns an id of the kind that stopSim and getDownloadMetadata take. getSimOptions and
 * getSimsList supply choices and listings. getBaseUri resolves the base address again for every
 * request.
 */
package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Version;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpRequest.Builder;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.gui.CloudFDSDlg;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class CloudFDSUtil {

    /**
     * Each constant carries a display name, which toString returns, and the base URI used when
     * nothing overrides it.
     */
    public enum CLOUD_PROVIDERS {
        CFD_FEA("CFD FEA", "https://cloud.cfdfeaservice.it");

        public final String name;
        public final String URI;

        CLOUD_PROVIDERS(String serviceName, String URI) {
            this.name = serviceName;
            this.URI = URI;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * The codes do not follow declaration order; getStatusFromCode matches on the code, so
     * reordering the constants does not change lookups.
     */
    public enum FDS_FEA_STATUS {
        COMPLETED(10),
        ERROR(60),
        PENDING(20),
        RUNNING(30),
        STOPPING(40),
        STOPPED(50);

        public final int code;

        FDS_FEA_STATUS(int code) {
            this.code = code;
        }
    }

    /**
     * Linear search by code: for example 30 yields RUNNING. An unknown code trips the assertion
     * when assertions are enabled and otherwise returns null, so callers must handle null.
     */
    public static FDS_FEA_STATUS getStatusFromCode(long code) {
        for (FDS_FEA_STATUS status : FDS_FEA_STATUS.values()) {
            if (status.code == code) {
                return status;
            }
        }
        assert false;
        return null;
    }

    /**
     * HTTP failures extend IOException, so callers that catch IOException also catch these.
     */
    public static class HttpException extends IOException {
        public HttpException() {
            super();
        }

        public HttpException(String message) {
            super(message);
        }
    }

    /**
     * Keeps the server's reply body and the JSON that was sent, alongside the status code used as
     * the message, so a rejected start can be reported in full.
     */
    public static class StartSimException extends HttpException {
        private static final long serialVersionUID = 1L;
        public final String responseEntityStr, requestEntityStr;

        public StartSimException(String statusLineStr, String responseEntityStr, String requestEntityStr) {
            super(statusLineStr);
            this.responseEntityStr = responseEntityStr;
            this.requestEntityStr = requestEntityStr;
        }
    }

    public static class SimOptions {
        public Collection<Integer> cpuOptions;
        public Collection<String> memoryOptions;

        public SimOptions(Collection<Integer> cpuOptions, Collection<String> memoryOptions) {
            this.cpuOptions = cpuOptions;
            this.memoryOptions = memoryOptions;
        }

    }

    /**
     * One client is shared by every request. The 20-second limit covers connecting only, while
     * getRequestBuilder adds a two-minute limit to each whole request. The Java client falls back
     * to HTTP/1.1 when the server does not offer HTTP/2.
     */
    private final static HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .version(Version.HTTP_2)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    private static final Logger LOGGER = Logger.getLogger(CloudFDSUtil.class.getName());

    @Deprecated
    public static final String API_VERSION_v1 = "v1";
    /**
     * Only v2 is used when routes are built.
     */
    public static final String API_VERSION_v2 = "v2";

    /** Short utility method to generate folder name for files */
    public static String getFolderName(File outfile) {
        // The current time in milliseconds keeps repeat runs apart: for example "room.fds" at 1700
        // ms gives "room.fds_1700".
        return outfile.getName() + "_" + System.currentTimeMillis();
    }

    /**
     * Base address of the service. The system property "eltabex.cloud.baseUri", then the
     * preference, may point it elsewhere (e.g. a local test server); otherwise the provider's.
     */
    public static final TypedProp<String> PREF_BASE_URI = TypedProps.newProp("FDS.FEA.baseUri", CLOUD_PROVIDERS.CFD_FEA.URI);

    /**
     * Resolution order is the system property, then the stored preference, then the provider
     * default, and a blank value counts as unset. One trailing slash is cut, so "host/" and "host"
     * both lead to routes like "host/api/v2/..." without a doubled slash.
     */
    public static String getBaseUri() {
        String uri = System.getProperty("eltabex.cloud.baseUri");
        if (uri == null || uri.isBlank())
            uri = PyroPrefs.getString(PREF_BASE_URI);
        if (uri == null || uri.isBlank())
            uri = CLOUD_PROVIDERS.CFD_FEA.URI;
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    /**
     * Routes are joined as "<base>/api/v2/<route>", for example with route "simulation/view-cpu".
     * The API key goes into a header on every request built here, so each caller must supply one.
     */
    private static Builder getRequestBuilder(String apiKey, String route) {
        return HttpRequest.newBuilder()
                .uri(URI.create(String.format("%s/api/%s/%s", getBaseUri(),
                        API_VERSION_v2, route)))
                .timeout(Duration.ofMinutes(2))
                .header("Content-Type", "application/json")
                .headers("Accept", "application/json")
                .header("X-API-key", apiKey);
    }

    /**
     * A matching status returns without reading the body. On a mismatch, the body is parsed for an
     * "errors" array, whose entries are joined one per line into a message with the actual status.
     * Without that array, the message holds the expected status. A body that is not JSON reaches
     * the three-argument overload, which throws the generic message because the status already
     * differs.
     */
    private static void validateStatus(HttpResponse<String> response, int expectedStatus) throws HttpException {
        if (response.statusCode() != expectedStatus) {
            JSONParser parser = new JSONParser();
            try {
                JSONObject object = (JSONObject) parser.parse(response.body());
                JSONArray errors = (JSONArray) object.get("errors");
                if (errors != null) {
                    StringBuilder sb = new StringBuilder();
                    for (var error : errors) {
                        sb.append(String.format("\n %s", error.toString()));
                    }
                    throw new HttpException(String.format("HTTP %s: %s", response.statusCode(), sb));
                }
                throw new HttpException(String.format(Intl.intl("Request failed: %d"), expectedStatus));
            } catch (ParseException e) {
                validateStatus(response, expectedStatus, new HttpException(String.format(Intl.intl("Request failed: %d"), expectedStatus)));
            }
        }
    }

    /**
     * The exception is built by the caller before this check, so it exists even when the status
     * matches and nothing is thrown.
     */
    private static void validateStatus(HttpResponse<String> response, int expectedStatus, HttpException exception) throws HttpException {
        if (response.statusCode() != expectedStatus) {
            throw exception;
        }
    }

    /**
     * Every endpoint used here wraps its payload in a top-level "response" field; callers cast the
     * result to the shape they expect.
     */
    private static Object parseResponse(HttpResponse<String> response) throws ParseException {
        JSONParser parser = new JSONParser();
        return ((JSONObject) parser.parse(response.body())).get("response");
    }

    /**
     * Asks the service for a URL to upload outfile into the named folder; the "url" field of the
     * response is returned as a string.
     */
    public static String getUploadLocation(File outfile, String CFDFEAFolder, CloudFDSDlg.CFD_FEA_Params params) throws HttpException, ExecutionException, InterruptedException, ParseException {
        JSONObject payload = new JSONObject();
        payload.put("dirname", CFDFEAFolder);
        payload.put("filename", outfile.getName());
        payload.put("contentType", "application/octet-stream");

        var jsonString = payload.toString();

        HttpRequest request = getRequestBuilder(params.apiKey, "storage/upload-url")
                .POST(BodyPublishers.ofString(jsonString))
                .build();

        // Calling get on the future blocks the calling thread until the reply arrives or the
        // request times out.
        HttpResponse<String> response = HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString()).get();
        validateStatus(response, 200);

        return ((JSONObject)parseResponse(response)).get("url").toString();
    }

    public static void uploadFile(String gfcFolder, File outFile) throws IOException, ExecutionException, InterruptedException {
        // The PUT goes straight to the given URL rather than through getRequestBuilder, so it
        // carries no API key header; the file is streamed from disk as the body.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(gfcFolder))
            .PUT(BodyPublishers.ofFile(outFile.toPath()))
            .timeout(Duration.ofMinutes(2))
            .header("Content-Type", "application/octet-stream")
            .build();

        HttpResponse<String> response = HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString()).get();
        validateStatus(response, 200);
    }

    /**
     * Success here is a 302 redirect, and the target is read from the location header; the result
     * is null when that header is missing. The key comes from preferences, not from a parameter.
     */
    public static String getDownloadMetadata(long id) throws IOException, ParseException, ExecutionException, InterruptedException {
        var apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);

        HttpRequest request = getRequestBuilder(apiKey, String.format("storage/download/%d", id))
                .GET().build();

        HttpResponse<String> response = HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString()).get();
        validateStatus(response, 302);
        return response.headers().firstValue("location").orElse(null);
    }

    // Takes a folder name and returns the appropriate json from the "response"
    // field.
    public static JSONObject getSimulationResults(String folderName) throws IOException, ParseException, ExecutionException, InterruptedException {
        var apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
        JSONObject payload = new JSONObject();
        // The archive path is the folder name plus "/FDS.tar.gz": for example "run_1700" gives
        // "run_1700/FDS.tar.gz".
        payload.put("path", String.format("%s/FDS.tar.gz", folderName));

        String jsonString = payload.toJSONString();

        HttpRequest request = getRequestBuilder(apiKey, "storage/view-by-path")
                .POST(BodyPublishers.ofString(jsonString))
                .build();

        HttpResponse<String> response = HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString()).get();
        validateStatus(response, 200);

        return (JSONObject) parseResponse(response);
    }

    /**
     * Returns the pending future without waiting, so getSimOptions can have both option requests
     * in flight at once.
     */
    private static CompletableFuture<HttpResponse<String>> getCPUOptions() {
        var apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);

        HttpRequest request = getRequestBuilder(apiKey, "simulation/view-cpu")
                .GET().build();

        return HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString());
    }

    private static CompletableFuture<HttpResponse<String>> getMemOptions() {
        var apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);

        HttpRequest request = getRequestBuilder(apiKey, "simulation/view-ram")
                .GET().build();

        return HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString());
    }

    public static SimOptions getSimOptions() {

        CompletableFuture<HttpResponse<String>> cpu = getCPUOptions(), mem = getMemOptions();
        // Waits for both requests. exceptionally turns a failure into null so that join does not
        // throw, and each future is then checked on its own below.
        CompletableFuture.allOf(cpu, mem).exceptionally(e -> null).join();

        ArrayList<Integer> cpuArray = new ArrayList<>();
        ArrayList<String> memArray = new ArrayList<>();

        // Parses a response into an array, empty on failure
        Function<CompletableFuture<HttpResponse<String>>, JSONArray> func = s -> {
            try {
                // Both futures are already done, so get returns at once. A failed future rethrows
                // as ExecutionException and yields the empty array, and a bad status or unparsable
                // body does the same.
                HttpResponse<String> response = s.get();
                validateStatus(response, 200);
                return (JSONArray) parseResponse(response);
            } catch (ExecutionException | InterruptedException | HttpException | ParseException e) {
                return new JSONArray();
            }
        };

        JSONArray resp = func.apply(cpu);
        // CPU entries are JSON numbers, read as Number and narrowed to int; memory entries are
        // kept as strings.
        resp.forEach((Object s) -> cpuArray.add(((Number) s).intValue()));
        resp = func.apply(mem);
        resp.forEach((Object s) -> memArray.add((String) s));

        return new SimOptions(cpuArray, memArray);
    }

    public static long startSim(String CFDFEAFolder, CloudFDSDlg.CFD_FEA_Params params) throws ExecutionException, InterruptedException, HttpException, ParseException{
        JSONObject payload = new JSONObject();
        // The core count is sent as a JSON string, not a number.
        payload.put("cpu", String.valueOf(params.numCores));
        payload.put("ram", params.ramOpt);
        payload.put("folder", CFDFEAFolder);
        payload.put("script", params.version.value);
        // The dots in the version become dashes, e.g. "2026.1.0526" becomes "eltabex_2026-1-0526".
        payload.put("source", "eltabex_" + "2026.1.0526".replace(".", "-"));

        String jsonString = payload.toJSONString();

        HttpRequest request = getRequestBuilder(params.apiKey, "simulation/add")
                .POST(BodyPublishers.ofString(jsonString))
                .build();

        HttpResponse<String> response = HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString()).get();
        // On a status other than 200, the service's status, reply body and the request JSON all
        // reach the caller through StartSimException.
        validateStatus(response, 200,
                new StartSimException(Integer.toString(response.statusCode()), response.body(), jsonString));

        // json-simple parses JSON integers as Long, so the simulation id arrives as a Long and is
        // unboxed.
        return (Long)parseResponse(response);
    }

    public static void stopSim(CloudFDSDlg.CFD_FEA_Params params, long id, boolean force) throws ExecutionException, InterruptedException, HttpException {
        JSONObject payload = new JSONObject();
        // force selects SIGINT; otherwise SIGTSTP is requested.
        payload.put("signal", force ? "SIGINT" : "SIGTSTP");

        String jsonString = payload.toJSONString();

        HttpRequest request = getRequestBuilder(params.apiKey, String.format( "simulation/stop/%d", id))
                .PUT(BodyPublishers.ofString(jsonString))
                .build();

        HttpResponse<String> response = HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString()).get();

        validateStatus(response, 200);
    }

    /**
     * The non-empty key is checked only when assertions are enabled. The reply's "response" field
     * is cast to a JSON array.
     */
    public static JSONArray getSimsList(String apiKey) throws ExecutionException, InterruptedException, HttpException, ParseException{
        assert !apiKey.isEmpty();

        HttpRequest request = getRequestBuilder(apiKey, "simulation/index-short/id/desc/1").GET().build();

        HttpResponse<String> response = HTTP_CLIENT.sendAsync(request, BodyHandlers.ofString()).get();
        validateStatus(response, 200);

        return (JSONArray) parseResponse(response);
    }
}
