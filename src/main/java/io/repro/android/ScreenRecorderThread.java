package io.repro.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Encodes the captured frames of the recorded activity into H.264 mp4 files, one file per
 * recording. Runs its own looper, driven through its ScreenRecorderHandler. Frames go to the
 * encoder as YUV 4:2:0 input buffers, scaled to the encoding size. A finished file is made
 * read-only, which tells the uploader it is complete.
 */
final class ScreenRecorderThread extends Thread implements ScreenCapture.FrameListener {

    interface RecorderCallback {
        void onFinished();

        /** The capture time, in ms, of the first frame of a file. */
        void onFrame(long timeMs);

        void onError(Thread thread, Throwable error);
    }

    private final RecorderConfig config;
    private final int encodeWidth;
    private final int encodeHeight;
    private final ScreenCapture capture;
    private final CountDownLatch ready = new CountDownLatch(1);
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private volatile ScreenRecorderHandler handler;
    private volatile RecorderCallback listener;
    private volatile WeakReference<Activity> activityRef = new WeakReference<>(null);
    private volatile String outputPath;

    private MediaCodec encoder;
    private Bitmap scaled;
    private Canvas scaledCanvas;
    private int[] pixels;
    private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
    private long startNs;
    private MediaMuxer muxer;
    private File outputFile;
    private int track = -1;
    private long firstFrameMs = -1;
    private boolean paused = false;

    ScreenRecorderThread(RecorderConfig config, int width, int height, int encodeWidth, int encodeHeight,
                         ScreenCapture capture) {
        super("io.repro.android.ScreenRecorderThread");
        this.config = config;
        // the encoder wants even sizes
        this.encodeWidth = encodeWidth & ~1;
        this.encodeHeight = encodeHeight & ~1;
        this.capture = capture;
        setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                release();
                RecorderCallback l = listener;
                if (l != null) {
                    l.onError(thread, error);
                }
            }
        });
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new ScreenRecorderHandler(this);
        capture.addFrameListener(this);
        ready.countDown();
        Looper.loop();
    }

    void waitForReady() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    ScreenRecorderHandler getHandler() {
        return handler;
    }

    void setListener(RecorderCallback listener) {
        this.listener = listener;
    }

    void setActivity(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    void renderFrame(long timeNs) {
        if (encoder != null && !paused) {
            capture.captureFrame(activityRef.get());
        }
    }

    /**
     * Called back on this thread by captureFrame with the composed frame.
     */
    @Override
    public void onFrame(Bitmap bitmap, long serverTime) {
        if (encoder == null || paused) {
            return;
        }
        int save = scaledCanvas.save();
        scaledCanvas.scale(encodeWidth / (float) bitmap.getWidth(), encodeHeight / (float) bitmap.getHeight());
        scaledCanvas.drawBitmap(bitmap, 0, 0, filter);
        scaledCanvas.restoreToCount(save);
        scaled.getPixels(pixels, 0, encodeWidth, 0, 0, encodeWidth, encodeHeight);
        int index = encoder.dequeueInputBuffer(10 * 1000);
        if (index >= 0) {
            int size = writeYuv(index);
            encoder.queueInputBuffer(index, 0, size, (System.nanoTime() - startNs) / 1000, 0);
        }
        drain(false);
        if (firstFrameMs < 0) {
            firstFrameMs = serverTime;
            RecorderCallback l = listener;
            if (l != null) {
                l.onFrame(serverTime);
            }
        }
    }

    void setRecording(boolean recording) {
        if (recording && encoder == null) {
            try {
                open(outputPath);
            } catch (IOException | RuntimeException e) {
                release();
                throw new IllegalStateException("Couldn't start the encoder for " + outputPath, e);
            }
        } else if (!recording && encoder != null) {
            int index = encoder.dequeueInputBuffer(10 * 1000);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, (System.nanoTime() - startNs) / 1000,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(index >= 0);
            release();
            RecorderCallback l = listener;
            if (l != null) {
                l.onFinished();
            }
        }
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Frames are always scaled with the filtering paint. */
    void setRecordMethod(int recordMethod) {
    }

    /** The encoding size is fixed at construction. */
    void onSurfaceChanged(int width, int height) {
    }

    /**
     * Closes the file being written, if any, without telling the listener.
     */
    void release() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException ignored) {
                // the codec failed before it could stop
            }
            encoder.release();
            encoder = null;
        }
        if (scaled != null) {
            scaled.recycle();
            scaled = null;
        }
        if (muxer != null) {
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
            if (track >= 0) {
                synchronized (AppUtils.lock) {
                    outputFile.setReadOnly();
                }
            } else if (!outputFile.delete()) {
                Logger.logWarning("could not delete the empty movie " + outputFile.getName());
            }
        }
        track = -1;
    }

    void shutdown() {
        release();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            looper.quit();
        }
    }

    private void open(String path) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, encodeWidth, encodeHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.keyFrameIntervalSeconds);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        startNs = System.nanoTime();
        scaled = Bitmap.createBitmap(encodeWidth, encodeHeight, Bitmap.Config.ARGB_8888);
        scaledCanvas = new Canvas(scaled);
        pixels = new int[encodeWidth * encodeHeight];
        outputFile = new File(path);
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        track = -1;
        firstFrameMs = -1;
    }

    /**
     * Writes the scaled frame's pixels as YUV 4:2:0 into the input buffer: through its Image planes
     * where the codec gives them (any layout), else as planar Y, U, V. Returns the bytes written.
     */
    private int writeYuv(int index) {
        Image image = encoder.getInputImage(index);
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            for (int p = 0; p < 3; p++) {
                writePlane(p, planes[p].getBuffer(), 0, planes[p].getRowStride(), planes[p].getPixelStride());
            }
        } else {
            ByteBuffer buffer = encoder.getInputBuffer(index);
            buffer.clear();
            int base = 0;
            for (int p = 0; p < 3; p++) {
                int shift = p == 0 ? 0 : 1;
                writePlane(p, buffer, base, encodeWidth >> shift, 1);
                base += (encodeWidth >> shift) * (encodeHeight >> shift);
            }
        }
        return encodeWidth * encodeHeight * 3 / 2;
    }

    /** Plane p of the scaled frame (U and V at half size) into buffer from base on. */
    private void writePlane(int p, ByteBuffer buffer, int base, int rowStride, int pixelStride) {
        int shift = p == 0 ? 0 : 1;
        for (int y = 0; y < encodeHeight >> shift; y++) {
            for (int x = 0; x < encodeWidth >> shift; x++) {
                buffer.put(base + y * rowStride + x * pixelStride,
                        yuv(pixels[(y << shift) * encodeWidth + (x << shift)], p));
            }
        }
    }

    /** Plane 0, 1 or 2 (Y, U, V) of an ARGB pixel, BT.601. */
    private static byte yuv(int argb, int plane) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        switch (plane) {
            case 0: return (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            case 1: return (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            default: return (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
    }

    /**
     * Moves what the encoder has produced into the file; at the end of the stream, until its last
     * buffer.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? 10 * 1000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                boolean codecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!codecConfig && bufferInfo.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index), bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
