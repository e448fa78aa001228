/*
 * Static entry points for the host app, each forwarding to the AdaCore singleton. The setup
 * overloads pass 0 and the sandbox overloads pass 1 as the fourth initialize argument, with a null
 * option when none is given. The offer-wall, direct-click and detail methods instead pack their
 * arguments into a Bundle tagged with a RequestType name and hand it to AdaCore.launch. Those
 * launch builders share the static AdaCore.individualParams: if set, it is attached under
 * "individual" and then cleared, so it goes only with the next such launch.
 */
package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.AdaCore;
import net.jalnedor.appdriver.sdk.compress.RequestType;

public final class ADAService {

  /**
   * Mode values declared for callers; this class does not read them itself.
   */
  public static final int MODE_REWARD = 0;
  public static final int MODE_PROMOTION = 1;
  public static final int MODE_GYRO = 2;
  public static final int REWARD_ACTIVITY_FAILD = 0;
  public static final int REWARD_ACTIVITY_SUCCESS = 1;
  /**
   * Not final, so host code may reassign this request code at run time.
   */
  public static int REWARD_ACTIVITY_REQUEST_CODE = 8595;
  /**
   * These are the only orientation strings InterstitialAction.isValid accepts, and its sizing
   * compares against them; any other value, including null, fails validation.
   */
  public static final String REWARD_LANDSCAPE = "landscape";
  public static final String REWARD_PORTRAIT = "portrait";

  /**
   * Production setup with options; the 0 passed here is what separates it from setupInSandbox,
   * which passes 1.
   */
  public static void setup(Activity pActivity, int pMediaId,
                           String pSecretKey, ADAServiceOption pOption) {
    AdaCore.getInstance().initialize(pActivity, pMediaId, pSecretKey,
        0, pOption);
  }

  public static void setupInSandbox(Activity pActivity, int pMediaId,
                                    String pSecretKey, ADAServiceOption pOption) {
    AdaCore.getInstance().initialize(pActivity, pMediaId, pSecretKey,
        1, pOption);
  }

  /**
   * Option-less overload: forwards a null option to initialize.
   */
  public static void setup(Activity pActivity, int pMediaId,
                           String pSecretKey) {
    AdaCore.getInstance().initialize(pActivity, pMediaId, pSecretKey,
        0, null);
  }

  public static void setupInSandbox(Activity pActivity, int pMediaId,
                                    String pSecretKey) {
    AdaCore.getInstance().initialize(pActivity, pMediaId, pSecretKey,
        1, null);
  }

  public static void setIndividualParams(Map individualParams) {
    AdaCore.getInstance().setIndividualParams(individualParams);
  }

  public static void achieve(Activity pActivity, String pMilestoneIdentifier) {
    AdaCore.getInstance().achieve(pActivity, pMilestoneIdentifier);
  }

  public static void childAchieve(Activity pActivity, String pIdentifier) {
    AdaCore.getInstance().childAchieve(pActivity, pIdentifier);
  }

  public static void childAchieve(Activity pActivity, String pIdentifier,
                                  String pItemIdentifier) {
    AdaCore.getInstance().childAchieve(pActivity, pIdentifier, pItemIdentifier);
  }

  public static void payInApp(Activity pActivity, String identifier,
                              String item_identifier, float item_price, int type, String currency) {
    AdaCore.getInstance().payInApp(pActivity, identifier, item_identifier,
        item_price, type, currency);
  }

  public static void monthlyIn(Activity pActivity, String pIdentifier) {
    AdaCore.getInstance().monthlyIn(pActivity, pIdentifier);
  }

  public static void monthlyOut(Activity pActivity, String pIdentifier) {
    AdaCore.getInstance().monthlyOut(pActivity, pIdentifier);
  }

  public static void multiAchieve(Activity pActivity) {
    AdaCore.getInstance().multiAchieve(pActivity);
  }

  /**
   * Redirect-type offer wall: campaignId is stored under "media_id" and campaign_type under
   * "ow_type". rewardItems must be non-null, because HashMap.putAll dereferences it.
   */
  public static void openOfferWall(Activity pActivity, String campaign_type,
                                   int campaignId, String identifier, Map rewardItems) {
    AdaCore core = AdaCore.getInstance();
    Bundle bundle = new Bundle();
    bundle.putString("ow_type", campaign_type);
    bundle.putInt("media_id", campaignId);
    bundle.putString("identifier", identifier);
    bundle.putString("requestType", RequestType.REWARD_REDIRECT_RD.name());
    // redirectParams is filled, placed in the bundle, then set back to null, so the static field
    // holds the map only for the span of these lines.
    AdaCore.redirectParams = new HashMap<>();
    AdaCore.redirectParams.putAll(rewardItems);
    bundle.putSerializable("params", AdaCore.redirectParams);
    AdaCore.redirectParams = null;
    // Consume-once: the individual params go with this launch only and are cleared so a later
    // launch does not resend them.
    if (AdaCore.individualParams != null) {
      bundle.putSerializable("individual", AdaCore.individualParams);
      AdaCore.individualParams = null;
    }
    core.launch(pActivity, bundle);
  }

