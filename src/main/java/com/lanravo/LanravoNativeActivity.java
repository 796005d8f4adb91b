/*
 * Puts an off-screen GL stage between the native renderer and the window. Surface callbacks are
 * intercepted, and native code is handed a wrapped holder whose Surface feeds a SurfaceTexture.
 * Each frame the native side produces is drawn onto the real window through EGL, and while
 * recording, every second frame also goes to an encoder surface. All EGL and texture work runs on
 * one HandlerThread. Calls are chained from the UI thread to that thread and back, so the native
 * side hears of a surface event only after the GL side has handled it. Local broadcasts start and
 * stop recording.
 */
package com.lanravo;

import android.annotation.TargetApi;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

public class LanravoNativeActivity extends NativeActivity {
    static final String TAG = "LanravoNativeActivity";
    
    /**
     * When true, native code gets the real window surface, and recording broadcasts are ignored.
     */
    boolean mPassThru = false;

    SurfaceTexture mSurfaceTexture;
    EglCore mEglCore;
    FullFrameRect mFrameBlit;

    Surface mSurface;
    LanravoSurfaceHolder mLanravoSurfaceHolder;
    Surface mOutputSurface;
    Handler mHandler;
    EGLSurface mOutputEGLSurface;

    int mFrameNum;
    int mTextureId;
    int mWidth;
    int mHeight;
    /**
     * A 4x4 column-major matrix, filled in from the SurfaceTexture on each frame.
     */
    float[] mTempMatrix = new float[16];

    EGLSurface mRecordingEGLSurface;
    boolean mIsRecording;
    IntentFilter mIntentFilter;
    ActivityBroadcastReceiver mBroadcastReceiver;

    /**
     * Recording target size, fixed in setupRecordingSurface so it keeps the window's aspect ratio.
     */
    int mVideoWidth,mVideoHeight;

    SurfaceTextureListener mSurfaceTextureListener = new SurfaceTextureListener();

