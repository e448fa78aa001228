package io.repro.android.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;

public final class RootViews {

    private RootViews() {
    }

    /**
     * The activity window's decor view, or null while the activity has no window.
     */
    public static View getRootView(Activity activity) {
        Window window = activity == null ? null : activity.getWindow();
        return window == null ? null : window.peekDecorView();
    }
}
