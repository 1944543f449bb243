/*
 * Hosts one local HTML page in a WebView, served from the app's assets under a fixed https origin,
 * and gives that page a JavaScript bridge for native recording, permission preflight, offline
 * Spanish speech and file export. A recording is made by the NativeCapture activity, then handed
 * to the page through a one-time token and streamed back by request interception. An export
 * arrives as base64 chunks written into a cache file, and is then shown with PdfRenderer, copied
 * to a user-chosen document, or shared through a content URI. The atHome and focused flags gate
 * nearly every bridge call. A single worker thread does the cache cleanup and the document
 * copying.
 */
package org.galradex.fupsion.v11native;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public final class MainActivity extends Activity {
  /**
   * Every request whose origin does not match this host exactly gets an empty 404 from
   * shouldInterceptRequest.
   */
  private static final String HOST = "fupsion.localhost";
  private static final String PAGE = "https://" + HOST + "/index.html";
  /**
   * Caps the declared export size at 188,743,680 bytes (180 MiB); begin refuses anything larger.
   */
  private static final long LIMIT = 180L * 1024 * 1024;
  /**
   * Request codes that onActivityResult and onRequestPermissionsResult use to tell the results
   * apart.
   */
  private static final int PICK = 102, CREATE = 103, CAMERA = 101, CAPTURE = 108, MEDIA_PREFLIGHT = 104;
  private WebView view;
  private ValueCallback<Uri[]> filePick;
  /**
   * Holds the finished export from the launch of the create-document picker until its result
   * arrives; it is read once and then cleared.
   */
  private Upload saveUpload;
  private TextToSpeech speech;
  /**
   * True from the launch of a save until the copy ends or is cancelled; begin refuses new exports
   * while it is set.
   */
  private volatile boolean saving;
  /**
   * Recomputed on every page start: it is true only while the loaded URL is exactly PAGE, and
   * onDestroy clears it.
   */
  private volatile boolean atHome;
  private volatile boolean focused;
  private volatile boolean speechReady;
  /**
   * Set only after a successful recording; until then only captureToken and captureMode mark a
   * capture as in progress.
   */
  private volatile File captured;
  private volatile String captureToken;
  private volatile String captureMode;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Guarded by synchronizing on the map itself, because bridge calls and onDestroy run on
   * different threads; begin allows at most one entry.
   */
  private final Map<String, Upload> transfers = new HashMap<>();

  /**
   * One export in progress. Its output stream is opened at construction into a file named by the
   * validated name, inside the export's own directory.
   */
  private static final class Upload {
    final String verb, mime, name; final File directory, file; final long total; long received; final OutputStream stream;
    Upload(String verb, String mime, String name, File directory, long total) throws IOException {
      this.verb = verb; this.mime = mime; this.name = name; this.directory = directory; this.total = total;
      this.file = new File(directory, name);
      this.stream = new BufferedOutputStream(new FileOutputStream(file));
    }
  }

  /**
   * Deletes both the stored recording and the file implied by the current token and mode, so a
   * capture that never finished is removed too. It then resets all three fields so nativeCapture
   * can start again; it shares the activity lock with purgeStale.
   */
  private synchronized void clearCapture() {
    if (captured != null) captured.delete();
    if (captureToken != null && captureMode != null) captureFile().delete();
    captured = null; captureToken = null; captureMode = null;
  }

  /**
   * With mode "video" the name is recording-<token>.mp4, and for any other mode .m4a. It is
   * meaningful only while captureToken is set.
   */
  private File captureFile() {
    return new File(getCacheDir(), "recording-" + captureToken + ("video".equals(captureMode) ? ".mp4" : ".m4a"));
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); focused = hasFocus; }

  /**
   * Audio needs RECORD_AUDIO; video needs RECORD_AUDIO and CAMERA; any other kind gets false.
   */
  private boolean mediaPermitted(String kind) {
    if (!"audio".equals(kind) && !"video".equals(kind)) return false;
    return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
      (!"video".equals(kind) || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
  }

  private static boolean trusted(Uri origin) {
    return origin != null && "https".equals(origin.getScheme()) && HOST.equals(origin.getHost())
      && origin.getPort() == -1 && origin.getUserInfo() == null;
  }

  /**
   * Gives 32 lowercase hex characters, the shape that purgeStale's recording-name pattern expects.
   */
  private static String id() { return UUID.randomUUID().toString().replace("-", ""); }

  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Blocks screenshots and screen recording of the main window.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Runs on the single worker thread, so it finishes before any later save copy starts on that
    // thread.
    worker.execute(this::purgeStale);
    speech = new TextToSpeech(this, status -> {
      // Returns early when the engine failed to start or the field is not yet assigned. If no
      // offline Spanish voice is accepted, speechReady stays false and speak always refuses.
      if (status != TextToSpeech.SUCCESS || speech == null) return;
      Set<Voice> voices = speech.getVoices();
      if (voices == null) return;
      // First offline Spanish voice that the engine accepts.
      for (Voice voice : voices) if ("es".equals(voice.getLocale().getLanguage()) && !voice.isNetworkConnectionRequired() && speech.setVoice(voice) == TextToSpeech.SUCCESS) { speechReady = true; break; }
    });
    view = new WebView(this);
    view.setBackgroundColor(Color.WHITE);
    // On API 35 and later, pads the WebView by the system bars and display cutout so the page is
    // not drawn beneath them.
    if (Build.VERSION.SDK_INT >= 35) view.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets p = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      v.setPadding(p.left, p.top, p.right, p.bottom);
      return insets;
    });
    setContentView(view);
    WebSettings settings = view.getSettings();
    // JavaScript and DOM storage are enabled; file and content URL access, mixed content and new
    // windows are all disabled. Media may autoplay without a user gesture.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // Exposed to the page as window.FupsionAndroid; each bridge method checks atHome itself,
    // because the interface is attached regardless of the loaded URL.
    view.addJavascriptInterface(new Bridge(), "FupsionAndroid");
    view.setWebViewClient(new WebViewClient() {
      // Every request is answered here, so nothing reaches the network: the answer is the
      // recording, the asset page, or an empty 404.
      @Override public WebResourceResponse shouldInterceptRequest(WebView web, WebResourceRequest request) {
        // Copies the volatile fields into locals so the check and the response see one consistent
        // value even if another thread clears the capture meanwhile.
        Uri url = request.getUrl(); File file = captured; String token = captureToken;
        // Serves the finished native recording to the page under its one-time token.
        if (trusted(url) && atHome && token != null && file != null && ("/capture-source/" + token).equals(url.getPath()) && "GET".equals(request.getMethod()))
          try { return new WebResourceResponse("video".equals(captureMode) ? "video/mp4" : "audio/mp4", null, 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), new FileInputStream(file)); } catch (IOException ignored) { }
        // Serves the bundled index.html with no caching and a policy allowing only inline script
        // and style, data/blob images and media, and same-origin connections.
        if (trusted(url) && "/index.html".equals(url.getPath()) && "GET".equals(request.getMethod()))
          try { Map<String,String> h = new HashMap<>(); h.put("Cache-Control", "no-store"); h.put("X-Content-Type-Options", "nosniff");
            h.put("Content-Security-Policy", "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: blob:; font-src data:; media-src blob: data:; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
            return new WebResourceResponse("text/html", "UTF-8", 200, "OK", h, getAssets().open("index.html"));
          } catch (IOException ignored) { }
        // Reached for any other path, and also when opening the recording or the asset fails.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
      }
      // Returning true cancels the load, so every navigation except the exact PAGE URL is blocked.
      @Override public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) { return !PAGE.equals(request.getUrl().toString()); }
      @Override public void onPageStarted(WebView web, String url, Bitmap icon) { atHome = PAGE.equals(url); }
    });
    view.setWebChromeClient(new WebChromeClient() {
      // All or nothing: one resource other than camera or microphone, or one whose OS permission
      // is missing, denies the whole request. For example, a request for video and audio while
      // only the microphone is granted is denied.
      @Override public void onPermissionRequest(PermissionRequest request) {
        runOnUiThread(() -> {
          if (!atHome || !focused || !trusted(request.getOrigin())) { request.deny(); return; }
          List<String> granted = new ArrayList<>();
          for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
            else { request.deny(); return; }
          }
          // The list is empty only when the request named no resources.
          if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
        });
      }

      // Only one chooser may be pending; a second request, or one made off the home page, gets
      // null at once. Returning true tells the WebView the app owns the callback.
      @Override public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (!atHome || filePick != null) { callback.onReceiveValue(null); return true; }
        filePick = callback;
        try {
          // Restricted to audio documents through the system document picker.
          startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK);
        } catch (ActivityNotFoundException e) { filePick = null; callback.onReceiveValue(null); toast("No hay selector de audio disponible."); }
        return true;
      }
    });
    view.loadUrl(PAGE);
  }

  /**
   * Preflight state shared by prepareMedia, mediaState and onRequestPermissionsResult: idle, then
   * waiting, then granted or denied.
   */
  private volatile String mediaStage = "idle";

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code != MEDIA_PREFLIGHT) return;
    for (int result : results) if (result != PackageManager.PERMISSION_GRANTED) { mediaStage = "denied"; return; }
    // An empty results array, as when the permission dialog is interrupted, also counts as denied.
    mediaStage = results.length == 0 ? "denied" : "granted";
  }

  /**
   * JavascriptInterface methods run on a WebView background thread, not the UI thread, which is
   * why UI work is posted with runOnUiThread and shared fields are volatile.
   */
  private final class Bridge {
    /**
     * Returns true only when a launch is scheduled; the outcome arrives later through
     * window.completeNativeCapture. It refuses while a token exists, and also for prompt JSON over
     * 50,000 characters or over 120 entries.
     */
    @JavascriptInterface public boolean nativeCapture(String mode, int minimumMillis, String promptsJson) {
      if (!atHome || !focused || !mediaPermitted(mode) || captureToken != null || promptsJson == null || promptsJson.length() > 50_000) return false;
      final ArrayList<String> prompts = new ArrayList<>();
      try {
        JSONArray received = new JSONArray(promptsJson);
        if (received.length() > 120) return false;
        for (int i = 0; i < received.length(); i++) prompts.add(received.getString(i));
      } catch (JSONException ignored) { return false; }
      // The token is set before posting to the UI thread, so a second call in the meantime is
      // refused by the captureToken check.
      captureToken = id(); captureMode = mode;
      runOnUiThread(() -> {
        try {
          // Rechecks the page and focus on the UI thread, because either may have changed since
          // the bridge call. Any failure clears the capture and reports 'error' to the page.
          if (!atHome || !focused || isFinishing()) throw new IllegalStateException();
          startActivityForResult(new Intent(MainActivity.this, NativeCapture.class)
            .putExtra("mode", mode).putExtra("min", minimumMillis / 1000).putExtra("file", captureFile().getName())
            .putStringArrayListExtra("prompts", prompts), CAPTURE);
        }
        catch (RuntimeException blocked) { clearCapture(); view.evaluateJavascript("window.completeNativeCapture?.('error',null,0)", null); }
      });
      return true;
    }
    /**
     * The page signals here that it has finished reading the recording. Only a matching token
     * after a successful capture deletes the file and frees the slot for the next capture.
     */
    @JavascriptInterface public void finishNativeRead(String token) {
      if (atHome && token != null && token.equals(captureToken) && captured != null) clearCapture();
    }
    /**
     * Returns ready when the OS permissions are already held, and waiting otherwise. The page then
     * polls mediaState. Repeated calls while waiting do not raise a second permission request.
     */
    @JavascriptInterface public String prepareMedia(String kind) {
      if (!atHome || !focused || (!"audio".equals(kind) && !"video".equals(kind))) return "denied";
      if (mediaPermitted(kind)) return "ready";
      if ("waiting".equals(mediaStage)) return "waiting";
      mediaStage = "waiting";
      runOnUiThread(() -> {
        if (!atHome || !focused || isFinishing()) { mediaStage = "denied"; return; }
        List<String> missing = new ArrayList<>();
        if ("video".equals(kind) && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.CAMERA);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.RECORD_AUDIO);
        // The missing list can be empty if the permissions were granted between the bridge check
        // and this UI-thread run.
        if (missing.isEmpty()) mediaStage = "granted"; else try { requestPermissions(missing.toArray(new String[0]), MEDIA_PREFLIGHT); } catch (RuntimeException e) { mediaStage = "denied"; }
      });
      return "waiting";
    }
    /**
     * Ready needs window focus, a granted preflight and the permissions actually held. An idle
     * stage therefore reads as waiting until prepareMedia runs.
     */
    @JavascriptInterface public String mediaState(String kind) {
      if (!atHome || (!"audio".equals(kind) && !"video".equals(kind))) return "denied";
      if ("denied".equals(mediaStage)) return "denied";
      return focused && "granted".equals(mediaStage) && mediaPermitted(kind) ? "ready" : "waiting";
    }
    @JavascriptInterface public boolean speak(String text) {
      // Text is capped at 3900 characters. QUEUE_FLUSH drops any utterance still playing, and each
      // call gets a fresh random utterance id.
      if (!atHome || !speechReady || text == null || text.length() > 3900 || speech == null) return false;
      runOnUiThread(() -> speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id()));
      return true;
    }

    /**
     * Returns the new upload id, or an empty string on refusal. For example, verb "preview" with
     * mime application/zip and name "a.zip" gives extension .zip, which preview rejects.
     * "report_1.pdf" with application/pdf is accepted.
     */
    @JavascriptInterface public String begin(String verb, String mime, String name, long total) {
      if (!atHome || saving || total <= 0 || total > LIMIT || !Arrays.asList("preview", "share", "save").contains(verb)) return "";
      String ext = "application/pdf".equals(mime) ? ".pdf" : "application/zip".equals(mime) ? ".zip" : "";
      if (ext.isEmpty() || ("preview".equals(verb) && !".pdf".equals(ext)) || name == null || !name.matches("[A-Za-z0-9_\\-]{1,120}\\.(pdf|zip)") || !name.endsWith(ext)) return "";
      synchronized (transfers) {
        // Only one transfer may be open at a time, so a second begin fails until finish or abort.
        if (!transfers.isEmpty()) return "";
        // Each export gets its own directory under cache/ready-exports named by its id; the share
        // URI uses that directory name as its first path segment.
        String id = id(); File directory = new File(new File(getCacheDir(), "ready-exports"), id);
        try {
          // mkdirs returns false both on failure and when the directory already exists; either way
          // the call is refused.
          if (!directory.mkdirs()) return "";
          transfers.put(id, new Upload(verb, mime, name, directory, total));
          return id;
        } catch (SecurityException | IOException e) { directory.delete(); return ""; }
      }
    }

    @JavascriptInterface public boolean append(String id, String base64) {
      // 180,000 base64 characters decode to at most 135,000 bytes. A false return leaves the
      // transfer open, so the page must call abort to discard it.
      if (!atHome || id == null || base64 == null || base64.length() > 180_000) return false;
      synchronized (transfers) {
        Upload upload = transfers.get(id);
        if (upload == null) return false;
        try {
          byte[] chunk = Base64.decode(base64, Base64.DEFAULT);
          // Rejects an empty chunk and any chunk that would push the received count past the
          // declared total. Malformed base64 raises IllegalArgumentException and also returns
          // false.
          if (chunk.length == 0 || upload.received + chunk.length > upload.total) return false;
          upload.stream.write(chunk); upload.received += chunk.length; return true;
        } catch (IOException | IllegalArgumentException ignored) { return false; }
      }
    }

    /**
     * Unknown or already finished ids are ignored.
     */
    @JavascriptInterface public void abort(String id) { synchronized (transfers) { Upload upload = transfers.remove(id); if (upload != null) erase(upload); } }

    @JavascriptInterface public boolean finish(String id) {
      if (!atHome || id == null) return false;
      synchronized (transfers) {
        // Removing the entry first stops further appends. The received count and the on-disk
        // length must both equal the declared total, or the file is erased.
        Upload upload = transfers.remove(id);
        if (upload == null) return false;
        try { upload.stream.close(); } catch (IOException e) { erase(upload); return false; }
        if (upload.received != upload.total || !upload.file.isFile() || upload.file.length() != upload.total) { erase(upload); return false; }
        runOnUiThread(() -> openExport(upload));
        return true;
      }
    }
    /**
     * Stops the current utterance whether or not the page is at home.
     */
    @JavascriptInterface public void stopGuidedSpeech() { TextToSpeech engine = speech; if (engine != null) engine.stop(); }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == CAPTURE) {
      // Ignores a result arriving after clearCapture, for example once the activity is being
      // destroyed.
      if (captureToken == null || captureMode == null) return;
      File file = captureFile(); int duration = data == null ? 0 : data.getIntExtra("duration", 0);
      if (resultCode == RESULT_OK && duration > 0 && file.isFile()) {
        captured = file;
        // The token is 32 hex characters, so it fits inside the single-quoted JavaScript string as
        // is.
        view.evaluateJavascript("window.completeNativeCapture?.('ok','" + captureToken + "'," + duration + ")", null);
      } else {
        clearCapture();
        // RESULT_FIRST_USER from the capture activity is reported as 'error'; any other
        // non-success is reported as 'cancel'.
        view.evaluateJavascript("window.completeNativeCapture?.('" + (resultCode == RESULT_FIRST_USER ? "error" : "cancel") + "',null,0)", null);
      }
      return;
    }
    if (requestCode == PICK && filePick != null) {
      ValueCallback<Uri[]> callback = filePick; filePick = null;
      // Only a content-scheme URI is passed to the page; anything else completes the chooser with
      // null.
      callback.onReceiveValue(resultCode == RESULT_OK && data != null && data.getData() != null && "content".equals(data.getData().getScheme()) ? new Uri[]{data.getData()} : null);
    }
    if (requestCode == CREATE) {
      // saveUpload is consumed once, and saving is cleared on every early exit so a new export can
      // begin; the export is erased once the picker or the copy is done.
      Upload source = saveUpload; saveUpload = null;
      if (source == null || resultCode != RESULT_OK || data == null || data.getData() == null) { if (source != null) erase(source); saving = false; return; }
      Uri target = data.getData();
      // Copies on the worker in 64 KiB blocks. complete becomes true only after the whole loop and
      // the flush succeed, and saving is reset on the UI thread afterwards.
      worker.execute(() -> {
        boolean complete = false;
        try (InputStream input = new BufferedInputStream(new FileInputStream(source.file)); OutputStream output = getContentResolver().openOutputStream(target, "w")) {
          if (output == null) throw new IOException(); byte[] buffer = new byte[65_536]; int length;
          while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length); output.flush(); complete = true;
        } catch (IOException | SecurityException ignored) { }
        erase(source);
        boolean saved = complete;
        runOnUiThread(() -> { saving = false; toast(saved ? "Archivo guardado." : "No se pudo guardar el archivo completo."); });
      });
    }
  }

  /**
   * Runs on the UI thread after finish and dispatches on the verb. A preview erases the file when
   * its dialog closes; a save keeps it until the copy is done; a share leaves it for the receiving
   * app to read.
   */
  private void openExport(Upload upload) {
    if (!atHome) { erase(upload); return; }
    if ("preview".equals(upload.verb)) { showPdf(upload); return; }
    try {
      if ("save".equals(upload.verb)) {
        saving = true; saveUpload = upload;
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
          .setType(upload.mime).putExtra(Intent.EXTRA_TITLE, upload.name), CREATE);
      } else {
        Uri uri = new Uri.Builder().scheme("content").authority(ExportProvider.AUTHORITY)
          .appendPath(upload.directory.getName()).appendPath(upload.name).build();
        Intent share = new Intent(Intent.ACTION_SEND).setType(upload.mime)
          .putExtra(Intent.EXTRA_STREAM, uri);
        // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION gives the chosen target read
        // access to that one URI.
        share.setClipData(ClipData.newRawUri("Expediente de Fupsión", uri));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, "Elige cómo compartir el archivo"));
      }
    } catch (ActivityNotFoundException | SecurityException e) { saving = false; saveUpload = null; erase(upload); toast("No se pudo abrir la opción seleccionada."); }
  }

  /**
   * Opens the file read-only and builds a full-screen dialog with previous, next and close
   * buttons. Every failure path erases the upload and shows a toast.
   */
  private void showPdf(Upload upload) {
    ParcelFileDescriptor descriptor;
    try { descriptor = ParcelFileDescriptor.open(upload.file, ParcelFileDescriptor.MODE_READ_ONLY); }
    catch (Exception e) { erase(upload); toast("No se pudo abrir el PDF. Vuelve a intentar la vista previa."); return; }
    PdfRenderer renderer; try { renderer = new PdfRenderer(descriptor); } catch (Exception e) {
      try { descriptor.close(); } catch (Exception ignored) { }
      erase(upload); toast("No se pudo abrir el PDF. Vuelve a intentar la vista previa."); return;
    }
    // Declared before the try block so the lambdas below can capture them as effectively final.
    Dialog dialog; ImageView image; Button previous; Button next; Button close; TextView pageLabel; Bitmap[] current;
    try {
      dialog = new Dialog(this); LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
      image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(0xFFE6E6E6);
      content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      LinearLayout controls = new LinearLayout(this); previous = new Button(this); previous.setText("Anterior");
      controls.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      pageLabel = new TextView(this); pageLabel.setGravity(Gravity.CENTER); controls.addView(pageLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      next = new Button(this); next.setText("Siguiente"); controls.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      close = new Button(this); close.setText("Cerrar"); controls.addView(close, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      content.addView(controls); dialog.setContentView(content);
      // Renders the current page, scaled to at most 1580 px on its longer side.
      int[] index = new int[]{0}; current = new Bitmap[1]; Runnable render = () -> {
        try (PdfRenderer.Page page = renderer.openPage(index[0])) {
          // The 2.75 cap stops small pages from being enlarged too far. A 612 x 792 page scales by
          // 1580/792 ≈ 1.995 to about 1220 x 1580; a 100 x 100 page would scale by 15.8 but is
          // capped to 275 x 275.
          float scale = Math.min(2.75f, 1580f / Math.max(page.getWidth(), page.getHeight()));
          Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)), Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
          // Filled white first, because page.render draws onto a transparent bitmap.
          bitmap.eraseColor(Color.WHITE); page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
          // The old bitmap is recycled only after the new one is displayed, so the ImageView never
          // shows a recycled bitmap.
          image.setImageBitmap(bitmap); if (current[0] != null) current[0].recycle(); current[0] = bitmap;
          pageLabel.setText((index[0] + 1) + " / " + renderer.getPageCount());
          previous.setEnabled(index[0] > 0); next.setEnabled(index[0] + 1 < renderer.getPageCount());
        } catch (Exception e) { toast("No se pudo abrir esa página del PDF."); }
      };
      previous.setOnClickListener(v -> { if (index[0] > 0) { index[0]--; render.run(); } });
      next.setOnClickListener(v -> { if (index[0] + 1 < renderer.getPageCount()) { index[0]++; render.run(); } });
      close.setOnClickListener(v -> dialog.dismiss());
      // Dismissal by any means releases the bitmap and renderer, then erases the export, so a
      // previewed PDF never outlives its dialog.
      dialog.setOnDismissListener(d -> { image.setImageDrawable(null); if (current[0] != null) current[0].recycle(); renderer.close(); erase(upload); });
      // The dialog has its own window, so the screenshot block must be set on it separately.
      dialog.show(); dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); render.run();
    } catch (Exception e) { erase(upload); toast("No se pudo abrir el PDF. Vuelve a intentar la vista previa."); }
  }

  // Closes the upload stream and removes its file and per-export directory.
  private static void erase(Upload upload) {
    // The stream is closed before deletion; directory.delete succeeds only once the directory is
    // empty.
    try { upload.stream.close(); } catch (IOException ignored) { }
    upload.file.delete(); upload.directory.delete();
  }

  // Removes leftover recordings and export directories older than one day.
  private synchronized void purgeStale() {
    // Recordings that match the generated-name pattern are deleted whatever their age; export
    // directories are deleted only when more than 86,400,000 ms (24 hours) old.
    File cache = getCacheDir(); File[] captures = cache.listFiles();
    if (captures != null) for (File file : captures) if (file.isFile() && file.getName().matches("recording-[a-f0-9]{32}[.](mp4|m4a)")) file.delete();
    File root = new File(cache, "ready-exports"); File[] entries = root.listFiles();
    if (entries == null) return; long cutoff = System.currentTimeMillis() - 86_400_000L;
    for (File entry : entries) if (entry.isDirectory() && entry.lastModified() < cutoff) {
      File[] files = entry.listFiles(); if (files != null) for (File f : files) if (f.isFile()) f.delete();
      entry.delete();
    }
  }

  /**
   * Asks for confirmation instead of navigating back: "Seguir" only dismisses the dialog, and
   * "Cerrar" finishes the activity.
   */
  @Override public void onBackPressed() {
    new AlertDialog.Builder(this).setMessage("¿Cerrar Fupsión Analítica? Las respuestas y grabaciones no exportadas se perderán.")
      .setNegativeButton("Seguir", null).setPositiveButton("Cerrar", (dialog, which) -> finish()).show();
  }

  @Override protected void onDestroy() {
    // Clearing atHome first makes bridge calls racing the teardown refuse.
    atHome = false; clearCapture();
    // Completes any pending chooser with null so the page is not left waiting.
    if (filePick != null) { filePick.onReceiveValue(null); filePick = null; }
    if (speech != null) { speech.stop(); speech.shutdown(); }
    // Erases every open export under the map's lock, then empties the map.
    synchronized (transfers) { for (Upload upload : transfers.values()) erase(upload); transfers.clear(); }
    // shutdown still lets queued tasks run; the bridge is removed before the WebView is destroyed.
    worker.shutdown(); if (view != null) { view.removeJavascriptInterface("FupsionAndroid"); view.destroy(); }
    super.onDestroy();
  }

  /**
   * Every user-facing message is shown as a long toast.
   */
  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
