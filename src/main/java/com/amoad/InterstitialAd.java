package com.amoad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.DrawableRes;

import com.amoad.common.Threads;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * インタースティシャル広告です。枠 (sid) ごとに register し、パネル画像を設定して load し、
 * 読み込めたら show で全画面のダイアログに出します。表示した広告は使い切りで、次は load し直します。
 */
public final class InterstitialAd {

    /** 閉じた理由 */
    public enum Result {
        /** 広告がクリックされた (ブラウザで開いた) */
        Click,
        /** 閉じるボタンか戻るキーで閉じた */
        Close,
        /** 表示できる広告がなかった */
        Failure
    }

    public interface OnCloseListener {

        void onClose(Result result);

    }

    private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

    private static final Map<String, Entry> sEntries = new HashMap<>();

    private static final class Entry {
        int portraitPanel;
        int landscapePanel;
        String html;
    }

    private InterstitialAd() {
    }

    private static synchronized Entry entry(String sid) {
        Entry entry = sEntries.get(sid);
        if (entry == null) {
            entry = new Entry();
            sEntries.put(sid, entry);
        }
        return entry;
    }

    public static void register(String sid) {
        entry(sid);
    }

    public static void setPortraitPanel(String sid, @DrawableRes int drawableId) {
        entry(sid).portraitPanel = drawableId;
    }

    public static void setLandscapePanel(String sid, @DrawableRes int drawableId) {
        entry(sid).landscapePanel = drawableId;
    }

    /** 結果は UI スレッドで listener に渡します。 */
    public static void load(Context context, final String sid, final AdLoadListener listener) {
        final Entry entry = entry(sid);
        AdLoader loader = new AdLoader(context.getApplicationContext(), sid, TIMEOUT_MILLIS,
                new AdLoader.OnLoadFinishListener() {
                    @Override
                    public void onLoadFinish(AdLoader loader, String zoneId) {
                        synchronized (InterstitialAd.class) {
                            entry.html = loader.getResult() == AdResult.Success ? loader.getHtml() : null;
                        }
                        if (listener != null) {
                            listener.onLoaded(zoneId, loader.getResult(), loader.getError());
                        }
                    }
                });
        Threads.startWithMinPriority(loader);
    }

    public static synchronized boolean isLoaded(String sid) {
        Entry entry = sEntries.get(sid);
        return entry != null && entry.html != null;
    }

    public static void show(Activity activity, String sid, final OnCloseListener listener) {
        final Entry entry = entry(sid);
        String html;
        synchronized (InterstitialAd.class) {
            html = entry.html;
            entry.html = null;
        }
        if (html == null) {
            if (listener != null) {
                listener.onClose(Result.Failure);
            }
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        final Result[] result = {Result.Close};

        FrameLayout panel = new FrameLayout(activity);
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int panelId = landscape ? entry.landscapePanel : entry.portraitPanel;
        if (panelId != 0) {
            panel.setBackgroundResource(panelId);
        }
        WebView webView = AMoAdView.createAdWebView(activity, new Runnable() {
            @Override
            public void run() {
                result[0] = Result.Click;
                dialog.dismiss();
            }
        });
        webView.loadDataWithBaseURL(AMoAdBuildConfig.getAdServerUrl(), html, "text/html", "UTF-8", null);
        panel.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        panel.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));

        dialog.setContentView(panel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onClose(result[0]);
                }
            }
        });
        dialog.show();
    }

}
