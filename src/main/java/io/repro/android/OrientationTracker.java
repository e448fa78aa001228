/*
 * Records orientation history as JSON entries of an orientation code and tracked_at time: one for
 * the current rotation at startTracking, then one for each rotation callback until stopTracking.
 * Entries stay after stopTracking until clearTrackedOrientations; the lock guards the array.
 */
package io.repro.android;

import io.repro.android.util.JsonUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrientationTracker implements DeviceInfo.RotationListener {

  private JSONArray trackedOrientations = new JSONArray();
  private final Object lock = new Object();

  private void addOrientation(final int rotation) {
    JSONObject entry = new JSONObject(new HashMap<String, Object>() {{
      put("orientation", mapOrientation(rotation));
      put("tracked_at", AppUtils.formatDate(new Date()));
    }});
    synchronized (lock) {
      trackedOrientations.put(entry);
    }
  }

  /**
   * Rotation 0 maps to 1, 1 to 3, 2 to 2, 3 to 4, and any other value to 0.
   */
  private static int mapOrientation(int rotation) {
    switch (rotation) {
      case 0:
        return 1;
      case 1:
        return 3;
      case 2:
        return 2;
      case 3:
        return 4;
      default:
        return 0;
    }
  }

  void startTracking() {
    int rotation = DeviceInfo.getInstance().getRotation();
    addOrientation(rotation);
    DeviceInfo.getInstance().addRotationListener(this);
  }

  @Override
  public void onRotationChanged(int rotation) {
    addOrientation(rotation);
  }

  void stopTracking() {
    DeviceInfo.getInstance().removeRotationListener(this);
  }

  JSONArray getTrackedOrientations() {
    synchronized (lock) {
      return JsonUtils.copyArray(trackedOrientations);
    }
  }

  void clearTrackedOrientations() {
    synchronized (lock) {
      trackedOrientations = new JSONArray();
    }
  }
}
