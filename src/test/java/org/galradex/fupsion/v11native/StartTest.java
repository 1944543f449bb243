/*
 * Checks MainActivity's start-up: stale files in the cache are purged in the background, only the
 * app's own page is served or allowed to load, and the back key asks before closing. The files are
 * created in the application's cache before Host starts the activity so that the purge finds them.
 */
package org.galradex.fupsion.v11native;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startServesThePageBlocksTheRestAndPurgesOldCache() throws Exception {
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    File recording = new File(cache, "recording-0123456789abcdef0123456789abcdef.m4a");
    // Export folders are named by 32-digit ids; only old gets a file and an aged timestamp.
    File old = new File(cache, "ready-exports/00000000000000000000000000000001");
    File fresh = new File(cache, "ready-exports/00000000000000000000000000000002");
    assertTrue(recording.createNewFile() && old.mkdirs() && new File(old, "expediente.pdf").createNewFile() && fresh.mkdirs());
    // 90,000,000 ms is 25 hours; fresh keeps the current time and must survive, so the age cutoff
    // lies between the two.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 90_000_000L));

    Host host = new Host();
    // The purge runs off the UI thread, so the test waits for it instead of checking at once.
    Host.await(() -> !old.exists() && !recording.exists());
    assertTrue(fresh.isDirectory());

    WebResourceResponse page = host.client.shouldInterceptRequest(host.web, Host.get(Host.PAGE));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    // The policy is expected to begin by denying every source by default.
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    try (InputStream served = page.getData(); InputStream asset = host.activity.getAssets().open("index.html")) {
      assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
    }
    // Another path, another host, another port and a capture-source token that was never recorded
    // are each answered with 404 and an empty body.
    for (String other : new String[]{"https://fupsion.localhost/other.html", "https://example.org/index.html",
        "https://fupsion.localhost:444/index.html", "https://fupsion.localhost/capture-source/x"}) {
      WebResourceResponse refused = host.client.shouldInterceptRequest(host.web, Host.get(other));
      assertEquals(other, 404, refused.getStatusCode());
      assertEquals(-1, refused.getData().read());
    }
    // Navigation to the app's own page stays in the WebView; any other URL is taken over by the
    // app.
    assertFalse(host.client.shouldOverrideUrlLoading(host.web, Host.get(Host.PAGE)));
    assertTrue(host.client.shouldOverrideUrlLoading(host.web, Host.get("https://example.org/")));
  }

  @Test public void backAsksBeforeClosing() {
    Host host = new Host();
    host.activity.onBackPressed();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The negative button dismisses the dialog and leaves the activity running; idling lets the
    // posted dismissal run before the check.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    assertFalse(host.activity.isFinishing());
    host.activity.onBackPressed();
    AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The positive button, labelled Cerrar, finishes the activity.
    assertEquals("Cerrar", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(host.activity.isFinishing());
  }
}
