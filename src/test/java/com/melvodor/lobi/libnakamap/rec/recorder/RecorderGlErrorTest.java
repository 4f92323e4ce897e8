/*
 * Checks that a failed initGL keeps the OffScreenManager from an earlier success and logs the
 * failing code, by shadowing GLES20 so that the framebuffer status can be set per call.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a GPU driver that can't complete the framebuffer. Its own sandbox loads no native library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderGlErrorTest.IncompleteFramebufferGLES20.class)
public class RecorderGlErrorTest {

    @Implements(GLES20.class)
    public static class IncompleteFramebufferGLES20 extends ShadowGLES20 {

        /**
         * Static, so the test can change it between calls; it defaults to complete so that other
         * initGL calls succeed.
         */
        static int framebufferStatus = GLES20.GL_FRAMEBUFFER_COMPLETE;

        @Implementation
        protected static int glCheckFramebufferStatus(int target) {
            return framebufferStatus;
        }
    }

    @Test
    public void failedInitKeepsTheEarlierManagerAndLogsTheCode() {
        Recorder recorder = new Recorder();
        recorder.initGL(640, 480, false, 2);
        // The first init succeeds and sets the manager that the failed one must leave in place.
        OffScreenManager earlier = recorder.glManager;

        IncompleteFramebufferGLES20.framebufferStatus =
                GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
        try {
            recorder.initGL(320, 240, true, 1);
        } finally {
            // Reset in finally so that the static status does not leak into later tests.
            IncompleteFramebufferGLES20.framebufferStatus = GLES20.GL_FRAMEBUFFER_COMPLETE;
        }

        assertSame(earlier, recorder.glManager);
        // The logged code is the framebuffer status, which OffScreenManager.checkError returns
        // when the status is not complete.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.ERROR
                && item.msg.equals("failed to init LobiRecSDK ("
                        + GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT + ")")));
    }
}
