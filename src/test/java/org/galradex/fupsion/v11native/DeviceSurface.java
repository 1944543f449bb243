package org.galradex.fupsion.v11native;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Test-only shadow: plays the device's part of a SurfaceView, a preview surface that is ready, which Robolectric's holder lacks. */
@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
  private final SurfaceHolder holder = new FakeSurfaceHolder() {
    private final Surface surface = new Surface(new SurfaceTexture(0));
    @Override public Surface getSurface() { return surface; }
  };

  @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
}
