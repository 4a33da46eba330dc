/*
 * Renders the wallpaper on the GL thread while the engine's main thread feeds it volume, scroll
 * position, pause and scene state through volatile fields. onSurfaceCreated builds a 1.5 x 1
 * background texture. onSurfaceChanged maps the view to a unit square. onDrawFrame paces itself to
 * Wallpaper.FPS and draws the background shifted by the scroll position. Touches play the sound
 * loaded by setSoundRID.
 */
package com.lanvoria.wallpaper.sound.glesrenderer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.lanvoria.wallpaper.sound.R;
import com.lanvoria.wallpaper.sound.Wallpaper;
import com.lanvoria.wallpaper.sound.gles.GL10Background;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the background with parallax and plays the wallpaper's sound on touch.
 */
public class GL10Renderer implements GLSurfaceView.Renderer {
	// The screen is 1 x 1 in GL units; the background is half a screen wider.
	private static final float BG_WIDTH = 1.5f;
	private static final float BG_HEIGHT = 1f;

	private final Context mContext;
	private GL10Background mBackground;
	private SoundPool mSoundPool;
	private int mSoundId;
	private boolean mDAEnable;
	private boolean mPreview;

	private volatile float mVolume;
	private volatile float mParallaX;
	private volatile float mParallaY;
	private volatile boolean mEnginePause;
	private volatile boolean mSceneDraw;
	private volatile boolean mReleased;

	private long mNextFrame;
	private long mFpsStart;
	private int mFrames;

	public GL10Renderer(Context context) {
		mContext = context;
	}

	public void setDAEnable(boolean enable) {
		mDAEnable = enable;
	}

	public void setPreview(boolean preview) {
		mPreview = preview;
	}

	public void setSoundRID() {
		// With at most one stream, a touch during playback stops the sound that is playing in
		// order to start it again.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mSoundId = mSoundPool.load(mContext, R.raw.sound, 1);
	}

	// the ring volume, 0..1
	public void setCurrentVolume(float volume) {
		mVolume = volume;
	}

	public void onTouchEvent(MotionEvent event) {
		// Touches that come before setSoundRID, or after release, are ignored. Both channels use
		// mVolume, with no loop and normal rate.
		if (event.getAction() == MotionEvent.ACTION_DOWN && mSoundPool != null) {
			mSoundPool.play(mSoundId, mVolume, mVolume, 1, 0, 1f);
		}
	}

	// x: 0 shows the background's left edge, 1 its right edge
	public void setParalla(float x, float y) {
		mParallaX = x;
		mParallaY = y;
	}

	public void setEnginePause(boolean pause) {
		mEnginePause = pause;
	}

	public void setSceneDrawStatus(boolean status) {
		mSceneDraw = status;
	}

	// The background is freed on the GL thread by the next frame.
	public void release() {
		mReleased = true;
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		mBackground = new GL10Background(mContext, BG_WIDTH, BG_HEIGHT, R.raw.background);
		mBackground.init(gl, true, true, 0, 0);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, 1, 0, 1, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mReleased) {
			if (mBackground != null) {
				mBackground.release(gl, false);
				mBackground = null;
			}
			return;
		}
		keepFrameRate();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// The screen is still cleared while the engine is paused or the scene is off, so those
		// frames show only the clear colour.
		if (!mEnginePause && mSceneDraw) {
			gl.glLoadIdentity();
			// This moves the background left by the part that does not fit: x 1 gives -1 * 0.5 =
			// -0.5, which shows its right edge. The height fits exactly, so y always gives 0.
			gl.glTranslatef(-mParallaX * (BG_WIDTH - 1f), -mParallaY * (BG_HEIGHT - 1f), 0);
			mBackground.draw(gl, 1);
		}
	}

	// Sleeps until the next frame is due at Wallpaper.FPS.
	private void keepFrameRate() {
		long now = System.nanoTime();
		long wait = mNextFrame - now;
		if (wait > 0) {
			try {
				// The wait is truncated to whole milliseconds, so a wait under 1 ms sleeps 0.
				Thread.sleep(wait / 1000000L);
			} catch (InterruptedException e) {
			}
		}
		// Taking the later of now and the old deadline stops a late frame from making the next
		// ones run fast to catch up. At an FPS of 30, deadlines are 33,333,333 ns apart.
		mNextFrame = Math.max(now, mNextFrame) + 1000000000L / Wallpaper.FPS;

		if (Wallpaper.PRINT_FPS) {
			mFrames++;
			if (now - mFpsStart >= 1000000000L) {
				android.util.Log.i(Wallpaper.TAG, "FPS: " + mFrames);
				mFrames = 0;
				mFpsStart = now;
			}
		}
	}
}
