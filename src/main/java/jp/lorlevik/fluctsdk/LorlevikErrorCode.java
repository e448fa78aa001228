package jp.lorlevik.fluctsdk;

/**
 * Why a rewarded video could not be loaded or played, as reported to
 * {@link LorlevikRewardedVideo.Listener}.
 */
public enum LorlevikErrorCode {
    NO_ADS,
    LOAD_FAILED,
    VIDEO_PLAY_FAILED
}
