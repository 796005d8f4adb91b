/*
 * Stand-in for Grafika's FullFrameRect, which no package registry serves: this project's own
 * small replacement, written from its callers. Draws a texture on a quad that fills the viewport.
 */
package com.android.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullFrameRect {
    private static final float[] CORNERS = {-1, -1, 1, -1, -1, 1, 1, 1};

    private final Texture2dProgram mProgram;
    private final FloatBuffer mQuad;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        mQuad = ByteBuffer.allocateDirect(CORNERS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(CORNERS).position(0);
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(textureId, texMatrix, mQuad);
    }
}
