/*
 * Creates and destroys the EGL window surface for a native window, and insists on getting one:
 * creation is retried until EGL returns a surface.
 */
package com.lanvoria.wallpaper.sound;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
         // Loops until a non-null surface arrives. A thrown exception or a null return both lead
         // to another attempt after a 10 ms sleep, and an interrupt during that sleep is ignored,
         // so this method returns only with a surface.
         while (result == null) {
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow,
                        null);
            } catch (Throwable t) {

                // Ignore the failure and keep retrying periodically until the surface is created.

            } finally {
                if (result == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException t2) {
                    }
                }
            }
        }
        return result;
    }

    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