    class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener{

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Runs on mHandler's thread because the listener is registered with that handler,
            // which is where the EGL context is current.
            drawFrame();
        }
    }

    void drawFrame(){
        // Latches the newest frame before the null check, so a pending frame is consumed even
        // while no window surface exists.
        mSurfaceTexture.updateTexImage();
        if (mOutputEGLSurface == null) {
            return;
        }
        mEglCore.makeCurrent(mOutputEGLSurface);

        // draw latest frame
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTempMatrix);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFrameBlit.drawFrame(mTextureId, mTempMatrix);

        // flip and submit
        long timeStamp = mSurfaceTexture.getTimestamp();

        // The timestamp is read before the swap and is then reused as the encoder's presentation
        // time.
        mEglCore.swapBuffers(mOutputEGLSurface);
        // only every second frame goes to the recording surface
        if (mIsRecording  && (mFrameNum % 2) == 0) {
            // The stop path clears mIsRecording on the receiver thread but releases this surface
            // later on the handler thread, so the surface may already be null here.
            if (mRecordingEGLSurface != null) {
                mEglCore.makeCurrent(mRecordingEGLSurface);
                GLES20.glViewport(0, 0, mVideoWidth, mVideoHeight);
                mFrameBlit.drawFrame(mTextureId, mTempMatrix);

                mEglCore.setPresentationTime(mRecordingEGLSurface, timeStamp);
                mEglCore.swapBuffers(mRecordingEGLSurface);
            }
        }
        // The counter only matters for its parity. Frames 0, 2, 4 and so on are recorded.
        mFrameNum++;
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initOpenGL() {
        // Creates the EGL context only once. On later surfaceCreated calls only the window surface
        // is rebuilt, by the caller.
        if (mEglCore != null)
            return;

        // FLAG_RECORDABLE asks for a config that can also render into encoder input surfaces.
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);
        mEglCore.makeCurrent(mOutputEGLSurface);

        // Create a surface blitter
        if (mFrameBlit == null) {
            // An external-OES program is used because a SurfaceTexture exposes its frames as
            // GL_TEXTURE_EXTERNAL_OES.
            mFrameBlit = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
            mTextureId = mFrameBlit.createTextureObject();


            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            // Create SurfaceTexture and allocate a surface for it
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(mSurfaceTextureListener, mHandler);
            // mSurface is the Surface the native renderer draws into. Its frames arrive back as
            // mTextureId.
            mSurface = new Surface(mSurfaceTexture);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mOutputSurface = holder.getSurface();
        mLanravoSurfaceHolder = new LanravoSurfaceHolder(holder);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initOpenGL();

                // Covers a re-creation after surfaceDestroyed: initOpenGL returns early then, but
                // the window surface was released.
                if (mOutputEGLSurface == null)
                    mOutputEGLSurface = mEglCore.createWindowSurface(mOutputSurface);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The native side is told only after GL setup has finished, so the wrapped
                        // holder's getSurface already returns a valid mSurface.
                        LanravoNativeActivity.super.surfaceCreated(mLanravoSurfaceHolder);
                    }
                });
            }
        });
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        // Bouncing through the handler queue keeps this notification behind any GL work already
        // posted by earlier surface callbacks.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanravoNativeActivity.super.surfaceRedrawNeeded(mLanravoSurfaceHolder);
                    }
                });
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The EGL surface is released on the GL thread. The native side is notified right
                // away, without waiting for that release.
                mEglCore.releaseSurface(mOutputEGLSurface);
                mOutputEGLSurface = null;
            }
        });
        
        super.surfaceDestroyed(mLanravoSurfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, final int format, final int width, final int height) {
        // mWidth and mHeight set the blit viewport and the recording aspect ratio.
        mWidth = width;
        mHeight = height;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Makes the buffers the native renderer receives match the new window size.
                mSurfaceTexture.setDefaultBufferSize(width, height);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LanravoNativeActivity.super.surfaceChanged(mLanravoSurfaceHolder, format, width, height);
                    }
                });
            }
        });
    }

    /**
     * Gives native code a holder whose callbacks, type, format and canvas calls do nothing, and
     * whose isCreating is always false. Only sizing, keep-screen-on and the surface frame go to
     * the real holder.
     */
    class LanravoSurfaceHolder implements SurfaceHolder {
        SurfaceHolder mTarget;

        public LanravoSurfaceHolder(SurfaceHolder target) {
            mTarget = target;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void setFixedSize(int width, int height) {
            mTarget.setFixedSize(width,height);
        }

        @Override
        public void setSizeFromLayout() {
            mTarget.setSizeFromLayout();
        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            mTarget.setKeepScreenOn(screenOn);
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        @Override
        public Rect getSurfaceFrame() {
            return mTarget.getSurfaceFrame();
        }

        @Override
        public Surface getSurface() {
            // Native code draws into the SurfaceTexture-backed surface unless pass-thru is on.
            if (mPassThru)
                return mTarget.getSurface();
            else
                return mSurface;
        }
    }

    private void setupRecordingSurface(Surface surface, Point size) {
        ContraUtils.log(TAG, "d", "Recording STARTED");
        // A repeat start broadcast replaces the previous recording surface instead of leaking it.
        if (mRecordingEGLSurface != null)
            mEglCore.releaseSurface(mRecordingEGLSurface);

        mRecordingEGLSurface = mEglCore.createWindowSurface(surface);

        // re-calculate surface y to avoid stretched video
        size.y = (int) ((double) size.x * mHeight / mWidth);
        // make it multiple of 16
        size.y = (int) Math.round(size.y / 16.0) * 16;

        mVideoWidth = size.x;
        mVideoHeight = size.y;

        mIsRecording = true;

    }

    private class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPassThru)
                return;

            if (intent.getAction().equals("com.lanravo.replay.recording.new_recording_surface")){
                final Surface surface = intent.getParcelableExtra("surface");
                final Point size = intent.getParcelableExtra("surface_size");
                // EGL surfaces must be created on the GL thread, so setup is posted instead of run
                // here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setupRecordingSurface(surface, size);
                    }
                });
            }
            else if (intent.getAction().equals("com.lanravo.replay.recording.stop_recording_service")){
                // A stop arriving while nothing is recording is ignored.
                if (!mIsRecording)
                    return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mRecordingEGLSurface != null)
                            mEglCore.releaseSurface(mRecordingEGLSurface);
                        mRecordingEGLSurface = null;
                    }
                });

                ContraUtils.log(TAG, "d", "Recording STOPPED");
                // The flag is cleared at once, so drawFrame stops recording frames even before the
                // posted release runs.
                mIsRecording = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mBroadcastReceiver = new ActivityBroadcastReceiver();
        mIntentFilter = new IntentFilter("com.lanravo.replay.recording.new_recording_surface");
        mIntentFilter.addAction("com.lanravo.replay.recording.stop_recording_service");

        // The receiver listens only for the two recording actions on the app-local bus.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        LanravoPreferences.instance(this.getApplicationContext());
        LanravoUserPreferences.instance(this.getApplicationContext());

        
        HandlerThread thread = new HandlerThread("com.lanravo.LanravoActivity");
        thread.start();
        // The handler exists before super.onCreate, so every surface callback that posts to it
        // finds it set.
        mHandler = new Handler(thread.getLooper());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        // quitSafely lets messages already due run first, such as a pending surface release,
        // before the GL thread ends.
        mHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