  /**
   * Index-type offer wall with no item fields; it uses the same REWARD_INDEX_I request type as
   * openOfferWallItemOption, which adds the item keys.
   */
  public static void openOfferWall(Activity pActivity,
                                   int pCampaignId, String pUniqueParam) {
    AdaCore core = AdaCore.getInstance();
    Bundle bundle = new Bundle();
    bundle.putInt("media_id", pCampaignId);
    bundle.putString("identifier", pUniqueParam);
    bundle.putString("requestType", RequestType.REWARD_INDEX_I.name());
    if (AdaCore.individualParams != null) {
      bundle.putSerializable("individual", AdaCore.individualParams);
      AdaCore.individualParams = null;
    }
    core.launch(pActivity, bundle);
  }

  public static void openOfferWallItemOption(Activity pActivity,
                                             int pCampaignId, String pUniqueParam, String pItemIdentifier, int pItemPrice,
                                             String pItemName, String pItemImage) {
    AdaCore core = AdaCore.getInstance();
    Bundle bundle = new Bundle();
    bundle.putInt("media_id", pCampaignId);
    bundle.putString("identifier", pUniqueParam);
    bundle.putString("item_identifier", pItemIdentifier);
    bundle.putInt("item_price", pItemPrice);
    bundle.putString("item_name", pItemName);
    bundle.putString("item_image", pItemImage);
    bundle.putString("requestType", RequestType.REWARD_INDEX_I.name());
    if (AdaCore.individualParams != null) {
      bundle.putSerializable("individual", AdaCore.individualParams);
      AdaCore.individualParams = null;
    }
    core.launch(pActivity, bundle);
  }

  /**
   * The confirm argument is what goes into "campaign_id", while campaignId goes into "media_id";
   * ClickAction.isValid rejects either one if it is not positive.
   */
  public static void executeDirectClick(Activity activity, int campaignId,
                                        String uniqueParam, int confirm) {
    AdaCore core = AdaCore.getInstance();
    Bundle bundle = new Bundle();
    bundle.putInt("media_id", campaignId);
    bundle.putString("identifier", uniqueParam);
    bundle.putInt("campaign_id", confirm);
    bundle.putString("requestType", RequestType.REWARD_CLICK_C.name());
    if (AdaCore.individualParams != null) {
      bundle.putSerializable("individual", AdaCore.individualParams);
      AdaCore.individualParams = null;
    }
    core.launch(activity, bundle);
  }


  /**
   * Builds the same keys as executeDirectClick but tagged REWARD_RETRIEVE_R; the keys match what
   * RetrieveAction reads and validates with the same positive-ID rules.
   */
  public static void openOfferWallDetail(Activity activity, int campaignId,
                                         String uniqueParam, int confirm) {
    AdaCore core = AdaCore.getInstance();
    Bundle bundle = new Bundle();
    bundle.putInt("media_id", campaignId);
    bundle.putString("identifier", uniqueParam);
    bundle.putInt("campaign_id", confirm);
    bundle.putString("requestType", RequestType.REWARD_RETRIEVE_R.name());
    if (AdaCore.individualParams != null) {
      bundle.putSerializable("individual", AdaCore.individualParams);
      AdaCore.individualParams = null;
    }
    core.launch(activity, bundle);
  }

  /**
   * Interstitial and cross-wall overloads forward directly; the two-argument forms pass no unique
   * param to AdaCore.
   */
  public static void openInterstitial(Activity pActivity, int pCampaignId,
                                      String pUniqueParam) {
    AdaCore.getInstance().openInterstitial(pActivity, pCampaignId, pUniqueParam);
  }

  public static void openInterstitial(Activity pActivity, int pCampaignId) {
    AdaCore.getInstance().openInterstitial(pActivity, pCampaignId);
  }

  public static void openCrossWall(Activity pActivity, int pCampaignId,
                                   String pUniqueParam) {
    AdaCore.getInstance().openCrossWall(pActivity, pCampaignId, pUniqueParam);
  }

  public static void openCrossWall(Activity pActivity, int pCampaignId) {
    AdaCore.getInstance().openCrossWall(pActivity, pCampaignId);
  }

  /**
   * Returns the FrameLayout built by AdaCore for the caller to place in its own views.
   */
  public static FrameLayout getOfferWallLayout(Activity activity,
                                               int campaignId,
                                               String unique_param) {
    return AdaCore.getInstance().getOfferWallLayout(activity, campaignId, unique_param);
  }

}
