/*
 * Runs an OpenGL live wallpaper whose renderer reacts to touches, home-screen scrolling and the
 * ringer volume. Each onCreateEngine call builds a MyEngine, and each engine creates a
 * GL10Renderer, registers a Settings.System observer that passes the ring-stream volume to it as a
 * fraction, and renders continuously. The engine's lifecycle callbacks pause and resume the
 * renderer and the observer, and release the renderer on destroy.
 */
package com.lanvoria.wallpaper.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.lanvoria.wallpaper.sound.glesrenderer.GL10Renderer;

public class Wallpaper extends GLWallpaperService {

    public final static String TAG = "LiveWallpaper";

    public final static boolean PRINT_FPS = false;

    public final static String VERSION = "Lanvoria";

    public final static int FPS = 30;

    public boolean DA_ENABLE = true;

    /**
     * Holds only the most recently created engine.
     */
    private MyEngine mMyEngine;

    private static SharedPreferences sharedpreferences;

    @Override
    public void onCreate() {
        android.util.Log.i(TAG, VERSION);
        android.util.Log.i(TAG, "onCreate()");

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        android.util.Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        android.util.Log.i(TAG, "onCreateEngine()");

        mMyEngine = new MyEngine(this);

        return mMyEngine;
    }

    private class MyEngine extends GLEngine {
        SettingsContentObserver observer;
        /**
         * Shadows the service's DA_ENABLE, so every DA_ENABLE read inside MyEngine sees this false
         * value.
         */
        private boolean DA_ENABLE = false;

        GL10Renderer mRenderer;

        public MyEngine(Context context) {
            super();

            mRenderer = new GL10Renderer(context);

            mRenderer.setDAEnable(DA_ENABLE);

            mRenderer.setSoundRID();

            setEGLConfigChooser(false);

            // Must come after mRenderer is assigned, because the observer's constructor pushes the
            // current volume into the renderer.
            setVolumeListner();

            setRenderer(mRenderer);

            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        }

        /**
         * Registers for all of Settings.System, descendants included, so any system setting change
         * makes the observer re-read the ring volume.
         */
        public void setVolumeListner() {
            observer = new SettingsContentObserver(Wallpaper.this, new Handler());

            Wallpaper.this.getApplicationContext().getContentResolver()
                    .registerContentObserver(
                            android.provider.Settings.System.CONTENT_URI, true,
                            observer);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            android.util.Log.d(TAG, "Engine create");
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);

            // Tells the renderer whether this engine is a preview instance.
            mRenderer.setPreview(isPreview());
        }

        @Override
        public void onDestroy() {
            android.util.Log.d(TAG, "Engine destroy");
            if (mRenderer != null) {
                mRenderer.release();
            }
            // Cleared so that later callbacks which check for null skip the released renderer.
            mRenderer = null;

            super.onDestroy();
        }

        @Override
        public void onPause() {
            // Unregistering stops volume updates while the engine is paused; onResume registers
            // the same observer again.
            if (observer != null) {
                Wallpaper.this
                        .getApplicationContext()
                        .getContentResolver()
                        .unregisterContentObserver(observer);
            }

            if (mRenderer != null) {
                mRenderer.setEnginePause(true);
                android.util.Log.d(TAG, "Engine pause & Thread suspended");
            } else {
                android.util.Log.d(TAG, "Engine pause");
            }

            super.onPause();
        }

        @Override
        public void onResume() {
            android.util.Log.d(TAG, "Engine onResume");

            if (observer != null) {
                Wallpaper.this
                        .getApplicationContext()
                        .getContentResolver()
                        .registerContentObserver(
                                android.provider.Settings.System.CONTENT_URI,
                                true, observer);
            }

            mRenderer.setEnginePause(false);

            super.onResume();

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay();

            // Scene drawing is switched on only after the base resume and a 25 ms sleep on the
            // calling thread.
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mRenderer.setSceneDrawStatus(true);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Because the engine's DA_ENABLE is false, touches reach the renderer whenever it
            // exists.
            if (!DA_ENABLE && mRenderer != null)
                mRenderer.onTouchEvent(event);

            super.onTouchEvent(event);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            if (mRenderer != null) {
                // A zero xOffsetStep leaves the parallax unchanged. Otherwise the raw offsets are
                // passed: with five pages the step is 0.25, and the second page gives xOffset
                // 0.25.
                if (xOffsetStep == 0)
                    ;
                else if (DA_ENABLE)
                    mRenderer.setParalla(0.5f, 0);
                else
                    mRenderer.setParalla(xOffset, yOffset);
            }

            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
        }

        /**
         * Turns the ring-stream volume into a 0 to 1 fraction for the renderer, once when
         * constructed and again on every change notification delivered through the given Handler.
         */
        class SettingsContentObserver extends ContentObserver {
            Context context;
            float fixVolumeDelta = 0.1428571f;

            public SettingsContentObserver(Context c, Handler handler) {
                super(handler);
                context = c;

                AudioManager audio = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);

                float maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
                // Replaces the default with 1/max. For a max of 7 and a current volume of 3, the
                // renderer gets 3/7, about 0.43.
                fixVolumeDelta = 1f / maxVolume;

                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

                mRenderer.setCurrentVolume(fixVolumeDelta * currentVolume);

            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                AudioManager audio = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

                mRenderer.setCurrentVolume(fixVolumeDelta * currentVolume);

            }
        }
    }
}
