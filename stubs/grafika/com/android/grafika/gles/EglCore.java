/*
 * Stand-in for Grafika's EglCore, which no package registry serves: this project's own small
 * replacement, written from LanravoNativeActivity's calls. It holds one EGL14 display, config and
 * GLES 2 context and makes, binds, swaps and releases window surfaces with them.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

public class EglCore {
    /** The flag that asks for a config a video encoder's input surface can take. */
    public static final int FLAG_RECORDABLE = 1;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay;
    private EGLConfig mConfig;
    private EGLContext mContext;

    public EglCore(EGLContext sharedContext, int flags) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);

        int recordable = (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE;
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, recordable, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0);
        mConfig = configs[0];

        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, mConfig,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
    }

    public EGLSurface createWindowSurface(Object surface) {
        return EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent(EGLSurface eglSurface) {
        EGL14.eglMakeCurrent(mDisplay, eglSurface, eglSurface, mContext);
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(mDisplay, eglSurface);
    }

    /** Stamps the next buffer of eglSurface, so an encoder gets the frame's time in nanoseconds. */
    public void setPresentationTime(EGLSurface eglSurface, long nanoseconds) {
        EGLExt.eglPresentationTimeANDROID(mDisplay, eglSurface, nanoseconds);
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mDisplay, eglSurface);
    }
}
