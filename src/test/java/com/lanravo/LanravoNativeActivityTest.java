/*
 * Drives LanravoNativeActivity under Robolectric as the system and game would: launch, window
 * SurfaceHolder callbacks, and local broadcasts that hand it a recording Surface or ask it to
 * stop. Work crosses between the activity's GL thread looper and the main looper, so each step is
 * followed by idling them before checking the activity's fields, what ShadowNativeActivity
 * recorded native code was given, or the debug log.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LanravoNativeActivityTest {
    ActivityController<LanravoNativeActivity> mController;
    LanravoNativeActivity mActivity;
    /**
     * Shadow of the activity, holding the Surface and size that native code was last handed.
     */
    ShadowNativeActivity mNativeCode;
    SurfaceHolder mWindow;

    @Before
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanravo");
        // setup takes the activity, launched by the package's own launch intent, through create,
        // start and resume.
        mController = Robolectric.buildActivity(LanravoNativeActivity.class, launcher).setup();
        mActivity = mController.get();
        mNativeCode = Shadow.extract(mActivity);
        mWindow = new SurfaceView(mActivity).getHolder();
    }

    @After
    public void unregister() {
        // LocalBroadcastManager outlives the test's application; later tests must not reach this one.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mActivity.mBroadcastReceiver);
    }

    /** Runs what the GL thread and the UI thread hand each other, as far as it goes. */
    void idle() {
        // GL looper first, then main for what that posted back, then GL again for the reply; work
        // handed on any further stays queued.
        shadowOf(mActivity.mHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mActivity.mHandler.getLooper()).idle();
    }

    /** The window's part: its surface is created and sized as on a 1080x1920 screen. */
    void showWindow() {
        mActivity.surfaceCreated(mWindow);
        mActivity.surfaceChanged(mWindow, PixelFormat.RGBA_8888, 1080, 1920);
        idle();
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so only that one is idled; whatever
        // the receiver posts to the GL thread waits for idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    void startRecording() {
        broadcast(new Intent("com.lanravo.replay.recording.new_recording_surface")
                .putExtra("surface", new Surface(new SurfaceTexture(0)))
                .putExtra("surface_size", new Point(1280, 720)));
        idle();
    }

    boolean logged(String message) {
        return ShadowLog.getLogsForTag(LanravoNativeActivity.TAG).stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals(message));
    }

    @Test
    public void startResumesLauncherActivityWithGlThread() {
        assertEquals("com.lanravo", mActivity.getPackageName());
        assertTrue(mActivity.isResumed());
        assertTrue(mActivity.mHandler.getLooper().getThread().isAlive());
    }

    @Test
    public void nativeCodeGetsTextureSurfaceAndWindowSizeUntilDestroyed() {
        // destroyed before the GL thread set up EGL
        shadowOf(mActivity.mHandler.getLooper()).pause();
        mActivity.surfaceCreated(mWindow);
        mActivity.surfaceDestroyed(mWindow);
        // The paused create and destroy run in this idle along with the new window's work, and
        // native code must still end up with the live surface.
        showWindow();
        assertNotNull(mActivity.mSurface);
        // Native code draws into the activity's own mSurface, not into the window holder's
        // surface.
        assertSame(mActivity.mSurface, mNativeCode.mSurface);
        assertEquals(1080, mNativeCode.mWidth);
        assertEquals(1920, mNativeCode.mHeight);

        mActivity.surfaceDestroyed(mWindow);
        // Native code loses its surface at once on destroy, while the EGL output surface goes only
        // once the GL thread runs.
        assertNull(mNativeCode.mSurface);
        idle();
        assertNull(mActivity.mOutputEGLSurface);

        mActivity.surfaceCreated(mWindow);
        // Re-creating the window alone hands native code nothing before the loopers run.
        assertNull(mNativeCode.mSurface);
    }

    @Test
    public void redrawCopiesOneFrameAndNoneWithoutWindow() {
        showWindow();
        // One redraw makes the shadow draw one frame into mSurface, and the GL thread copies it
        // once.
        mActivity.surfaceRedrawNeeded(mWindow);
        idle();
        assertEquals(1, mActivity.mFrameNum);

        mActivity.surfaceDestroyed(mWindow);
        // With the window gone, a frame posted straight into mSurface is not counted.
        Canvas canvas = mActivity.mSurface.lockCanvas(null);
        mActivity.mSurface.unlockCanvasAndPost(canvas);
        idle();
        assertEquals(1, mActivity.mFrameNum);
    }

    @Test
    public void newRecordingSurfaceStartsRecordingInWindowAspect() {
        showWindow();
        // Under pass-through, a new recording surface is ignored.
        mActivity.mPassThru = true;
        startRecording();
        assertFalse(mActivity.mIsRecording);

        mActivity.mPassThru = false;
        startRecording();
        assertTrue(mActivity.mIsRecording);
        assertNotNull(mActivity.mRecordingEGLSurface);
        assertEquals(1280, mActivity.mVideoWidth);
        // Width 1280 at the window's 1080x1920 aspect gives 2275.6; 2272 is 142 times 16, the
        // largest multiple of 16 below that.
        assertEquals(2272, mActivity.mVideoHeight);
        assertTrue(logged("Recording STARTED"));

        mActivity.surfaceRedrawNeeded(mWindow);
        idle();
        // Recording adds no frame to the count: one redraw still gives 1.
        assertEquals(1, mActivity.mFrameNum);
    }

    @Test
    public void stopEndsRecordingAndIsIgnoredWhenNothingRecords() {
        showWindow();
        Intent stop = new Intent("com.lanravo.replay.recording.stop_recording_service");
        broadcast(stop);
        assertFalse(logged("Recording STOPPED"));

        startRecording();
        broadcast(stop);
        // mIsRecording drops as soon as the main thread handles the stop; the recording EGL
        // surface is released only once the GL thread runs.
        assertFalse(mActivity.mIsRecording);
        idle();
        assertNull(mActivity.mRecordingEGLSurface);
        assertTrue(logged("Recording STOPPED"));

        mController.destroy();
        // After destroy, sendBroadcast finds no receiver and returns false, showing that the
        // activity unregistered itself.
        assertFalse(LocalBroadcastManager.getInstance(mActivity).sendBroadcast(stop));
    }
}
