/*
 * Records either audio only, with a minimum length, or front-camera video with sound, into a cache
 * file named by the caller. It returns RESULT_OK with the duration only after the file passes
 * validation. In video mode onCreate builds the UI and waits for the surface; surfaceCreated or
 * onResume then calls openPreview, which enables Grabar. record sets up MediaRecorder and starts a
 * status ticker, and stop checks the minimum, ends the recording and validates the file before
 * finishing or retrying. The generation counter cancels pending ticker callbacks, and retaining
 * keeps the output through onPause once a recording has succeeded.
 */
package org.galradex.fupsion.v11native;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public final class NativeCapture extends Activity {
    /**
     * unlocked records that camera.unlock was called, so closeCamera can lock again before
     * releasing. foreground is true between onResume and onPause. speakReady is set once an
     * offline Spanish voice has been accepted.
     */
    private boolean video, retaining, foreground, speakReady, recording, unlocked;
    /**
     * min is the required length in seconds: 1 for video, 45..60 for audio. index is the prompt
     * currently shown, and generation is bumped to invalidate ticker callbacks.
     */
    private int min, index, camId, generation;
    private SurfaceView view;
    private Camera camera;
    private MediaRecorder recorder;
    private TextToSpeech voice;
    private File output;
    private ArrayList<String> prompts;
    private TextView status, prompt;
    private Button start, stop;
    private long started;
    /**
     * Sent as the result when the camera, or in video mode the microphone, cannot be used.
     */
    static final int HARDWARE_ERROR = RESULT_FIRST_USER;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE stops screenshots of this window and stops it showing on non-secure
        // displays; the screen stays on while the activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SECURE);
        video = "video".equals(getIntent().getStringExtra("mode"));
        // The audio minimum is clamped: an extra of 30 becomes 45, 90 becomes 60, and a missing
        // extra means 45.
        min = video ? 1 : Math.max(45, Math.min(60, getIntent().getIntExtra("min", 45)));
        String file = getIntent().getStringExtra("file");
        // The name must be "recording-" plus 32 lowercase hex characters and .mp4 or .m4a. That
        // keeps the output as a single entry directly in the cache directory; any other value
        // closes the activity at once.
        if (file == null || !file.matches("recording-[a-f0-9]{32}[.](mp4|m4a)")) { finish(); return; }
        output = new File(getCacheDir(), file);
        prompts = getIntent().getStringArrayListExtra("prompts");
        // The result stays cancelled unless stop succeeds or fail reports a hardware error.
        setResult(RESULT_CANCELED);
        ScrollView scroll = new ScrollView(this);
        // From API level 35 the scroll view is padded by the system-bar and display-cutout insets
        // so content is not hidden under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            scroll.setOnApplyWindowInsetsListener((scrolled, insets) -> {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                scrolled.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return insets;
            });
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(18);
        root.setPadding(padding, padding, padding, padding);
        CaptureLook.stage(scroll, root);
        scroll.addView(root);
        setContentView(scroll);
        status = text(root, video ? "Preparando cámara…" : "La toma debe durar al menos " + min + " segundos.", 19);
        if (video) {
            view = new SurfaceView(this);
            // The 230 dp height is replaced inside CaptureLook.wrap.
            CaptureLook.wrap(root, view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(230)));
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) { openPreview(); }
                @Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){}
                @Override public void surfaceDestroyed(SurfaceHolder holder){
                    // Losing the preview while recording ends the capture; otherwise only the camera is released.
                    if (recording) finish(); else closeCamera();
                }
            });
        }
        prompt = text(root, prompts != null && !prompts.isEmpty() ? prompts.get(0) : "", 18);
        if (video) {
            button(root, "Oír instrucción").setOnClickListener(clicked -> say());
            // Next moves forward only while another prompt remains; on the last prompt nothing
            // happens.
            button(root, "Siguiente").setOnClickListener(clicked -> {
                if (prompts != null && index + 1 < prompts.size()) { index++; say(); }
            });
            // Picks the first Spanish voice that needs no network and that setVoice accepts.
            // Without one, speakReady stays false and say only updates the text.
            voice = new TextToSpeech(this, result -> {
                if (result != TextToSpeech.SUCCESS || voice == null) return;
                Set<Voice> voices = voice.getVoices();
                if (voices == null) return;
                for (Voice option : voices) {
                    if ("es".equals(option.getLocale().getLanguage())
                            && !option.isNetworkConnectionRequired()
                            && voice.setVoice(option) == TextToSpeech.SUCCESS) {
                        speakReady = true; break;
                    }
                }
            });
        }
        start = button(root, "Grabar");
        stop = button(root, "Detener y revisar");
        Button back = button(root, "Volver al formulario");
        // In video mode Grabar stays disabled until openPreview succeeds.
        start.setEnabled(!video);
        stop.setEnabled(false);
        styleRecording(false);
        start.setOnClickListener(clicked -> record());
        stop.setOnClickListener(clicked -> stop());
        back.setOnClickListener(clicked -> finish());
    }
    private int dp(int value){ return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(LinearLayout parent,String value){ Button button=new Button(this); button.setText(value); CaptureLook.button(button,value); button.setAllCaps(false); parent.addView(button); return button; }
    private TextView text(LinearLayout parent,String value,int size){ TextView label=new TextView(this); label.setText(value); label.setTextSize(size); CaptureLook.text(label); label.setPadding(0,dp(8),0,dp(8)); parent.addView(label); return label; }
    /**
     * Shows the current prompt and speaks it, flushing any speech still queued.
     */
    private void say(){ if(prompts==null||index>=prompts.size())return; String value=prompts.get(index); prompt.setText(value); if(speakReady&&voice!=null)voice.speak(value,TextToSpeech.QUEUE_FLUSH,null,"prompt"); }
    /**
     * Together with surfaceCreated this covers both orders: whichever comes second, the surface or
     * foreground state, opens the camera.
     */
    @Override public void onResume(){ super.onResume(); foreground=true; openPreview(); }
    @Override public void onPause(){
        // Ends any recording, releases the hardware and deletes the output unless a successful
        // take is being kept. A recording interrupted here also closes the activity with a
        // cancelled result.
        foreground=false; generation++; boolean active=recording; recording=false; styleRecording(false); disposeRecorder(); closeCamera();
        if(!retaining&&output!=null)output.delete();
        if(active&&!retaining){ setResult(RESULT_CANCELED); finish(); }
        super.onPause();
    }
    @Override public void onDestroy(){ if(voice!=null)voice.shutdown(); super.onDestroy(); }
    private void openPreview(){
        // Calls while the camera is open, the activity is in the background or the surface isn't
        // valid are ignored.
        if(!foreground||!video||camera!=null||view==null||!view.getHolder().getSurface().isValid())return;
        if(checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){fail("Cámara no autorizada.",true);return;}
        // Uses the first front-facing camera and falls back to camera 0.
        try{ int count=Camera.getNumberOfCameras(); if(count<1){fail("No hay cámara disponible.",true);return;} camId=0; Camera.CameraInfo info=new Camera.CameraInfo(); for(int i=0;i<count;i++){Camera.getCameraInfo(i,info); if(info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){camId=i;break;}}
            // The front camera's rotation is mirrored: with sensor orientation 270 at rotation 0,
            // (720-270-0)%360 = 90. A back camera at 90 with the display turned 90° gives 0.
            // Resetting to cancelled clears an earlier HARDWARE_ERROR once the camera works.
            camera=Camera.open(camId); Camera.getCameraInfo(camId,info); int degrees=getWindowManager().getDefaultDisplay().getRotation()*90; int current=info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT?(720-info.orientation-degrees)%360:(info.orientation-degrees+360)%360; camera.setDisplayOrientation(current); CaptureLook.format(view,camera,current); camera.setPreviewDisplay(view.getHolder()); camera.startPreview(); status.setText("Cámara lista. Pulsa Grabar cuando estés preparado."); start.setEnabled(true); setResult(RESULT_CANCELED);
        }catch(Exception error){fail("Android no pudo abrir la cámara nativa.",true);}    }

    /**
     * Locks the camera again if the recorder unlocked it, then releases it; each step ignores its
     * own errors so release is still attempted.
     */
    private void closeCamera(){
        if(camera==null)return;
        try{if(unlocked)camera.lock();}catch(RuntimeException ignored){}
        try{camera.release();}catch(RuntimeException ignored){}
        camera=null; unlocked=false;
    }

    private void disposeRecorder(){
        if(recorder!=null){ try{recorder.release();}catch(RuntimeException ignored){} recorder=null; }
    }

    private void record(){
        if(!foreground||recording||(video&&camera==null))return;
        // Passing video as the flag means a missing microphone permission reports HARDWARE_ERROR
        // only in video mode.
        if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){fail("Micrófono no autorizado.",video);return;}
        try{
            recorder=new MediaRecorder();
            if(video){
                // The camera is unlocked before setCamera so MediaRecorder can drive it.
                camera.unlock(); unlocked=true;
                recorder.setCamera(camera); recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                // Uses the 480p profile when the camera has one, otherwise the low profile; video
                // bitrate is capped at 1.4 Mbps and audio is 64 kbps AAC.
                int quality=CamcorderProfile.hasProfile(camId,CamcorderProfile.QUALITY_480P)?CamcorderProfile.QUALITY_480P:CamcorderProfile.QUALITY_LOW;
                CamcorderProfile profile=CamcorderProfile.get(camId,quality); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioEncodingBitRate(64000); recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); recorder.setVideoSize(profile.videoFrameWidth,profile.videoFrameHeight); recorder.setVideoFrameRate(profile.videoFrameRate); recorder.setVideoEncodingBitRate(Math.min(profile.videoBitRate,1_400_000));
                // The orientation hint differs by facing: a front camera at 270 with the display
                // turned 90° gives (270+360-90)%360 = 180; a back camera at 90 gives (90+90)%360 =
                // 180.
                Camera.CameraInfo info=new Camera.CameraInfo(); Camera.getCameraInfo(camId,info); int hint=info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT?(info.orientation+360-getWindowManager().getDefaultDisplay().getRotation()*90)%360:(info.orientation+getWindowManager().getDefaultDisplay().getRotation()*90)%360; recorder.setOrientationHint(hint); recorder.setPreviewDisplay(view.getHolder().getSurface());
            }else{recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioEncodingBitRate(64000);}
            if(output.exists())output.delete(); recorder.setOutputFile(output.getAbsolutePath());
            // Comparing against the current recorder ignores errors from one that has already been
            // disposed.
            recorder.setOnErrorListener((mediaRecorder,what,extra)->{ if(recorder==mediaRecorder)fail("Android interrumpió la grabación. No se guardó la toma.",video); });
            // The ticker captures a ticket from generation and stops once recording ends or
            // generation moves on. It refreshes every 250 ms and calls stop on its own at 180 s,
            // which is above every audio minimum.
            recorder.prepare(); recorder.start(); recording=true; styleRecording(true); started=SystemClock.elapsedRealtime(); start.setEnabled(false); stop.setEnabled(true); final int ticket=++generation; status.post(new Runnable(){@Override public void run(){if(!recording||ticket!=generation)return; int seconds=(int)((SystemClock.elapsedRealtime()-started)/1000);status.setText("Grabando… "+seconds+" s · mínimo "+min+" s."); if(seconds>=180)stop(); else status.postDelayed(this,250);}});
        }catch(Exception error){fail(video?"Android no pudo iniciar video con sonido.":"Android no pudo iniciar el micrófono.",video);}    }

    /**
     * Resets all state and deletes the output. In audio mode Grabar is enabled again; in video
     * mode it stays disabled because the camera has been closed.
     */
    private void fail(String message,boolean release){
        generation++; recording=false; styleRecording(false); disposeRecorder(); closeCamera(); if(output!=null)output.delete();
        if(status!=null){status.setText(message);stop.setEnabled(false);start.setEnabled(!video);} if(release)setResult(HARDWARE_ERROR);
    }

    /**
     * In audio mode, stopping before min seconds only shows a toast and recording goes on.
     */
    private void stop(){ if(!recording)return; if(!video){int elapsed=(int)((SystemClock.elapsedRealtime()-started)/1000); if(elapsed<min){Toast.makeText(this,"Completa "+min+" segundos",Toast.LENGTH_SHORT).show(); return;}}
        // recorder.stop throws when the recorder has no usable data; that path retries.
        recording=false; styleRecording(false); stop.setEnabled(false); int elapsed=(int)((SystemClock.elapsedRealtime()-started)/1000); try{recorder.stop();}catch(RuntimeException error){retry("No se pudo terminar la grabación.");return;}
        // A take shorter than min can only reach here in video mode. retaining is set before
        // finish so onPause keeps the file.
        disposeRecorder(); closeCamera(); if(elapsed<min)retry("La toma fue demasiado breve. Inténtalo otra vez."); else if(!valid())retry("No llegó un archivo válido con sonido. Inténtalo otra vez."); else{retaining=true;setResult(RESULT_OK,new Intent().putExtra("duration",elapsed));finish();} }

    /**
     * Clears the failed take; video reopens the preview because the camera was just closed, and
     * audio re-enables Grabar.
     */
    private void retry(String message){ disposeRecorder(); closeCamera(); if(output!=null)output.delete(); if(video)openPreview(); else start.setEnabled(true); status.setText(message); }
    /**
     * The file must be 1024 to 94,371,840 bytes. A track counts only if its first sample, after a
     * seek to 0, belongs to that track and is non-empty. Audio is always required and video only
     * in video mode; any exception counts as invalid, and the extractor is always released.
     */
    private boolean valid(){MediaExtractor extractor=new MediaExtractor(); try{if(!output.isFile()||output.length()<1024||output.length()>94_371_840L)return false; extractor.setDataSource(output.getAbsolutePath()); boolean hasAudio=false,hasVideo=false; for(int i=0;i<extractor.getTrackCount();i++){MediaFormat format=extractor.getTrackFormat(i); String mime=format.getString(MediaFormat.KEY_MIME); extractor.selectTrack(i); extractor.seekTo(0,MediaExtractor.SEEK_TO_CLOSEST_SYNC); boolean ok=extractor.getSampleTrackIndex()==i&&extractor.getSampleSize()>0; extractor.unselectTrack(i); if(ok&&mime!=null&&mime.startsWith("audio/"))hasAudio=true; if(ok&&mime!=null&&mime.startsWith("video/"))hasVideo=true;} return hasAudio&&(!video||hasVideo);}catch(Exception bad){return false;}finally{extractor.release();}}

    private void styleRecording(boolean active){ CaptureLook.recording(start,stop,status,active); }
}
