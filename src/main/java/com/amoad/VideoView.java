/*
 * Overlays a SoundButton on a VideoPlayerView at the top-left corner and sizes itself to the
 * player view. The button being checked means sound on. Its state is pushed to the player when
 * toggled and after each setPlayer. It is reset from the system music state whenever the player
 * view leaves IDLE. Player state changes also fire the completion callback and hide the button
 * once playback has completed.
 */
package com.amoad;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;

final class VideoView extends RelativeLayout {

    private static final String TAG = VideoView.class.getSimpleName();

    private VideoPlayerView mVideoPlayerView;

    private SoundButton mSoundButton;

    private OnCompletionListener mOnCompletionListener;

    VideoView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mVideoPlayerView = new VideoPlayerView(context);
        mVideoPlayerView.setOnPlayerViewStateChangeListener(mOnPlayerViewStateChangeListener);
        addView(mVideoPlayerView);

        mSoundButton = new SoundButton(context);
        mSoundButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // No player exists yet, so any mute request this triggers has no effect. setPlayer applies
        // the button state later.
        mSoundButton.setChecked(true);
        addView(mSoundButton);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mVideoPlayerView.measure(widthMeasureSpec, heightMeasureSpec);
        mSoundButton.measure(widthMeasureSpec, heightMeasureSpec);

        // This view's size is the player's size. The button is measured with the same specs but
        // does not enlarge this view.
        setMeasuredDimension(mVideoPlayerView.getMeasuredWidth(), mVideoPlayerView.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mVideoPlayerView.layout(0, 0, mVideoPlayerView.getMeasuredWidth(), mVideoPlayerView.getMeasuredHeight());
        // Both children are placed at the origin, so the button sits over the video's top-left
        // corner.
        mSoundButton.layout(0, 0, mSoundButton.getMeasuredWidth(), mSoundButton.getMeasuredHeight());
    }

    /**
     * The rectangle is in this view's coordinates, since this view is the button's parent.
     */
    public void getSoundButtonHitRect(Rect outRect) {
        mSoundButton.getHitRect(outRect);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoPlayerView.setVideoSize(videoWidth, videoHeight);
    }

    public void setPlayer(MediaPlayer mediaPlayer, boolean playbackCompleted) {
        // Completed is passed through unchanged. For the same player, only the completion flag and
        // the play or pause decision are refreshed.
        mVideoPlayerView.setMediaPlayer(mediaPlayer, playbackCompleted);
        // VideoPlayerView の内部状態をmSoundButtonの状態に合わせる
        mVideoPlayerView.setMuted(!mSoundButton.isChecked());
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    interface OnCompletionListener {
        void onCompletion();
    }

    private VideoPlayerView.OnPlayerViewStateChangeListener mOnPlayerViewStateChangeListener = new VideoPlayerView.OnPlayerViewStateChangeListener() {
        public void onStateChanged(int previousState, int newState) {
            // A transition out of IDLE follows each new player. If other audio is active, the
            // button is unchecked, which means muted.
            if (previousState == VideoPlayerView.STATE_IDLE) {
                // 他の音楽が再生中であればミュート状態で開始する
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                mSoundButton.setChecked(!audioManager.isMusicActive());
            }

            // This fires on every transition into completed, including those caused by a detach or
            // a playback error.
            if (newState == VideoPlayerView.STATE_PLAYBACK_COMPLETED) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion();
                }
            }

            // The button shows in every state except completed.
            mSoundButton.setVisibility(newState == VideoPlayerView.STATE_PLAYBACK_COMPLETED ? INVISIBLE : VISIBLE);
        }
    };

    private SoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new SoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(boolean checked) {
            // checked = true は「ミュートオフ」、 false は「ミュートオン」
            mVideoPlayerView.setMuted(!checked);
        }
    };

}
