/*
 * Stand-in for the game's native library, which NativeActivity loads and which is not part of this
 * project. Registered for every run in robolectric.properties: onCreate runs without loading a
 * library, native code keeps the Surface and size it is handed, and on each redraw request it
 * draws one frame into that Surface, as a game would.
 */
package com.lanravo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject NativeActivity mRealActivity;

    Surface mSurface;
    int mWidth;
    int mHeight;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, mRealActivity).onCreate(savedInstanceState);
    }

    @Implementation
    protected void onSurfaceCreatedNative(long handle, Surface surface) {
        mSurface = surface;
    }

    @Implementation
    protected void onSurfaceChangedNative(long handle, Surface surface, int format, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    @Implementation
    protected void onSurfaceRedrawNeededNative(long handle, Surface surface) {
        if (mSurface == null)
            return;
        Canvas canvas = mSurface.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        mSurface.unlockCanvasAndPost(canvas);
    }

    @Implementation
    protected void onSurfaceDestroyedNative(long handle) {
        mSurface = null;
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
