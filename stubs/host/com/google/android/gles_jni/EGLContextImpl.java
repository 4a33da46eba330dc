package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in (test class path only) for the native context class behind EGL10.EGL_NO_CONTEXT,
 * which has no GL.
 */
public class EGLContextImpl extends EGLContext {

	public EGLContextImpl(long context) {
	}

	@Override
	public GL getGL() {
		// Gives null here, unlike Android, where it gives the context's GL.
		return null;
	}
}
