package io.repro.android.message;

import android.view.View;

/**
 * The in-app message view on screen (or the progress view shown while one loads), which the
 * recorder draws over each frame with its background colour.
 */
public final class MessageViews {

    private static final MessageViews instance = new MessageViews();

    private View messageView;
    private int messageBackgroundColor;
    private View progressView;
    private int progressBackgroundColor;

    public static MessageViews getInstance() {
        return instance;
    }

    public synchronized View getMessageView() {
        return messageView;
    }

    public synchronized int getMessageBackgroundColor() {
        return messageBackgroundColor;
    }

    public synchronized View getProgressView() {
        return progressView;
    }

    public synchronized int getProgressBackgroundColor() {
        return progressBackgroundColor;
    }

    synchronized void setMessageView(View view, int backgroundColor) {
        messageView = view;
        messageBackgroundColor = backgroundColor;
    }
}
