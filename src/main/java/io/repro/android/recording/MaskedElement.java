package io.repro.android.recording;

import android.graphics.Rect;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * An element of a web page to cover: its rect in CSS pixels, relative to the viewport when fixed,
 * else to the page.
 */
public final class MaskedElement {

    final String key;
    final WeakReference<WebView> webView;
    final Rect rect;
    final boolean fixed;

    MaskedElement(String key, WebView webView, Rect rect, boolean fixed) {
        this.key = key;
        this.webView = new WeakReference<>(webView);
        this.rect = new Rect(rect);
        this.fixed = fixed;
    }
}
