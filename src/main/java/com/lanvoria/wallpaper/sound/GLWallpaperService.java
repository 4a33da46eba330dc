/*
 * Runs a GLSurfaceView.Renderer inside a live wallpaper engine. The wallpaper callbacks on the
 * main thread only change the engine's fields under its monitor and call notifyAll. guardedRun, on
 * the GL thread, waits until the engine is resumed and has a holder with a non-zero width (and, in
 * RENDERMODE_WHEN_DIRTY, a pending size change); it then creates the EGL surface, calls the
 * renderer and swaps. setRenderer starts that thread at once, so any setEGLConfigChooser call must
 * come before it. onDestroy sets mDone and joins the thread, which frees the surface, the context
 * and the display before it ends.
 */
package com.lanvoria.wallpaper.sound;

import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wallpaper service whose engines draw with OpenGL ES.
 */
public abstract class GLWallpaperService extends WallpaperService {

	/**
	 * Calls the renderer on a GL thread of its own, which owns the EGL context and waits while
	 * paused or without a surface. What both threads use is guarded by the engine.
	 */
	public class GLEngine extends Engine {
		private EGLConfigChooser mEGLConfigChooser;
		private EGLContextFactory mEGLContextFactory = new DefaultContextFactory();
		private EGLWindowSurfaceFactory mEGLWindowSurfaceFactory = new DefaultWindowSurfaceFactory();
		private GLWrapper mGLWrapper;
		private Renderer mRenderer;
		private Thread mGLThread;
		/**
		 * mHolder, mWidth, mHeight, mPaused, mSizeChanged, mDone, mRenderMode and mEglSurface are
		 * shared with the GL thread and written only in code synchronized on the engine; a change
		 * that must wake the thread is followed by notifyAll.
		 */
		private SurfaceHolder mHolder;
		private int mWidth;
		private int mHeight;
		private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private boolean mPaused;
		/**
		 * Set when the size differs from the last one or a new EGL surface is made, and cleared
		 * when the GL thread takes it; it is what makes the renderer's onSurfaceChanged run.
		 */
		private boolean mSizeChanged;
		private boolean mDone;
		/**
		 * Set at the start of guardedRun and used only on the GL thread.
		 */
		private EGL10 mEgl;
		private EGLDisplay mEglDisplay;
		private EGLSurface mEglSurface;

		public void setGLWrapper(GLWrapper glWrapper) {
			mGLWrapper = glWrapper;
		}

		/**
		 * Takes the first config EGL offers, with a 16 bit depth buffer when one is needed.
		 */
		public void setEGLConfigChooser(final boolean needDepth) {
			mEGLConfigChooser = (egl, display) -> {
				EGLConfig[] configs = new EGLConfig[1];
				// Only one config is asked for; if EGL matches none, configs[0] stays null and is
				// returned as it is.
				egl.eglChooseConfig(display, new int[] { EGL10.EGL_DEPTH_SIZE,
						needDepth ? 16 : 0, EGL10.EGL_NONE }, configs, 1, new int[1]);
				return configs[0];
			};
		}

		public void setRenderer(Renderer renderer) {
			// The default is set only when no chooser exists yet, and the new thread reads the
			// chooser as it starts, so a later setEGLConfigChooser has no effect on it.
			if (mEGLConfigChooser == null)
				setEGLConfigChooser(true);
			mRenderer = renderer;
			mGLThread = new Thread(this::guardedRun, "GLThread");
			mGLThread.start();
		}

		/**
		 * RENDERMODE_CONTINUOUSLY draws continuously, RENDERMODE_WHEN_DIRTY only when the surface is
		 * new or resized.
		 */
		public synchronized void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			notifyAll();
		}

		public synchronized void onPause() {
			// No notifyAll is needed here: the GL thread sees the flag when its loop next takes
			// the lock, and then waits.
			mPaused = true;
		}

