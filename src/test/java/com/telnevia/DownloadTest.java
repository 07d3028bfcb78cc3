/*
 * Runs DownLoadTask and AppHttp against a local HttpServer on a free loopback port. The server
 * answers /latest with an absolute 302 and /moved with a relative 301, both to /fw.bin. It serves
 * a fixed 100000-byte body at /fw.bin, echoes request bodies at /echo, and gives 404 for anything
 * else. Each download records its progress values and finished flags in CopyOnWriteArrayLists
 * shared with the listener and waits at most 20 seconds. One test also forwards progress to a
 * DialogDownload's handler, and another writes through a FakeMediaStore.
 */
package com.telnevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.telnevia.dialog.DialogDownload;
import com.telnevia.gimbal.R;
import com.telnevia.stubs.FakeMediaStore;
import com.telnevia.utils.AppHttp;
import com.telnevia.utils.DownLoadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(GimbalTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The array is static and refilled in serve before each test; both the /fw.bin handler and the
	 * byte comparisons read it.
	 */
	private static final byte[] BODY = new byte[100000];
	private HttpServer server;
	private String base;
	private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
	private final List<Boolean> finished = new CopyOnWriteArrayList<Boolean>();

	@Before
	public void serve() throws Exception {
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) (i * 31 + 7);
		}
		// Port 0 lets the system pick a free port, which base then takes from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/latest")) {
				ex.getResponseHeaders().add("Location", base + "/fw.bin");
				// A length of -1 sends the redirect with no response body.
				ex.sendResponseHeaders(302, -1);
			} else if (path.equals("/moved")) {
				// A relative Location, which the task has to resolve against the request URL,
				// unlike the absolute one from /latest.
				ex.getResponseHeaders().add("Location", "/fw.bin");
				ex.sendResponseHeaders(301, -1);
			} else if (path.equals("/echo")) {
				// The echo lets the POST test check exactly the bytes the caller wrote.
				byte[] got = ex.getRequestBody().readAllBytes();
				ex.sendResponseHeaders(200, got.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(got);
				}
			} else if (path.equals("/fw.bin")) {
				ex.sendResponseHeaders(200, BODY.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(BODY);
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			// Closing the exchange ends the response on every path, including those with no body.
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// stop(0) closes the server at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	private void download(String path, File to, DownLoadTask.OnDownloadListener then) throws Exception {
		// The application's ContentResolver is passed in so that a destination that cannot be
		// written directly can go through the media store, as the last test checks.
		DownLoadTask task = new DownLoadTask(RuntimeEnvironment.getApplication().getContentResolver());
		task.addDownloadListener(new DownLoadTask.OnDownloadListener() {
			public void downloadFinsh(boolean isSucc) {
				finished.add(isSucc);
			}

			public void downloadProgress(int pg, int speed) {
				progress.add(pg);
				// then is optional: it is null when a test needs only the recorded values.
				if (then != null) {
					then.downloadProgress(pg, speed);
				}
			}
		});
		// The task takes the URL and the destination path; get blocks until the task is done, so
		// the lists are complete when it returns, and a timeout throws and fails the test.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base + path, to.getPath()).get(20, TimeUnit.SECONDS);
	}

	@Test
	public void downloadFollowsRedirectWithProgressInDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogDownload dialog = new DialogDownload(activity);
		List<String> closed = new CopyOnWriteArrayList<String>();
		dialog.addDailogClicklistener(() -> closed.add("close"));
		dialog.show();
		File out = new File(tmp.getRoot(), "fw.bin");
		download("/latest", out, new DownLoadTask.OnDownloadListener() {
			public void downloadFinsh(boolean isSucc) {
			}

			public void downloadProgress(int pg, int speed) {
				// A message with what 1 carries the percentage under "pg"; the bar reaching 100
				// below shows that the dialog's handler reads it in this form.
				Message msg = dialog.getHandler().obtainMessage(1);
				Bundle data = new Bundle();
				data.putInt("pg", pg);
				msg.setData(data);
				msg.sendToTarget();
			}
		});
		assertEquals(List.of(true), finished);
		assertArrayEquals(BODY, Files.readAllBytes(out.toPath()));
		// There must be more than one progress report, the values must never go back, and the last
		// must be 100.
		assertTrue(progress.size() > 1);
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i) >= progress.get(i - 1));
		}
		assertEquals(100, (int) progress.get(progress.size() - 1));

		// The handler's messages are queued on the main looper, and idling it delivers them before
		// the bar is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressbar_download)).getProgress());
		dialog.findViewById(R.id.iv_download_close).performClick();
		assertEquals(List.of("close"), closed);
		// The close button runs the listener but does not dismiss the dialog.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void relativeRedirectIsResolvedAgainstTheRequest() throws Exception {
		File out = new File(tmp.getRoot(), "fw.bin");
		download("/moved", out, null);
		assertEquals(List.of(true), finished);
		assertArrayEquals(BODY, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void postConnectionSendsTheBodyTheCallerWrites() throws Exception {
		// A POST with a null third argument; the caller writes the body, and closing the stream
		// before reading sends it.
		HttpURLConnection conn = AppHttp.createHttpConn(new URL(base + "/echo"), AppHttp.METHOD_POST, null);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(BODY, 0, 10);
		}
		assertArrayEquals(Arrays.copyOf(BODY, 10), conn.getInputStream().readAllBytes());
	}

	@Test
	public void missingFileOrClosedPortReportsFailure() throws Exception {
		// A 404 and then a stopped server both end with finished false and with no progress
		// reported.
		download("/none.bin", new File(tmp.getRoot(), "a.bin"), null);
		server.stop(0);
		download("/fw.bin", new File(tmp.getRoot(), "b.bin"), null);
		assertEquals(List.of(false, false), finished);
		assertTrue(progress.isEmpty());
	}

	@Test
	public void pathFileCannotWriteGoesThroughMediaStore() throws Exception {
		// A FakeMediaStore registered under the "media" authority, whose paths map is checked
		// below for the inserted entry.
		FakeMediaStore media = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
		// A path under DCIM/Gimbal inside the temporary root; the test expects a single media
		// store entry for exactly this path, with the bytes still landing in the file.
		File out = new File(tmp.getRoot(), "DCIM/Gimbal/fw.bin");
		download("/fw.bin", out, null);
		assertEquals(List.of(true), finished);
		assertEquals(List.of(out.getAbsolutePath()), List.copyOf(media.paths.values()));
		assertArrayEquals(BODY, Files.readAllBytes(out.toPath()));
	}
}
