/*
 * Adapts Unity Ads rewarded video to the Lorlevik custom event interface for one placement. The
 * constructor takes the game and placement ids from extra and registers an inner listener with the
 * shared manager, which makes all calls to the Unity Ads SDK; load and show only delegate to it.
 * Results come back through the inner listener, which updates mAdnetworkStatus and forwards events
 * to the Lorlevik listener, so loadStatus returns whatever the last callback set.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import androidx.annotation.VisibleForTesting;

import com.unity3d.ads.UnityAds;

import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoCustomEvent;

public class LorlevikRewardedVideoUnityAds extends LorlevikRewardedVideoCustomEvent {

  private static final String NAME = "Unity Ads";
  private static final String GAME_ID_KEY = "game_id";
  private static final String PLACEMENT_ID_KEY = "placement_id";

  /**
   * Mirrors the SDK's UnityAdsError names, which the manager converts with valueOf, so each of
   * those names must stay declared here; NOT_LOADED and NO_FILL are raised by the manager itself
   * rather than by the SDK.
   */
  enum UnityAdsErrorExtend {
    NOT_INITIALIZED,
    INITIALIZE_FAILED,
    INVALID_ARGUMENT,
    VIDEO_PLAYER_ERROR,
    INIT_SANITY_CHECK_FAIL,
    AD_BLOCKER_DETECTED,
    FILE_IO_ERROR,
    DEVICE_ID_ERROR,
    SHOW_ERROR,
    INTERNAL_ERROR,
    NOT_LOADED,
    NO_ACTIVITY,
    NO_FILL
  }

  private final String mGameId;
  private final String mPlacementId;
  /**
   * True until the first load result (ready or load error) reaches the Lorlevik listener, so only one
   * onLoaded or onFailedToLoad is ever sent per instance.
   */
  private Boolean mIsInitialNotificationForAdapter;

  public LorlevikRewardedVideoUnityAds(Map<String, String> extra,
                                    Activity activity,
                                    Boolean testMode,
                                    Boolean debugMode,
                                    LorlevikRewardedVideoCustomEvent.Listener listener,
                                    LorlevikAdRequestTargeting adRequestTargeting) {
    super(extra, testMode, debugMode, listener, adRequestTargeting);
    // A missing key gives null; the manager reports a null or empty game id as INVALID_ARGUMENT on
    // load.
    mGameId = extra.get(GAME_ID_KEY);
    mPlacementId = extra.get(PLACEMENT_ID_KEY);
    mIsInitialNotificationForAdapter = true;

    final UnityAdsListenerExtend lorlevikUnityAdsListener = new UnityAdsListenerExtend();
    // Registering in the constructor lets the manager route SDK callbacks here even before load is
    // called; a later instance with the same placement id replaces this entry.
    LorlevikRewardedVideoUnityAdsManager.getInstance().addListener(mPlacementId, lorlevikUnityAdsListener);
  }

  @Override
  public void load(Map<String, String> extra, Activity activity) {
    // Stays LOADING until the inner listener sets LOADED on ready or NOT_DISPLAYABLE on an error.
    mAdnetworkStatus = AdnetworkStatus.LOADING;

    LorlevikRewardedVideoUnityAdsManager
            .getInstance()
            .load(mGameId, mPlacementId, mTestMode, mDebugMode, activity);
  }

  @Override
  public AdnetworkStatus loadStatus() {
    return mAdnetworkStatus;
  }

  @Override
  public void show(Activity activity) {
    LorlevikRewardedVideoUnityAdsManager
            .getInstance()
            .show(mPlacementId, activity);
  }

  @Override
  public String getSdkVersion() {
    return LorlevikRewardedVideoUnityAdsManager.getInstance().getSdkVersion();
  }

  @VisibleForTesting
  Boolean getIsInitialNotificationForAdapter() {
    return mIsInitialNotificationForAdapter;
  }

  @Override
  public String getName() {
    return NAME;
  }

  class UnityAdsListenerExtend implements LorlevikRewardedVideoUnityAdsManager.UnityAdsManagerListener {

    @Override
    public void onUnityAdsReady(String placementId) {
      // Ignores readiness reported for other placements and any repeated ready after the first
      // load result.
      if (mIsInitialNotificationForAdapter && placementId.equals(mPlacementId)) {
        mIsInitialNotificationForAdapter = false;
        mAdnetworkStatus = AdnetworkStatus.LOADED;
        mListener.onLoaded(LorlevikRewardedVideoUnityAds.this);
      }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
      // onOpened is always sent before onStarted.
      mListener.onOpened(LorlevikRewardedVideoUnityAds.this);
      mListener.onStarted(LorlevikRewardedVideoUnityAds.this);
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
      // Reward only for a video watched to the end, and always before onClosed.
      if (finishState == UnityAds.FinishState.COMPLETED) mListener.onShouldReward(LorlevikRewardedVideoUnityAds.this);
      mListener.onClosed(LorlevikRewardedVideoUnityAds.this);
    }

    @Override
    public void onUnityAdsError(UnityAdsErrorExtend error, String message) {
      // Any error, whether from playing or loading, leaves the ad not displayable.
      mAdnetworkStatus = AdnetworkStatus.NOT_DISPLAYABLE;
      // Play failures are always forwarded; every other kind counts as a load failure and, like a
      // ready notification, only the first load result reaches the listener.
      if (error == UnityAdsErrorExtend.VIDEO_PLAYER_ERROR || error == UnityAdsErrorExtend.SHOW_ERROR) {
        mListener.onFailedToPlay(LorlevikRewardedVideoUnityAds.this,
                LorlevikErrorCode.VIDEO_PLAY_FAILED,
                error.toString());
      } else {
        if (mIsInitialNotificationForAdapter) {
          mIsInitialNotificationForAdapter = false;
          mListener.onFailedToLoad(LorlevikRewardedVideoUnityAds.this,
                  LorlevikErrorCode.LOAD_FAILED,
                  error.toString());
        }
      }
    }

    @Override
    public void onUnityAdsClick(String placementId) {
      mListener.onClicked(LorlevikRewardedVideoUnityAds.this);
    }
  }
}