		public synchronized void onResume() {
			mPaused = false;
			notifyAll();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible)
				onResume();
			else
				onPause();
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Width and height 0 keep the GL thread waiting until onSurfaceChanged brings the real
			// size.
			setSurface(holder, 0, 0);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			setSurface(holder, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// This comes before super, so the GL thread has already released the EGL surface when
			// the holder's surface goes away.
			setSurface(null, 0, 0);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			synchronized (this) {
				// The GL thread sees mDone in its wait loop and returns, and join then waits for
				// its finally block to free EGL. If join is interrupted, the interrupt flag is
				// restored and the thread may still be running.
				mDone = true;
				notifyAll();
			}
			try {
				mGLThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * A null holder returns once the GL thread no longer draws into the old surface.
		 */
		private synchronized void setSurface(SurfaceHolder holder, int width, int height) {
			mHolder = holder;
			// The |= keeps a change the GL thread has not taken yet. For example, 0x0 then 320x470
			// sets it to true, and a later 320x470 call leaves it as it was.
			mSizeChanged |= width != mWidth || height != mHeight;
			mWidth = width;
			mHeight = height;
			notifyAll();
			// For a null holder, this waits until destroySurface on the GL thread clears
			// mEglSurface and notifies. With no surface or a dead GL thread it returns at once,
			// and an interrupt also returns at once.
			while (holder == null && mEglSurface != null && mGLThread.isAlive()) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Body of the GL thread. EGL is set up once; then each pass waits under the lock, copies
		 * the size state, and calls the renderer outside the lock so the main thread is not
		 * blocked while it draws.
		 */
		private void guardedRun() {
			mEgl = (EGL10) EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			mEgl.eglInitialize(mEglDisplay, new int[2]);
			EGLConfig config = mEGLConfigChooser.chooseConfig(mEgl, mEglDisplay);
			EGLContext context = mEGLContextFactory.createContext(mEgl, mEglDisplay, config);
			GL10 gl = null;
			try {
				while (true) {
					boolean sizeChanged;
					int width;
					int height;
					synchronized (this) {
						// mDone is part of the condition so that the loop is entered and the
						// return below runs. A zero width means onSurfaceChanged has not come yet.
						// In RENDERMODE_WHEN_DIRTY a frame is drawn only while mSizeChanged is
						// set, e.g. once after each resize.
						while (mDone || mPaused || mHolder == null || mWidth == 0
								|| (mRenderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
										&& !mSizeChanged)) {
							// Without a holder the EGL surface is freed here; its notifyAll
							// releases setSurface, which may be waiting on the main thread.
							if (mHolder == null)
								destroySurface();
							if (mDone)
								return;
							wait();
						}
						if (mEglSurface == null) {
							mEglSurface = mEGLWindowSurfaceFactory.createWindowSurface(mEgl,
									mEglDisplay, config, mHolder);
							mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, context);
							// A new window surface always gets onSurfaceChanged, even when its
							// size equals the old one.
							mSizeChanged = true;
						}
						sizeChanged = mSizeChanged;
						mSizeChanged = false;
						width = mWidth;
						height = mHeight;
					}
					// gl is made once per thread, so the renderer's onSurfaceCreated runs once per
					// EGL context, not once per new window surface.
					if (gl == null) {
						GL glInterface = context.getGL();
						gl = (GL10) (mGLWrapper == null ? glInterface : mGLWrapper.wrap(glInterface));
						mRenderer.onSurfaceCreated(gl, config);
					}
					if (sizeChanged)
						mRenderer.onSurfaceChanged(gl, width, height);
					mRenderer.onDrawFrame(gl);
					// mEglSurface can be read outside the lock here because only this thread
					// changes it.
					mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
				}
			} catch (InterruptedException e) {
				// ends the thread
			} finally {
				// This runs both on the return for mDone and on an interrupt, freeing the surface,
				// then the context, then the display.
				synchronized (this) {
					destroySurface();
					mEGLContextFactory.destroyContext(mEgl, mEglDisplay, context);
					mEgl.eglTerminate(mEglDisplay);
				}
			}
		}

		private void destroySurface() {
			if (mEglSurface != null) {
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
				mEGLWindowSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
				mEglSurface = null;
				// Callers always hold the engine's monitor, as notifyAll needs; this wakes
				// setSurface waiting for the surface to go.
				notifyAll();
			}
		}
	}

	/**
	 * Creates a plain OpenGL ES 1.x context that shares nothing.
	 */
	private static class DefaultContextFactory implements EGLContextFactory {

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}
}
