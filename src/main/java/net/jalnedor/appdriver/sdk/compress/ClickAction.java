/*
 * Builds the direct-click request and opens its URL in an external browser. buildParams supplies
 * sorted query parameters to the base request, show resolves the URL with getUrl and fires an
 * ACTION_VIEW intent, and isValid guards the two required IDs.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class ClickAction extends AbstractRequest implements Launchable {

  private final Bundle params;

  public ClickAction(Bundle params) {
    super(RequestType.REWARD_CLICK_C, "c");
    this.params = params;
  }

  @Override
  protected final String getApiVersion() {
    return "3.0";
  }

  @Override
  protected final String getPath(Context ctx) throws SdkException {
    return getBaseUrl(ctx);
  }

  @Override
  protected final Map buildParams(Context ctx) {
    // TreeMap keeps keys sorted. Missing int keys read as 0 from the Bundle, so media_id or
    // campaign_id would appear as "0"; isValid is what rejects that.
    SortedMap paramMap = new TreeMap();
    paramMap.put("media_id", String.valueOf(params.getInt("media_id")));

    String identifier = params.getString("identifier");
    if (identifier != null) {
      paramMap.put("identifier", identifier);
    }

    paramMap.put("campaign_id", String.valueOf(params.getInt("campaign_id")));
    HashMap individualParams = (HashMap) params.getSerializable("individual");
    // Individual params are merged in the form prefixParams returns, not with their raw keys.
    if (individualParams != null && params.containsKey("individual")) {
      paramMap.putAll(prefixParams(individualParams));
    }
    return paramMap;
  }

  @Override
  public final void show(Activity activity) throws SdkException {
    String url = null;
    try {
      url = getUrl(activity);
      // 外部ブラウザ経由で URL を開く
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      activity.startActivity(intent);
      // Set before the finish below, which hands the result to the caller.
      activity.setResult(Activity.RESULT_FIRST_USER);
    } finally {
      // Runs even when getUrl throws, so the activity closes, no result is set, and the
      // SdkException still reaches the caller.
      activity.finish();
    }
  }

  @Override
  public final boolean isValid() {
    if (params == null) {
      Log.e("appdriver-log", "no enough parameters");
      return false;
    }

    // Both checks run and log before returning, so one call reports every missing ID.
    boolean result = true;
    if (params.getInt("media_id") <= 0) {
      Log.e("appdriver-log", "media ID is need");
      result = false;
    }
    if (params.getInt("campaign_id") <= 0) {
      Log.e("appdriver-log", "campain ID is need");
      result = false;
    }
    return result;
  }
}
