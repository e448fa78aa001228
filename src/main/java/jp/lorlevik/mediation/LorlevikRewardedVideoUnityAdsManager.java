/*
 * Wraps the Unity Ads SDK behind one shared instance so several adapters can use it at once.
 * Adapters register a listener per placement id, and the single SDK listener looks up the entry
 * for each callback's placement and forwards to it. load initializes the SDK on first use and
 * otherwise reports the placement's readiness at once, while show records the placement so that
 * error callbacks, which carry no placement id, can be routed. An entry is removed after a finish,
 * after an SDK error, after a failed readiness check in load and after a failed show, and
 * callbacks for that placement are then dropped.
 */
package jp.lorlevik.mediation;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.Lorlevik;
import jp.lorlevik.mediation.LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend;
import jp.lorlevik.mediation.LorlevikRewardedVideoUnityAds.UnityAdsListenerExtend;

class LorlevikRewardedVideoUnityAdsManager {

  static class UnityAdsListener implements IUnityAdsExtendedListener {
    @Override
    public void onUnityAdsReady(String placementId) {
      UnityAdsListenerExtend listener = getInstance().mLorlevikUnityAdsListeners.get(placementId);
      if (listener != null) {
        listener.onUnityAdsReady(placementId);
      }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
      UnityAdsListenerExtend listener = getInstance().mLorlevikUnityAdsListeners.get(placementId);
      if (listener != null) {
        listener.onUnityAdsStart(placementId);
      }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
      UnityAdsListenerExtend listener = getInstance().mLorlevikUnityAdsListeners.get(placementId);
      if (listener != null) {
        listener.onUnityAdsFinish(placementId,result);
        // Because the entry is removed here, a later show of this placement gets no callbacks
        // until addListener registers a listener again.
        getInstance().mLorlevikUnityAdsListeners.remove(placementId);
      }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
      // The SDK error callback carries no placement id, so the error goes to the placement last
      // passed to show; before any show (init and load errors) it goes to every registered one.
      String key = getInstance().mCurrentPlacementId;
      Map<String, UnityAdsListenerExtend> listeners = getInstance().mLorlevikUnityAdsListeners;
      // valueOf throws IllegalArgumentException if the SDK reports an error name not declared in
      // UnityAdsErrorExtend.
      UnityAdsErrorExtend errorExtended = UnityAdsErrorExtend.valueOf(error.toString());
      if (key == null) {
        // Copies the values so that each listener is notified before the map is cleared; for
        // example, with placements a and b registered and no show yet, an init error reaches both
        // and leaves the map empty.
        for (UnityAdsListenerExtend each : new java.util.ArrayList<>(listeners.values())) {
          each.onUnityAdsError(errorExtended, message);
        }
        listeners.clear();
        return;
      }
      UnityAdsListenerExtend listener = listeners.get(key);
      if (listener == null) {
        return;
      }
      listener.onUnityAdsError(errorExtended, message);
      listeners.remove(key);
    }

    @Override
    public void onUnityAdsClick(String placementId) {
      UnityAdsListenerExtend listener = getInstance().mLorlevikUnityAdsListeners.get(placementId);
      if (listener != null) {
        listener.onUnityAdsClick(placementId);
      }
    }

    @Override
    public void onUnityAdsPlacementStateChanged(String placementId,
                                                UnityAds.PlacementState oldState,
                                                UnityAds.PlacementState newState) {
      UnityAdsListenerExtend listener = getInstance().mLorlevikUnityAdsListeners.get(placementId);
      if (listener == null) {
        return;
      }
      // Only NO_FILL is acted on, and the adapter treats it as a load failure; the entry stays
      // registered.
      if (newState == UnityAds.PlacementState.NO_FILL) {
        listener.onUnityAdsError(UnityAdsErrorExtend.NO_FILL, "no fill");
      }
    }
  }

  private static final LorlevikRewardedVideoUnityAdsManager sInstance = new LorlevikRewardedVideoUnityAdsManager();

  private final UnityAdsListener mUnityAdsListener = new UnityAdsListener();
  private final Map<String, UnityAdsListenerExtend> mLorlevikUnityAdsListeners = new HashMap<>();
  /**
   * Placement last passed to a show that found the ad ready; while it is null, error callbacks fan
   * out to all listeners.
   */
  private String mCurrentPlacementId;

  static LorlevikRewardedVideoUnityAdsManager getInstance() {
    return sInstance;
  }

  private LorlevikRewardedVideoUnityAdsManager() {
  }

  void addListener(String placementId, UnityAdsListenerExtend listener) {
    mLorlevikUnityAdsListeners.put(placementId, listener);
  }

  void load(String gameId, String placementId, Boolean testMode, Boolean debugMode, Activity activity) {
    if (gameId == null || gameId.isEmpty()) {
      // Every registered listener, not only this placement's, hears of the bad game id, and their
      // entries are kept.
      for (Map.Entry<String, UnityAdsListenerExtend> entry : mLorlevikUnityAdsListeners.entrySet()) {
        entry.getValue().onUnityAdsError(UnityAdsErrorExtend.INVALID_ARGUMENT, "game id is invalid");
      }
      return;
    }

    // On first load the SDK is initialized with the shared listener and the call returns;
    // readiness then arrives through onUnityAdsReady, and init errors through onUnityAdsError.
    if (!UnityAds.isInitialized()) {
      UnityAds.setDebugMode(debugMode);
      // Mediation metadata naming this mediator and the Lorlevik SDK version is committed before
      // initialize.
      final MediationMetaData metaData = new MediationMetaData(activity);
      metaData.setName("lorlevik");
      metaData.setVersion(Lorlevik.getVersion());
      metaData.commit();
      UnityAds.initialize(activity, gameId, mUnityAdsListener, testMode);
      return;
    }

    UnityAdsListenerExtend listener = mLorlevikUnityAdsListeners.get(placementId);
    if (listener == null) {
      return;
    }

    // Once the SDK is initialized, readiness is answered at once from the SDK rather than by a
    // callback; a placement that is not ready fails the load and loses its registration.
    if (UnityAds.isReady(placementId)) {
      listener.onUnityAdsReady(placementId);
    } else {
      listener.onUnityAdsError(UnityAdsErrorExtend.NOT_LOADED, "load failed");
      mLorlevikUnityAdsListeners.remove(placementId);
    }
  }

  void show(String placementId, Activity activity) {
    // A placement that is not ready at show time becomes SHOW_ERROR, which the adapter reports as
    // a play failure, and its entry is dropped.
    if (UnityAds.isReady(placementId)) {
      mCurrentPlacementId = placementId;
      UnityAds.show(activity, placementId);
    } else {
      if (mLorlevikUnityAdsListeners.get(placementId) != null) {
        mLorlevikUnityAdsListeners.get(placementId).onUnityAdsError(UnityAdsErrorExtend.SHOW_ERROR, "not ready");
        mLorlevikUnityAdsListeners.remove(placementId);
      }
    }
  }

  String getSdkVersion() {
    return UnityAds.getVersion();
  }

  public interface UnityAdsManagerListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(LorlevikRewardedVideoUnityAds.UnityAdsErrorExtend error, String message);

    void onUnityAdsClick(String placementId);
  }
}
