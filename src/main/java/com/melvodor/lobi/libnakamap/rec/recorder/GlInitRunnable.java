/*
 * Builds the off-screen rendering manager for the given size, flip flag and frame interval, and
 * hands it to the recorder only if its error check returns zero. On failure the error code is
 * logged and recorder.glManager is left unchanged.
 */
package com.melvodor.lobi.libnakamap.rec.recorder;

class GlInitRunnable implements Runnable {

    final Recorder recorder;

    final int width;

    final int height;

    final boolean isViewFlipped;

    final int fpsInterval;

    GlInitRunnable(Recorder recorder, int width, int height,
            boolean isViewFlipped, int fpsInterval) {
        this.recorder = recorder;
        this.width = width;
        this.height = height;
        this.isViewFlipped = isViewFlipped;
        this.fpsInterval = fpsInterval;
    }

    @Override
    public void run() {
        Recorder.log.debug("init GL");
        OffScreenManager osmgr = new OffScreenManager(width, height,
                isViewFlipped, fpsInterval);
        int errcode = osmgr.checkError();
        if (errcode != 0) {
            Recorder.log.error("failed to init LobiRecSDK (" + errcode + ")");
        } else {
            this.recorder.glManager = osmgr;
        }
    }
}
