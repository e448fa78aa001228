/*
 * Displays an externally supplied, already prepared MediaPlayer on a SurfaceView and decides
 * whether it should play, pause or rest at its end. Four conditions are kept in flags: surface
 * present, screen unlocked, view visible, and at least half the view on screen per
 * AMoAdInViewRateMonitor. Each change to one of them, plus completion, detach and player swaps,
 * leads to pauseOrResume, the only method that starts or pauses the player. A public view state is
 * reported to the listener on the UI thread, while a private mirror of the MediaPlayer state gates
 * whether the player may be touched. Nothing plays until setMediaPlayer has been called.
 */
package com.amoad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.amoad.common.Threads;

/**
 * SurfaceViewベースで且つMediaPlayerのライフサイクル・ステートを管理するためのカスタムSurfaceView
 */
public class VideoPlayerView extends SurfaceView {

    private static final String TAG = VideoPlayerView.class.getSimpleName();

    private static final long IN_VIEW_MONITOR_INTERVAL = 500;

    /**
     * The rate must reach this fraction for mIsInView to turn true. Because it equals
     * IN_VIEW_RATE_PAUSE, a rate of exactly 0.5 counts as in view.
     */
    private static final float IN_VIEW_RATE_PLAY = .5f;

    private static final float IN_VIEW_RATE_PAUSE = .5f;

    /**
     * Mirror of the MediaPlayer state. isInPlaybackState treats ERROR and IDLE as untouchable, so
     * pauseOrResume returns early in those states.
     */
    private static final int PLAYER_STATE_ERROR = -1;
    private static final int PLAYER_STATE_IDLE = 0;
    private static final int PLAYER_STATE_PREPARED = 2;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_PAUSED = 4;
    private static final int PLAYER_STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Public states passed as previous and new values to OnPlayerViewStateChangeListener.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_PLAYBACK_COMPLETED = 3;

    private MediaPlayer mMediaPlayer;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Once true, pauseOrResume pauses and seeks to the end whatever the other flags say. Only
     * setMediaPlayer's argument clears it.
     */
    private boolean mIsPlaybackCompleted;
    private boolean mIsInView;
    private boolean mIsScreenOn;
    private boolean mIsVisible;
    /**
     * Set when a new player or a new surface arrives and cleared only by onSeekComplete. While it
     * is set, each pauseOrResume call seeks again.
     */
    private boolean mNeedsSeek;

    private int mPlayerViewStatus = STATE_IDLE;
    private int mMediaPlayerStatus = PLAYER_STATE_IDLE;
    private SurfaceHolder mSurfaceHolder;

    private OnPlayerViewStateChangeListener mOnStateChangeListener;

    public VideoPlayerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The callback keeps mSurfaceHolder in step with the surface's lifetime. Play is refused
        // while the surface is absent.
        getHolder().addCallback(mSurfaceHolderCallback);
        //noinspection deprecation
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if ((mVideoWidth > 0) && (mVideoHeight > 0)) {

            // The aspect ratios are compared by cross multiplication in integers. For a 16x9 video
            // in a 1000x1000 spec, 16000 < 9000 is false, so the height becomes 1000*9/16 = 562.
            // For a 9x16 video, 9000 < 16000, so the width becomes 562.
            if (mVideoWidth * viewHeight < viewWidth * mVideoHeight) {
                // limited by height; restrict width
                viewWidth = (viewHeight * mVideoWidth) / mVideoHeight;

            } else {
                // limited by width; restrict height
                viewHeight = (viewWidth * mVideoHeight) / mVideoWidth;
            }

        }

        // While the video size is unknown or not positive, the view takes the full spec sizes.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // フレーム内に入ったタイミングで再生
        AMoAdInViewRateMonitor.sharedInstanceForView(this).addListener(mInViewMonitoringListener);

