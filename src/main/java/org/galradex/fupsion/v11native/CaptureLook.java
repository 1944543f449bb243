/*
 * Styles the capture screen and keeps the camera preview at the right aspect ratio inside a
 * fixed-height frame. wrap puts a FrameLayout around the SurfaceView, stores a Fit helper in the
 * preview's tag, and re-runs Fit.update on every layout change of that frame. format reaches the
 * same Fit through the tag to give it the camera's preview size and rotation, so it does nothing
 * unless wrap ran first. button gives the label "Grabar" a round background that depends on the
 * activated state and other labels a rounded plate. recording toggles that activated state
 * together with the stop button's visibility and the status colour.
 */
package org.galradex.fupsion.v11native;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Native recording presentation: colors and geometry. */
public final class CaptureLook {
    private CaptureLook() {}

    /**
     * Converts dp to pixels with the view's display density, rounded to nearest; e.g. 54 dp at
     * density 2.75 is 148.5, giving 149 px.
     */
    private static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    public static void stage(ScrollView root, LinearLayout content) {
        root.setBackgroundColor(0xFF14191F);
        content.setBackgroundColor(0xFF14191F);
    }

    public static void text(TextView view) {
        view.setTextColor(0xFFF2F5F7);
    }

    public static void wrap(LinearLayout parent, SurfaceView preview, LinearLayout.LayoutParams params) {
        FrameLayout wrapper = new FrameLayout(parent.getContext());
        wrapper.setBackgroundColor(0xFF0A0C0E);
        Configuration config = wrapper.getResources().getConfiguration();
        // Frame height is 39% of the screen height in dp, clamped to 238..410 dp; e.g. 800 dp
        // gives 312, 500 dp gives 195 and becomes 238, 1200 dp gives 468 and becomes 410. This
        // replaces whatever height the caller put in params.
        int height = Math.max(238, Math.min(410, config.screenHeightDp * 39 / 100));
        params.height = dp(wrapper, height);
        params.topMargin = dp(wrapper, 6);
        params.bottomMargin = dp(wrapper, 10);
        parent.addView(wrapper, params);
        // The preview starts out filling the frame; Fit.update later swaps in a centred, fitted
        // size.
        wrapper.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Fit fit = new Fit(wrapper, preview);
        // The tag is the only link between wrap and format; anything else that sets this preview's
        // tag would turn format into a no-op.
        preview.setTag(fit);
        // The frame is 0×0 until its first layout, so early updates return without change; each
        // later layout re-fits the preview to the new frame size.
        wrapper.addOnLayoutChangeListener((changed, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit.update());
    }

    public static void format(SurfaceView preview, Camera camera, int rotation) {
        // Returns silently for a missing camera or for a preview that never went through wrap.
        if (preview == null || camera == null || !(preview.getTag() instanceof Fit)) return;
        try {
            // If the camera throws, for instance after it was released, the exception is swallowed
            // and the Fit keeps its earlier size and angle.
            Camera.Size size = camera.getParameters().getPreviewSize();
            Fit fit = (Fit) preview.getTag();
            fit.previewWidth = size.width;
            fit.previewHeight = size.height;
            // CenterFit only looks at the angle modulo 180, so 90 and 270 swap the preview's sides
            // and 0 and 180 do not.
            fit.angle = rotation;
            fit.update();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Builds a vertical gradient from the top colour to the bottom colour, with the given corner
     * radius and a 2-pixel border (raw pixels, not dp).
     */
    private static GradientDrawable plate(int top, int bottom, int line, float radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setCornerRadius(radius);
        drawable.setStroke(2, line);
        return drawable;
    }

    private static RippleDrawable ripple(GradientDrawable drawable) {
        // With a null mask the ripple is clipped to the shape of the plate underneath.
        return new RippleDrawable(ColorStateList.valueOf(0x50FFFFFF), drawable, null);
    }

    public static void button(Button button, String label) {
        button.setTextColor(ColorStateList.valueOf(0xFFF5F7FA));
        button.setTypeface(null, Typeface.BOLD);
        button.setTextSize(17);
        button.setMinHeight(dp(button, 54));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(button, 6);
        params.bottomMargin = dp(button, 3);
        // The shape is chosen by comparing the label exactly. The record button becomes a 104 dp
        // square with a corner radius of half its size, which makes it a circle. Its minimum
        // widths are cleared so the Button default cannot widen the square.
        if ("Grabar".equals(label)) {
            int size = dp(button, 104);
            params.height = size;
            params.width = size;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            button.setMinimumWidth(0);
            button.setMinWidth(0);
            StateListDrawable selector = new StateListDrawable();
            // StateListDrawable uses the first state that matches, and the empty state set matches
            // everything, so the activated entry has to be added first.
            selector.addState(new int[]{android.R.attr.state_activated},
                    ripple(plate(0xFFB92D33, 0xFF782129, 0xFFF1979A, size / 2f)));
            selector.addState(new int[]{},
                    ripple(plate(0xFF23834B, 0xFF185631, 0xFF84B99C, size / 2f)));
            button.setBackground(selector);
        } else {
            // Only the displayed text changes here; the original label still decides the palette
            // below.
            if (label.startsWith("Siguiente")) button.setText("Siguiente  →");
            // Labels starting with "Detener" get their own palette; every other label shares the
            // neutral one.
            boolean stop = label.startsWith("Detener");
            GradientDrawable drawable = plate(stop ? 0xFFAA3035 : 0xFF414B58,
                    stop ? 0xFF781F24 : 0xFF28313B, stop ? 0xFFEC8587 : 0xFF9CA6B2, dp(button, 10));
            button.setBackground(ripple(drawable));
            button.setPadding(dp(button, 16), dp(button, 10), dp(button, 16), dp(button, 10));
        }
        button.setLayoutParams(params);
    }

    /**
     * Returns without any change if one of the three widgets is missing.
     */
    public static void recording(Button start, Button stop, TextView status, boolean active) {
        if (start == null || stop == null || status == null) return;
        // The activated state picks the first plate in the round button's selector.
        start.setActivated(active);
        start.setText(active ? "Grabando" : "Grabar");
        start.setContentDescription(active ? "Grabando; usa Detener y revisar" : "Grabar");
        stop.setVisibility(active ? View.VISIBLE : View.GONE);
        status.setTextColor(active ? 0xFFFFB2B4 : 0xFFF2F5F7);
        // The status text is reset to zero seconds only when recording starts; going idle keeps
        // whatever message is showing.
        if (active) status.setText("Grabando… 0 s");
    }

    /**
     * Holds the frame, the preview and the camera's last preview size and angle; the size stays 0
     * until format runs.
     */
    static final class Fit {
        final FrameLayout frame;
        final SurfaceView preview;
        int previewWidth;
        int previewHeight;
        int angle;

        Fit(FrameLayout frame, SurfaceView preview) {
            this.frame = frame;
            this.preview = preview;
        }

        void update() {
            int[] size = CenterFit.fit(frame.getWidth(), frame.getHeight(), previewWidth, previewHeight, angle);
            // CenterFit returns zeros while the frame is unmeasured or the preview size is
            // unknown; the current layout is kept in that case.
            if (size[0] == 0 || size[1] == 0) return;
            ViewGroup.LayoutParams current = preview.getLayoutParams();
            // Params are replaced only when the size differs, so repeated layout callbacks do not
            // request layout again.
            if (current.width != size[0] || current.height != size[1]) {
                preview.setLayoutParams(new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));
            }
        }
    }
}
