/*
 * Shadows PdfRenderer and its Page so tests can open PDFs without a native renderer. The
 * constructor reads the whole descriptor and counts page objects, and openPage builds real Page
 * objects whose shadow reports a fixed size and draws nothing.
 */
package org.galradex.fupsion.v11native;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** Test-only shadows: play Android's native PDF renderer, which Robolectric lacks; each /Type /Page object is a page. */
@Implements(PdfRenderer.class)
public class DeviceRenderer {
  @RealObject private PdfRenderer real;
  private int pages;

  @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
      // ISO-8859-1 maps each byte to one char, so any byte sequence decodes; the lookahead skips
      // /Type /Pages, the page-tree node.
      Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
      while (page.find()) pages++;
    }
    // Input with no page object is rejected, so any renderer that opens reports at least one page.
    if (pages == 0) throw new IOException("not a PDF");
  }

  @Implementation protected int getPageCount() { return pages; }

  @Implementation protected PdfRenderer.Page openPage(int index) {
    // Page's constructor is not public, so it is called by reflection; its shadow constructor then
    // ignores both arguments.
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, from(PdfRenderer.class, real), from(int.class, index));
  }

  @Implementation protected void close() { }

  @Implements(PdfRenderer.Page.class)
  public static class Page {
    @Implementation protected void __constructor__(PdfRenderer renderer, int index) { }
    @Implementation protected int getWidth() { return 612; }
    @Implementation protected int getHeight() { return 792; }
    @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) { }
    @Implementation protected void close() { }
  }
}