        // 電源ボタンが押された or スクリーンが解除されたタイミングで再生
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered here and unregistered on detach. These calls must stay paired, because
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getContext().registerReceiver(mScreenStateChangeReceiver, screenStateFilter);

        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Broadcasts report only later changes, so the current screen state is read once here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            //noinspection deprecation
            mIsScreenOn = powerManager.isScreenOn();
        } else {
            // isInteractive は API 20から
            mIsScreenOn = powerManager.isInteractive();
        }

        mIsVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        AMoAdInViewRateMonitor.sharedInstanceForView(this).removeListener(mInViewMonitoringListener);
        getContext().unregisterReceiver(mScreenStateChangeReceiver);

        // Viewが消された場合停止して処理破棄
        mIsPlaybackCompleted = true;
        // The player pauses and seeks to its end. The flag stays set until setMediaPlayer is
        // called again.
        pauseOrResume();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The visibility argument belongs to changedView, which can be this view or an ancestor.
        mIsVisible = visibility == View.VISIBLE;
        pauseOrResume();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        // A zero dimension leaves the surface size untouched.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer, boolean playbackCompleted) {
        // Passing the same instance skips rebinding and only updates the completion flag. A null
        // player throws NullPointerException here.
        if (!mediaPlayer.equals(mMediaPlayer)) {
            unsetMediaPlayer();

            mMediaPlayer = mediaPlayer;
            mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            // mSurfaceHolder may still be null. If so, surfaceCreated attaches the display later.
            mMediaPlayer.setDisplay(mSurfaceHolder);
            setPlayerViewState(STATE_IDLE);
            // Marking PREPARED is what lets pauseOrResume start using this player.
            setMediaPlayerState(PLAYER_STATE_PREPARED);
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());

            // The next pauseOrResume seeks to 0 (or to the end if the player is completed) until
            // the seek finishes.
            mNeedsSeek = true;
        }

        mIsPlaybackCompleted = playbackCompleted;

        pauseOrResume();
    }

    private void unsetMediaPlayer() {
        if (mMediaPlayer != null) {
            // The view state is reset first so the listener sees the transition. The IDLE mirror
            // then blocks pauseOrResume until a new player is set.
            setPlayerViewState(STATE_IDLE);
            setMediaPlayerState(PLAYER_STATE_IDLE);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setDisplay(null);
            mMediaPlayer = null;
        }
    }

    /**
     * Completion takes priority. Play happens only when all four conditions hold, and any other
     * case pauses.
     */
    private void pauseOrResume() {
        if (!isInPlaybackState()) {
            return;
        }

        if (mIsPlaybackCompleted) {
            mMediaPlayer.pause();
            setPlayerViewState(STATE_PLAYBACK_COMPLETED);
            setMediaPlayerState(PLAYER_STATE_PLAYBACK_COMPLETED);
        } else if (mSurfaceHolder != null && mIsScreenOn && mIsVisible && mIsInView) {
            mMediaPlayer.start();
            setPlayerViewState(STATE_PLAYING);
            setMediaPlayerState(PLAYER_STATE_PLAYING);
        } else {
            if (mMediaPlayerStatus == PLAYER_STATE_PREPARED) {
                // Prepared状態から直接pauseできないため、一度startしてからpauseする
                mMediaPlayer.start();
            }
            // Pausing a paused player again is allowed, so repeated calls with the same flags keep
            // the same state.
            mMediaPlayer.pause();
            setPlayerViewState(STATE_PAUSED);
            setMediaPlayerState(PLAYER_STATE_PAUSED);
        }

        // A completed player is parked on its last position using getDuration. Otherwise it
        // rewinds to 0, but only while a seek is still owed.
        if (mIsPlaybackCompleted || mNeedsSeek) {
            mMediaPlayer.seekTo(mIsPlaybackCompleted ? mMediaPlayer.getDuration() : 0);
        }
    }

    /**
     * Used as the precondition for any call on mMediaPlayer in pauseOrResume.
     */
    private boolean isInPlaybackState() {
        return  mMediaPlayer != null &&
                mMediaPlayerStatus != PLAYER_STATE_ERROR &&
                mMediaPlayerStatus != PLAYER_STATE_IDLE;
    }

    public void setMuted(boolean muted) {
        if (mMediaPlayer != null) {
            // Both channels get full volume or silence. With no player this does nothing, which is
            // why VideoView re-applies it after setPlayer.
            float volume = muted ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setOnPlayerViewStateChangeListener(OnPlayerViewStateChangeListener listener) {
        mOnStateChangeListener = listener;
    }

    private void setMediaPlayerState(int mediaPlayerState) {
        if (mMediaPlayerStatus != mediaPlayerState) {
            mMediaPlayerStatus = mediaPlayerState;
        }
    }

    private void setPlayerViewState(int playerViewState) {
        // The listener fires only on a real change. The previous and new values and the listener
        // are captured as final locals, so later state changes or listener swaps cannot alter what
        // is delivered.
        if (mPlayerViewStatus != playerViewState) {
            final int previousState = mPlayerViewStatus;
            final int newState = playerViewState;
            mPlayerViewStatus = playerViewState;

            if (mOnStateChangeListener != null) {
                final OnPlayerViewStateChangeListener listener = mOnStateChangeListener;
                Threads.startOnUiThread(getContext(), new Runnable() {
                    public void run() {
                        listener.onStateChanged(previousState, newState);
                    }
                });
            }
        }
    }

    private BroadcastReceiver mScreenStateChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // USER_PRESENT arrives on unlock, so a screen that is on but locked still counts as
            // off.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mIsScreenOn = true;
                pauseOrResume();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mIsScreenOn = false;
                pauseOrResume();
            }
        }
    };

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
            mSurfaceHolder = holder;
            // A fresh surface needs the position set again, so the seek is requested anew.
            mNeedsSeek = true;
            pauseOrResume();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
            // Without a surface, pauseOrResume falls through to pause.
            mSurfaceHolder = null;
            pauseOrResume();
        }
    };

    private AMoAdInViewRateMonitor.Listener mInViewMonitoringListener = new AMoAdInViewRateMonitor.Listener() {
        public void didUpdateVisibility(View view, Rect visibleRect, float rate) {
            // Only crossing a threshold calls pauseOrResume, so repeated updates on the same side
            // cost nothing.
            if (!mIsInView && rate >= IN_VIEW_RATE_PLAY) {
                mIsInView = true;
                pauseOrResume();
            } else if (mIsInView && rate < IN_VIEW_RATE_PAUSE) {
                mIsInView = false;
                pauseOrResume();
            }
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // pauseOrResume then pauses the player and seeks to its duration.
            mIsPlaybackCompleted = true;
            pauseOrResume();
        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // 再生停止
            mIsPlaybackCompleted = true;
            // pauseOrResume is not called. The ERROR mirror makes later calls return early.
            // Returning true marks the error as handled, so MediaPlayer does not also invoke
            // onCompletion.
            setPlayerViewState(STATE_PLAYBACK_COMPLETED);
            setMediaPlayerState(PLAYER_STATE_ERROR);
            return true;
        }
    };

    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            // This is the only place the pending seek is cleared.
            mNeedsSeek = false;
        }
    };

    public interface OnPlayerViewStateChangeListener {
        void onStateChanged(int previousState, int newState);
    }

}
