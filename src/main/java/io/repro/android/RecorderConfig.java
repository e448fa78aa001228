package io.repro.android;

import android.content.Context;

/**
 * Encoder settings of a recording: frames per second from the config's frame_interval, bit rate
 * and key frame interval.
 */
final class RecorderConfig {

    final int frameRate;
    final int bitRate;
    final int keyFrameIntervalSeconds;

    private RecorderConfig(int frameRate, int bitRate, int keyFrameIntervalSeconds) {
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.keyFrameIntervalSeconds = keyFrameIntervalSeconds;
    }

    static final class Factory {
        static RecorderConfig create(Context context) {
            return new RecorderConfig(ReproConfig.recordingSettings.getFramesPerSecond(), 1000 * 1000, 1);
        }
    }
}
