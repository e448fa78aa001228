package io.repro.android.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.repro.android.AppUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the in-app messages of the config response on their events: a message whose "trigger"
 * names the event ("" for the app's start) is shown once a session, as a panel with its "body"
 * text over the activity until tapped. Each shown message is kept, by "id" with tracked_at, for
 * the session file.
 */
public final class InAppMessageManager {

    private static InAppMessageManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JSONArray messages = new JSONArray();
    private JSONArray trackedMessages = new JSONArray();
    private String endpoint = "";
    private boolean active = false;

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
    }

    public synchronized void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public synchronized void setMessages(JSONArray messages) {
        this.messages = messages == null ? new JSONArray() : messages;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public void onSessionStarted() {
        setActive(true);
    }

    public void onSessionStopped() {
        setActive(false);
    }

    public boolean isShowingMessage() {
        return MessageViews.getInstance().getMessageView() != null;
    }

    public synchronized void showMessage(final Activity activity, String event) {
        if (!active || isShowingMessage()) {
            return;
        }
        final JSONObject message = findMessage(event == null ? "" : event);
        if (message == null) {
            return;
        }
        try {
            trackedMessages.put(new JSONObject()
                    .put("id", message.opt("id"))
                    .put("tracked_at", AppUtils.formatDate(new Date())));
        } catch (JSONException ignored) {
        }
        final int background = message.has("background_color")
                ? AppUtils.parseColor(message.optString("background_color")) : Color.argb(0xcc, 0, 0, 0);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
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
                        reset();
                    }
                });
                activity.addContentView(panel, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                MessageViews.getInstance().setMessageView(panel, background);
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
