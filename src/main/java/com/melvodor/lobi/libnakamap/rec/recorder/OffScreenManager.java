package com.melvodor.lobi.libnakamap.rec.recorder;

import android.opengl.GLES20;

/**
 * The off-screen capture target: a width x height RGBA texture attached to a framebuffer, made in
 * the GL context current on the calling thread.
 */
class OffScreenManager {

    final int width;

    final int height;

    final boolean isViewFlipped;

    final int fpsInterval;

    final int[] framebuffer = new int[1];

    final int[] texture = new int[1];

    private final int framebufferStatus;

    OffScreenManager(int width, int height, boolean isViewFlipped, int fpsInterval) {
        this.width = width;
        this.height = height;
        this.isViewFlipped = isViewFlipped;
        this.fpsInterval = fpsInterval;

        GLES20.glGenTextures(1, this.texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, this.framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, this.texture[0], 0);
        this.framebufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * @return 0 when the target is ready, else the framebuffer status or the GL error code.
     */
    int checkError() {
        if (this.framebufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            return this.framebufferStatus;
        }
        return GLES20.glGetError();
    }
}
