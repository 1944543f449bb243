package org.galradex.fupsion.v11native;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceRenderer.class, DeviceRenderer.Page.class})
public class ExportTest {
  private static final byte[] PDF = "%PDF-1.4\n1 0 obj <</Type /Page>> endobj\n2 0 obj <</Type /Page>> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1);

  /** The page's part: begin, base64 chunks of 40 bytes, finish; gives the export's id. */
  private static String export(Host host, String verb, String mime, String name, byte[] bytes) throws Exception {
    String id = (String) host.call("begin", verb, mime, name, (long) bytes.length);
    assertFalse(id.isEmpty());
    for (int at = 0; at < bytes.length; at += 40)
      assertEquals(true, host.call("append", id, Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 40)))));
    assertEquals(true, host.call("finish", id));
    return id;
  }

  private static File folder(Host host, String id) { return new File(host.activity.getCacheDir(), "ready-exports/" + id); }

  @Test public void previewPagesThroughThePdfAndErasesItOnClose() throws Exception {
    Host host = new Host();
    String id = export(host, "preview", "application/pdf", "expediente.pdf", PDF);
    View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertEquals("1 / 2", Host.view(screen, "1 /").getText().toString());
    assertFalse(Host.view(screen, "Anterior").isEnabled());
    Host.view(screen, "Siguiente").performClick();
    assertNotNull(Host.view(screen, "2 / 2"));
    assertTrue(Host.view(screen, "Anterior").isEnabled());
    assertFalse(Host.view(screen, "Siguiente").isEnabled());
    assertTrue(new File(folder(host, id), "expediente.pdf").isFile());
    Host.view(screen, "Cerrar").performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(folder(host, id).exists());
  }

  @Test public void shareOffersTheExportThroughTheProviderToOtherApps() throws Exception {
    Host host = new Host();
    byte[] zip = "PK\u0003\u0004 expediente".getBytes(StandardCharsets.ISO_8859_1);
    String id = export(host, "share", "application/zip", "expediente.zip", zip);
    Intent chooser = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri uri = Uri.parse("content://org.galradex.fupsion.analiticarubi.export/" + id + "/expediente.zip");
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    assertEquals(uri, send.getClipData().getItemAt(0).getUri());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    ContentResolver resolver = host.activity.getContentResolver();
    try (InputStream in = resolver.openInputStream(uri)) { assertArrayEquals(zip, in.readAllBytes()); }
    assertEquals("application/zip", resolver.getType(uri));
    try (Cursor row = resolver.query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("expediente.zip", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(zip.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    Uri bad = Uri.parse("content://org.galradex.fupsion.analiticarubi.export/" + id + "/../expediente.zip");
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(bad));
    try (Cursor none = resolver.query(bad, null, null, null, null)) { assertEquals(0, none.getCount()); }
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
  }

  @Test public void saveCopiesIntoTheChosenDocument() throws Exception {
    Host host = new Host();
    String id = export(host, "save", "application/pdf", "expediente.pdf", PDF);
    Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/pdf", picker.getType());
    assertEquals("expediente.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("", host.call("begin", "save", "application/pdf", "otro.pdf", 10L));
    File chosen = File.createTempFile("chosen", ".pdf");
    shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    Host.await(() -> "Archivo guardado.".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(PDF, Files.readAllBytes(chosen.toPath()));
    assertFalse(folder(host, id).exists());

    id = export(host, "save", "application/pdf", "expediente.pdf", PDF);
    shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertFalse(folder(host, id).exists());
    assertFalse(((String) host.call("begin", "save", "application/pdf", "expediente.pdf", 10L)).isEmpty());
  }

  @Test public void refusesBadExports() throws Exception {
    Host host = new Host();
    assertEquals("", host.call("begin", "preview", "application/zip", "expediente.zip", 10L));
    assertEquals("", host.call("begin", "share", "application/pdf", "../expediente.pdf", 10L));
    assertEquals("", host.call("begin", "share", "application/pdf", "expediente.zip", 10L));
    assertEquals("", host.call("begin", "share", "application/pdf", "expediente.pdf", 180L * 1024 * 1024 + 1));
    String id = (String) host.call("begin", "share", "application/pdf", "expediente.pdf", 4L);
    assertEquals("", host.call("begin", "share", "application/pdf", "otro.pdf", 4L));
    assertEquals(false, host.call("append", id, Base64.getEncoder().encodeToString(new byte[5])));
    assertEquals(true, host.call("append", id, Base64.getEncoder().encodeToString(new byte[3])));
    assertEquals(false, host.call("finish", id));
    assertFalse(folder(host, id).exists());
    host.client.onPageStarted(host.web, "https://example.org/", null);
    assertEquals("", host.call("begin", "share", "application/pdf", "expediente.pdf", 4L));
  }
}
