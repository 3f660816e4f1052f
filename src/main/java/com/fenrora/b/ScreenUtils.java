/*
 * Finds the largest bitmap side the GPU can draw and caches it in a static field. It creates a
 * throwaway 1x1 off-screen EGL context and reads GL_MAX_TEXTURE_SIZE from it. getMaxTextureSize is
 * the entry point. queryMaxTextureSize returns 0 when any EGL step fails, and the caller then
 * falls back to the default.
 */
package com.fenrora.b;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Screen and GPU limits.
 */
public class ScreenUtils {
    /**
     * Used when no GL context can be made to ask the GPU. 2048 is the least any device offers.
     */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    /**
     * 0 means not asked yet; once set, the field always holds a positive value.
     */
    private static int maxTextureSize = 0;

    /**
     * The largest bitmap side the GPU draws with hardware acceleration. Asked once from a small
     * off-screen GL context, then kept.
     */
    public static int getMaxTextureSize() {
        if (maxTextureSize > 0) {
            return maxTextureSize;
        }
        int size = 0;
        try {
            size = queryMaxTextureSize();
        } catch (RuntimeException | LinkageError e) {
            // No GL available (e.g. outside a device): the default below is used.
            e.printStackTrace();
        }
        // A zero result is replaced by the default before caching, so later calls return the
        // default without querying again.
        maxTextureSize = size > 0 ? size : DEFAULT_MAX_TEXTURE_SIZE;
        return maxTextureSize;
    }

    private static int queryMaxTextureSize() {
        int size = 0;
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The display must be initialised before a config or context can be made; the int[2]
        // receives the EGL version, which is not read.
        if (display != EGL10.EGL_NO_DISPLAY && egl.eglInitialize(display, new int[2])) {
            // Only a pbuffer-capable config is requested, since there is no window to draw into.
            int[] configAttributes = {EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            if (egl.eglChooseConfig(display, configAttributes, configs, 1, configCount) && configCount[0] > 0) {
                EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
                // A 1x1 pbuffer is enough, because it only exists so the context can be made
                // current.
                EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0], new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
                if (context != null && context != EGL10.EGL_NO_CONTEXT && surface != null && surface != EGL10.EGL_NO_SURFACE) {
                    // glGetIntegerv reads from the current context, so the query runs only if this
                    // call succeeds.
                    if (egl.eglMakeCurrent(display, surface, surface, context)) {
                        int[] result = new int[1];
                        ((GL10) context.getGL()).glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, result, 0);
                        size = result[0];
                        // Releases the context from the thread before it is destroyed below.
                        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    }
                }
                // Cleanup runs whether or not the query worked: the surface and context are freed
                // first, then the display is terminated.
                if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(display, surface);
                }
                if (context != null && context != EGL10.EGL_NO_CONTEXT) {
                    egl.eglDestroyContext(display, context);
                }
            }
            egl.eglTerminate(display);
        }
        return size;
    }
}
