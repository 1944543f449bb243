/*
 * Drives MainActivity through Host as the page would, checking native audio and video capture,
 * permission preflight, the file chooser, speech and page permission requests. A capture starts
 * from a bridge call, which launches NativeCapture for a result. The test then runs that activity
 * itself, fakes the recorded file and its tracks, and hands the result back to the host. The host
 * reports to the page by script and serves the take at a capture-source URL until the page reads
 * it. Shadows for the preview surface and the extractor's sample size fill in device parts that
 * Robolectric lacks.
 */
package org.galradex.fupsion.v11native;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurface.class, DeviceExtractor.class})
public class CaptureTest {
  // Grants through the application's shadow, which is what the activity's later permission checks
  // see; the request and result callbacks alone do not change it.
  private static void grant(Host host, String... permissions) { shadowOf(host.activity.getApplication()).grantPermissions(permissions); }

  // Clicks the first text view whose text starts with label, searched depth-first from the
  // window's decor view, so a short prefix is enough as long as no earlier view's text also starts
  // with it.
  private static void click(Activity activity, String label) { Host.view(activity.getWindow().getDecorView(), label).performClick(); }

  /** The recorder writes its file, as the device would, and MediaExtractor finds these tracks in it. */
  private static void recorded(File file, String... mimes) throws Exception {
    // Writes 4096 zero bytes, the size the serving check later expects back in full.
    Files.write(file.toPath(), new byte[4096]);
    // Clears tracks registered for earlier takes, since every take in a test reuses the same path
    // and old tracks would otherwise still be found there.
    ShadowMediaExtractor.reset();
    for (String mime : mimes) {
      MediaFormat format = new MediaFormat(); format.setString(MediaFormat.KEY_MIME, mime);
      // Each mime becomes one track with 64 bytes of sample data, so a video take needs
      // "video/avc" in the list to count as having picture.
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[64]);
    }
  }

  private static void spanishVoice() {
    // The final false marks the voice as needing no network connection, which is what makes it
    // usable offline.
    ShadowTextToSpeech.addVoice(new Voice("es-es", new Locale("es", "ES"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Reports a successful init to the most recently created engine, so this must run after that
    // engine exists, which is why the video test calls it only after building NativeCapture.
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
  }

  @Test public void preflightReportsReadyWaitingAndTheAnswer() throws Exception {
    Host host = new Host();
    grant(host, Manifest.permission.RECORD_AUDIO);
    // Audio is expected to be ready because its permission is already held, screen capture to be
    // denied outright, and video to wait while the camera permission is asked for.
    assertEquals("ready", host.call("prepareMedia", "audio"));
    assertEquals("denied", host.call("prepareMedia", "screen"));
    assertEquals("waiting", host.call("prepareMedia", "video"));
    ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
    // Only the missing camera permission is requested, not the audio one already held.
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
    assertEquals("waiting", host.call("mediaState", "video"));
    // A denial moves the video state from waiting to denied, and a later prepareMedia asks again
    // instead of staying denied.
    host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals("denied", host.call("mediaState", "video"));
    assertEquals("waiting", host.call("prepareMedia", "video"));
    // The shadow grant comes before the result so that any recheck of the permission agrees with
    // the granted answer.
    grant(host, Manifest.permission.CAMERA);
    host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals("ready", host.call("mediaState", "video"));
  }

  @Test public void audioTakeWaitsForTheMinimumAndReachesThePage() throws Exception {
    Host host = new Host();
    // Refused while microphone permission is missing.
    assertEquals(false, host.call("nativeCapture", "audio", 45000, "[]"));
    grant(host, Manifest.permission.RECORD_AUDIO);
    assertEquals(true, host.call("nativeCapture", "audio", 45000, "[]"));
    // A second capture while the first is still pending is refused.
    assertEquals(false, host.call("nativeCapture", "audio", 45000, "[]"));
    Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(NativeCapture.class.getName(), intent.getComponent().getClassName());
    assertEquals("audio", intent.getStringExtra("mode"));
    // The page passes milliseconds and the intent carries whole seconds: 45000 becomes 45.
    assertEquals(45, intent.getIntExtra("min", 0));
    assertEquals(new ArrayList<String>(), intent.getStringArrayListExtra("prompts"));
    String name = intent.getStringExtra("file");
    // The file name is recording- followed by 32 lowercase hex digits and .m4a; that hex part is
    // the token the page later uses.
    assertTrue(name, name.matches("recording-[a-f0-9]{32}[.]m4a"));

    NativeCapture capture = Robolectric.buildActivity(NativeCapture.class, intent).setup().get();
    click(capture, "Grabar");
    File file = new File(capture.getCacheDir(), name);
    // The file is faked after Grabar, as a device recorder would create it once recording starts.
    recorded(file, "audio/mp4a-latm");
    // 20 seconds of main-looper time stand in for recording time; stopping then is rejected with a
    // toast naming the 45-second minimum, and the activity stays open.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    click(capture, "Detener y revisar");
    assertEquals("Completa 45 segundos", ShadowToast.getTextOfLatestToast());
    assertFalse(capture.isFinishing());
    // Another 26 seconds make 46 in total, past the minimum, so stopping finishes with RESULT_OK
    // and a duration of 46.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
    click(capture, "Detener y revisar");
    assertTrue(capture.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
    Intent result = shadowOf(capture).getResultIntent();
    assertEquals(46, result.getIntExtra("duration", 0));

    // Delivering NativeCapture's result to the host is what triggers the page callback.
    shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, result);
    // recording- is 10 characters, so characters 10 to 42 are the 32-hex token.
    String token = name.substring(10, 42);
    assertEquals("window.completeNativeCapture?.('ok','" + token + "',46)", host.lastScript());
    // The take is served at capture-source/ plus the token, with all 4096 bytes and an audio/mp4
    // type.
    WebResourceResponse served = host.client.shouldInterceptRequest(host.web, Host.get("https://fupsion.localhost/capture-source/" + token));
    assertEquals(200, served.getStatusCode());
    assertEquals("audio/mp4", served.getMimeType());
    assertEquals(4096, served.getData().readAllBytes().length);
    // Once the page reports that it has read the take, the file is deleted.
    host.call("finishNativeRead", token);
    assertFalse(file.exists());

    // With the earlier result delivered, a new capture is accepted again; cancel and hardware
    // error each report a null token and zero seconds.
    assertEquals(true, host.call("nativeCapture", "audio", 45000, "[]"));
    Intent again = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    shadowOf(host.activity).receiveResult(again, Activity.RESULT_CANCELED, null);
    assertEquals("window.completeNativeCapture?.('cancel',null,0)", host.lastScript());
    assertEquals(true, host.call("nativeCapture", "audio", 45000, "[]"));
    Intent broken = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    shadowOf(host.activity).receiveResult(broken, NativeCapture.HARDWARE_ERROR, null);
    assertEquals("window.completeNativeCapture?.('error',null,0)", host.lastScript());

    // A file name climbing out of the cache directory makes NativeCapture finish during create,
    // before any recording.
    NativeCapture refused = Robolectric.buildActivity(NativeCapture.class, new Intent(intent).putExtra("file", "../recording.m4a")).create().get();
    assertTrue(refused.isFinishing());
  }

  @Test public void guidedVideoSpeaksPromptsAndKeepsOnlyATakeWithPicture() throws Exception {
    // The back camera is id 0 and the front camera is id 1; only camera 1 gets a 480p camcorder
    // profile.
    Camera.CameraInfo back = new Camera.CameraInfo(); back.facing = Camera.CameraInfo.CAMERA_FACING_BACK; back.orientation = 90;
    Camera.CameraInfo front = new Camera.CameraInfo(); front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT; front.orientation = 270;
    ShadowCamera.addCameraInfo(0, back);
    ShadowCamera.addCameraInfo(1, front);
    ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P,
        ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_480P, 2, 30, 1_500_000, 30, 640, 480, 2, 64000, 44100, 1));
    Host host = new Host();
    grant(host, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    assertEquals(true, host.call("nativeCapture", "video", 45000, "[\"Di tu nombre\",\"Mira a la cámara\"]"));
    Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(Arrays.asList("Di tu nombre", "Mira a la cámara"), intent.getStringArrayListExtra("prompts"));

    NativeCapture capture = Robolectric.buildActivity(NativeCapture.class, intent).setup().get();
    // The guided video take is expected to open the front camera, id 1.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    spanishVoice();
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The first prompt is spoken on request, and Siguiente advances to the second prompt and
    // speaks it.
    click(capture, "Oír instrucción");
    assertEquals("Di tu nombre", shadowOf(engine).getLastSpokenText());
    click(capture, "Siguiente");
    assertEquals("Mira a la cámara", shadowOf(engine).getLastSpokenText());

    File file = new File(capture.getCacheDir(), intent.getStringExtra("file"));
    click(capture, "Grabar");
    // A take with only an audio track counts as having no picture: the activity stays open and the
    // file is deleted.
    recorded(file, "audio/mp4a-latm");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    click(capture, "Detener y revisar");
    assertFalse(capture.isFinishing());
    assertFalse(file.exists());
    click(capture, "Grabar");
    // The retake adds a video/avc track, so it is kept and returned.
    recorded(file, "audio/mp4a-latm", "video/avc");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    click(capture, "Detener y revisar");
    assertTrue(capture.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

    shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
    // The same 10-to-42 slice of the file name gives the token; a video take is served as
    // video/mp4.
    String token = intent.getStringExtra("file").substring(10, 42);
    assertEquals("video/mp4", host.client.shouldInterceptRequest(host.web, Host.get("https://fupsion.localhost/capture-source/" + token)).getMimeType());
  }

  @Test public void fileChooserOpensAudioDocumentsOneAtATime() {
    Host host = new Host();
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
    // The first chooser is accepted and opens a document picker limited to audio types.
    assertTrue(shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, first::add, null));
    Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("audio/*", picker.getType());
    // While the first chooser is still open, a second one is answered at once with a single null.
    shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, second::add, null);
    assertEquals(1, second.size());
    assertNull(second.get(0));
    Uri chosen = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7");
    shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
    // The picked document reaches the first callback as a one-element array.
    assertArrayEquals(new Uri[]{chosen}, first.get(0));
  }

  @Test public void speechNeedsAnOfflineSpanishVoice() throws Exception {
    Host host = new Host();
    // Speaking is refused until an offline Spanish voice is available.
    assertEquals(false, host.call("speak", "Hola"));
    spanishVoice();
    assertEquals(true, host.call("speak", "Hola"));
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals("Hola", shadowOf(engine).getLastSpokenText());
    // QUEUE_FLUSH means a new text replaces anything still being spoken.
    assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
    // A text of 3901 characters is refused.
    assertEquals(false, host.call("speak", "a".repeat(3901)));
    host.call("stopGuidedSpeech");
    assertTrue(shadowOf(engine).isStopped());
  }

  @Test public void pagePermissionIsAllOrNothing() {
    Host host = new Host();
    String[] wanted = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    List<String> answers = new ArrayList<>();
    PermissionRequest request = new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("https://fupsion.localhost/"); }
      @Override public String[] getResources() { return wanted; }
      @Override public void grant(String[] resources) { answers.add(String.join(",", resources)); }
      @Override public void deny() { answers.add("deny"); }
    };
    // With only the microphone permission held, the request for camera and microphone is denied as
    // a whole; once the camera permission is also held, both resources are granted in one call.
    grant(host, Manifest.permission.RECORD_AUDIO);
    shadowOf(host.web).getWebChromeClient().onPermissionRequest(request);
    grant(host, Manifest.permission.CAMERA);
    shadowOf(host.web).getWebChromeClient().onPermissionRequest(request);
    assertEquals(Arrays.asList("deny", String.join(",", wanted)), answers);
  }

  @Test public void centerFitSwapsRotatedSidesAndClamps() {
    // 640x480 fitted into 1080x600 at 0 degrees is limited by height: 600 × 640/480 = 800 wide.
    assertArrayEquals(new int[]{800, 600}, CenterFit.fit(1080, 600, 640, 480, 0));
    // At 90 degrees the source sides swap to 480x640, so a height of 600 gives 600 × 480/640 = 450
    // wide.
    assertArrayEquals(new int[]{450, 600}, CenterFit.fit(1080, 600, 640, 480, 90));
    // A 1x1000 source in 100x100 would be 0.1 wide, which is clamped up to 1.
    assertArrayEquals(new int[]{1, 100}, CenterFit.fit(100, 100, 1, 1000, 0));
    // A zero-width target yields 0 by 0.
    assertArrayEquals(new int[]{0, 0}, CenterFit.fit(0, 600, 640, 480, 0));
  }
}
