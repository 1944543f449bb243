/*
 * Starts MainActivity under Robolectric, finds its WebView and client, and marks the page as
 * started on the app's own origin, which the bridge needs before it accepts calls. Tests then act
 * as the page through reflection on the registered bridge object. Static helpers find views by
 * text prefix, build GET requests and wait for results from the worker thread.
 */
package org.galradex.fupsion.v11native;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity as Android launches it, with the page started and the window focused; the test plays the page. */
final class Host {
  static final String PAGE = "https://fupsion.localhost/index.html";
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  /**
   * The WebView is taken as the first child of the content view.
   */
  final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  final WebViewClient client = shadowOf(web).getWebViewClient();

  Host() {
    client.onPageStarted(web, PAGE, null);
    // The window gains focus as it would on a device once shown.
    controller.windowFocusChanged(true);
  }

  /** Calls window.FupsionAndroid.method(args) as the page does. */
  Object call(String method, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("FupsionAndroid");
    // Matches on name and argument count only, so callers must already pass the parameter types,
    // for example a long length for begin; an exception thrown by the method arrives wrapped in
    // InvocationTargetException.
    for (Method candidate : bridge.getClass().getDeclaredMethods()) {
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
        candidate.setAccessible(true);
        return candidate.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  String lastScript() { return shadowOf(web).getLastEvaluatedJavascript(); }

  /** The first text view under root whose text starts with prefix: a label or a button. */
  static TextView view(View root, String prefix) {
    // Searches depth-first in child order, the root before its children, and returns null when
    // nothing matches.
    if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      TextView found = view(((ViewGroup) root).getChildAt(i), prefix);
      if (found != null) return found;
    }
    return null;
  }

  static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** Waits for work on the activity's worker thread, running what it posts back to the UI thread. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 250 rounds of 20 ms, about five seconds; each round first runs UI-thread work the
    // worker posted, then checks done.
    for (int i = 0; i < 250; i++) {
      ShadowLooper.idleMainLooper();
      if (done.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("timed out");
  }
}
