/*
 * Provides the Check for Updates dialog and chooses where the latest version number comes from.
 * The constructor passes the main frame, a splash image, the licence-based version supplier and a
 * callback that records a skipped version in two preferences. versionSource uses the address
 * stored in the UPDATE_SOURCE_URL preference when it is set and not blank, and otherwise falls
 * back to the default source. readLatest performs that fetch and turns any failure into an empty
 * result.
 */
package eltabex.gui;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexLM;

import thunderheadeng.util.VersionUtil;

public class PyroCheckForUpdatesDlg
extends VersionUtil.CheckForUpdatesDlg
{
	private static final long serialVersionUID = 7623903220813997016L;
	
	public PyroCheckForUpdatesDlg(EltaBex app, boolean isCheckOnStart, CompletableFuture<? extends VersionUtil.IVersionSource> versionSource)
	{
		super(app.getMainFrame(),
				versionSource,
				isCheckOnStart,
				PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"),
				VersionUtil.getVersionSupplier(EltaBexLM.getInstance()),
				"2026.1.0526",
				skipVersion -> {
					EltaBex.setPref(PyroPrefs.SKIP_UPDATE, true, false);
					EltaBex.setPref(PyroPrefs.SKIP_UPDATE_VERSION, skipVersion, false);
				});
	}

	/**
	 * The version source of Help > Check for Updates: the address in {@link PyroPrefs#UPDATE_SOURCE_URL}
	 * when one is set (its reply's first line is the latest version), else the built-in source.
	 */
	public static CompletableFuture<? extends VersionUtil.IVersionSource> versionSource()
	{
		String url = PyroPrefs.getString(PyroPrefs.UPDATE_SOURCE_URL);
		if (url == null || url.isBlank())
			return VersionUtil.getDefaultSrc("EltaBex");
		// The fetch runs once on the common fork-join pool, and the returned source always answers
		// with that one captured result.
		return CompletableFuture.<VersionUtil.IVersionSource>supplyAsync(() -> {
			Optional<String> latest = readLatest(url.trim());
			return () -> latest;
		});
	}

	/**
	 * Returns the first line of a 200 response's body. For a body of "\n 4.1.0 \nnotes", stripping
	 * gives "4.1.0 \nnotes", whose first line strips to "4.1.0". Any other status, or a blank
	 * body, gives empty.
	 */
	private static Optional<String> readLatest(String url)
	{
		try {
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
			HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build();
			HttpResponse<String> rsp = client.send(req, HttpResponse.BodyHandlers.ofString());
			if (rsp.statusCode() != 200)
				return Optional.empty();
			String first = rsp.body().strip().lines().findFirst().orElse("").strip();
			return first.isEmpty() ? Optional.empty() : Optional.of(first);
		}
		catch (IOException | IllegalArgumentException e) {
			System.err.println("Unable to check for updates at " + url + ": " + e);
			return Optional.empty();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Optional.empty();
		}
	}
}
