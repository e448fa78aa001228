/*
 * Plays video from a MediaPlayer supplied from outside on this SurfaceView and passes its events
 * to a listener. The surface callback saves the holder and points the player's display at it, so a
 * player can be attached before or after the surface exists. setMediaPlayer hooks the completion
 * and error listeners and sizes the view from the video. After that, play, pause, seekTo and the
 * volume setters drive the player while a status integer tracks its state. play, pause and seekTo
 * need a player attached first.
 */
package com.amoad;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class NativeVideoPlayer extends SurfaceView {

    private static final String TAG = "NativeVideoPlayer";

    private static final int PLAYER_STATE_ERROR = -1;
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PREPARED = 2;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_PAUSED = 4;
    private static final int PLAYER_STATE_PLAYBACK_COMPLETED = 5;

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;

    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Set to prepared on attach and to idle on detach. play, pause, completion and error move it
     * on.
     */
    private int mMediaPlayerStatus = PLAYER_STATE_IDLE;
    private boolean mIsMuted;
    /**
     * Kept apart from mIsMuted so that unmuting restores the last volume set.
     */
    private float mVolume;

    private NativeVideoPlayerListener mListener;

    public NativeVideoPlayer(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The callback has to be registered before the surface is created, or mSurfaceHolder would
        // never be filled in.
        getHolder().addCallback(mSurfaceHolderCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int originalWidth = mVideoWidth;
        int originalHeight = mVideoHeight;

        // Scale to fill the measured area while keeping the video's aspect ratio
        if (originalWidth > 0 && originalHeight > 0) {
            // Compares aspect ratios by cross-multiplying, then enlarges one side so the view
            // covers the whole area, possibly going past it. Example: in a 1080x1080 area, a
            // 1080x1920 video gives 1080*1080 < 1080*1920, so height becomes 1920*1080/1080 =
            // 1920. A 1920x1080 video takes the else branch, and width becomes 1920.
            if (originalWidth * height < width * originalHeight) {
                height = originalHeight * width / originalWidth;
            } else {
                width = originalWidth * height / originalHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    public void setVideoSize(int w, int h) {
        mVideoWidth = w;
        mVideoHeight = h;
        // A zero in either dimension leaves the surface buffer size unchanged. onMeasure likewise
        // ignores sizes that are not positive.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        // Passing the player already attached does nothing. Passing null only detaches the current
        // one.
        if (mediaPlayer == null || !mediaPlayer.equals(mMediaPlayer)) {

            if (mMediaPlayer != null) {
                // The outgoing player is unhooked and paused before the reference is dropped, so
                // its callbacks and frames stop reaching this view.
                setMediaPlayerState(PLAYER_STATE_IDLE);
                mMediaPlayer.setOnCompletionListener(null);
                mMediaPlayer.setOnErrorListener(null);
                mMediaPlayer.setDisplay(null);
                mMediaPlayer.pause();

                mMediaPlayer = null;
            }

            if (mediaPlayer != null) {

                mMediaPlayer = mediaPlayer;

                mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
                mMediaPlayer.setOnErrorListener(mOnErrorListener);
                // mSurfaceHolder is null until the surface exists, and surfaceCreated sets the
                // display later.
                mMediaPlayer.setDisplay(mSurfaceHolder);

                // The new player is treated as already prepared, and pause relies on that.
                setMediaPlayerState(PLAYER_STATE_PREPARED);
                setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }
        }
    }

    public void play() {
        mMediaPlayer.start();
        setMediaPlayerState(PLAYER_STATE_PLAYING);
    }

    public void pause() {
        // MediaPlayer accepts pause only after playback has started, so a player still in the
        // prepared state is started and then paused at once.
        if (mMediaPlayerStatus == PLAYER_STATE_PREPARED) {
            mMediaPlayer.start();
        }
        mMediaPlayer.pause();
        setMediaPlayerState(PLAYER_STATE_PAUSED);
    }

    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    public void setVolume(float volume) {
        mVolume = volume;
        setVolume();
    }

    public void setMuted(boolean isMuted) {
        mIsMuted = isMuted;
        setVolume();
    }

    /**
     * Mute overrides the stored volume, and the same value goes to both channels. With no player
     * attached, the value is only stored.
     */
    private void setVolume() {
        if (mMediaPlayer != null) {
            float volume = mIsMuted ? 0 : mVolume;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public long getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public void setNativeVideoPlayerListener(NativeVideoPlayerListener listener) {
        mListener = listener;
    }

    private void setMediaPlayerState(int state) {
        if (mMediaPlayerStatus != state) {
            mMediaPlayerStatus = state;
        }
    }

    /**
     * True from attach until detach or an error, including the paused and completed states.
     */
    public boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mMediaPlayerStatus != PLAYER_STATE_ERROR &&
                mMediaPlayerStatus != PLAYER_STATE_IDLE);
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;

            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
            if (mListener != null) {
                mListener.onSurfaceCreated();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;

            if (mMediaPlayer != null) {
                // Detaches the display so the player stops drawing to a surface that is going
                // away.
                mMediaPlayer.setDisplay(null);
            }
            if (mListener != null) {
                mListener.onSurfaceDestroyed();
            }
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    setMediaPlayerState(PLAYER_STATE_PLAYBACK_COMPLETED);
                    if (mListener != null) {
                        mListener.onPlaybackCompleted();
                    }
                }
            };

    private MediaPlayer.OnErrorListener mOnErrorListener =
            new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                    setMediaPlayerState(PLAYER_STATE_ERROR);
                    if (mListener != null) {
                        mListener.onError();
                    }
                    // Returning true tells MediaPlayer the error is handled, so it does not also
                    // call the completion listener.
                    return true;
                }
            };

    interface NativeVideoPlayerListener {
        void onSurfaceCreated();
        void onSurfaceDestroyed();
        void onPlaybackCompleted();
        void onError();
    }
}
