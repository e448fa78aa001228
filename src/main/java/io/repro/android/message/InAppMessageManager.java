package io.repro.android.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.repro.android.AppUtils;
import io.repro.android.InternalStats;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the in-app messages of the config response ("in_app_messages") on their events. A message
 * is {"id": ..., "trigger": event name ("" or none: the session's start), "body": text,
 * "background_color": optional "RRGGBBAA"}; it is shown once a session, as a panel with its body
 * over the resumed activity until tapped, and kept, by id with tracked_at, for the session file. A
 * message still up when its activity goes away is shown again in the next one (event "").
 */
public final class InAppMessageManager {

    private static InAppMessageManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JSONArray messages = new JSONArray();
    private JSONArray trackedMessages = new JSONArray();
    private boolean active = false;
    /**
     * The message on screen, or taken off with its activity and waiting to be shown again.
     */
    private JSONObject current;
    /**
     * A request made while the session was starting, shown once it has started.
     */
    private WeakReference<Activity> pendingActivity;
    private String pendingEvent;

    public static synchronized InAppMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppMessageManager();
        }
        return instance;
    }

    /**
     * A new session starts with no messages shown yet.
     */
    public synchronized void initialize() {
        reset();
        messages = new JSONArray();
        current = null;
        pendingActivity = null;
    }

    /**
     * The messages come with the config; no endpoint is asked.
     */
    public synchronized void setEndpoint(String endpoint) {
    }

    public synchronized void setMessages(JSONArray messages) {
        this.messages = messages == null ? new JSONArray() : messages;
        InternalStats.setMessageCount(this.messages.length());
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        if (!active) {
            current = null;
            pendingActivity = null;
        }
    }

    public void onSessionStarted() {
        Activity activity;
        String event;
        synchronized (this) {
            setActive(true);
            activity = pendingActivity == null ? null : pendingActivity.get();
            event = pendingEvent;
            pendingActivity = null;
        }
        if (activity != null) {
            showMessage(activity, event);
        }
    }

    public void onSessionStopped() {
        setActive(false);
    }

    public synchronized boolean isShowingMessage() {
        return current != null;
    }

    public synchronized void showMessage(final Activity activity, String event) {
        event = event == null ? "" : event;
        if (!active) {
            pendingActivity = new WeakReference<>(activity);
            pendingEvent = event;
            return;
        }
        final JSONObject message;
        if (current != null) {
            // Shown again (below, only if it is no longer on screen) after its activity went away.
            if (!event.isEmpty()) {
                return;
            }
            message = current;
        } else {
            message = findMessage(event);
            if (message == null) {
                return;
            }
            try {
                trackedMessages.put(new JSONObject()
                        .put("id", message.opt("id"))
                        .put("tracked_at", AppUtils.formatDate(new Date())));
            } catch (JSONException ignored) {
            }
            current = message;
        }
        final long requestedAt = SystemClock.uptimeMillis();
        int color = Color.argb(0xcc, 0, 0, 0);
        try {
            if (message.has("background_color")) {
                color = AppUtils.parseColor(message.optString("background_color"));
            }
        } catch (NumberFormatException e) {
            // a colour not in the RRGGBBAA form keeps the default
        }
        final int background = color;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (InAppMessageManager.this) {
                    if (current != message || activity.isFinishing()
                            || MessageViews.getInstance().getMessageView() != null) {
                        return;
                    }
                }
                TextView body = new TextView(activity);
                body.setText(message.optString("body"));
                body.setTextColor(Color.WHITE);
                body.setGravity(Gravity.CENTER);
                final FrameLayout panel = new FrameLayout(activity);
                panel.setBackgroundColor(background);
                panel.addView(body, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (InAppMessageManager.this) {
                            current = null;
                        }
                        reset();
                    }
                });
                activity.addContentView(panel, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                MessageViews.getInstance().setMessageView(panel, background);
                InternalStats.recordMessageDisplayDelay((SystemClock.uptimeMillis() - requestedAt) / 1000L);
                // The message came with the config: nothing to download.
                InternalStats.recordMessageDisplayResult(InternalStats.MessageDisplayResult.Cached);
            }
        });
    }

    /**
     * Takes the shown message, if any, off the screen.
     */
    public void reset() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                View view = MessageViews.getInstance().getMessageView();
                if (view != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                MessageViews.getInstance().setMessageView(null, 0);
            }
        });
    }

    public synchronized JSONArray getTrackedMessages() {
        return trackedMessages;
    }

    public synchronized void clearTrackedMessages() {
        trackedMessages = new JSONArray();
    }

    private JSONObject findMessage(String event) {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null && event.equals(message.optString("trigger")) && !wasShown(message.opt("id"))) {
                return message;
            }
        }
        return null;
    }

    private boolean wasShown(Object id) {
        for (int i = 0; i < trackedMessages.length(); i++) {
            JSONObject tracked = trackedMessages.optJSONObject(i);
            if (tracked != null && tracked.opt("id") != null && tracked.opt("id").equals(id)) {
                return true;
            }
        }
        return false;
    }
}
