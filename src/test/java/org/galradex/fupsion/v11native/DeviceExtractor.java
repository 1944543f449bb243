package org.galradex.fupsion.v11native;

import android.media.MediaExtractor;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/** Test-only shadow: plays the device's demuxer for getSampleSize, which Robolectric's extractor leaves at 0. */
@Implements(MediaExtractor.class)
public class DeviceExtractor extends ShadowMediaExtractor {
  @Implementation protected long getSampleSize() { return readSampleData(ByteBuffer.allocate(1 << 16), 0); }
}
