package com.amoad.common;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * リスナーの集合です。列挙中にリスナーが自身 (や他のリスナー) を外しても安全で、
 * 外されたリスナーはその後呼ばれません。
 */
public final class ListenerPool<T> {

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

    /** 追加した場合は true (既に含まれていれば false) */
    public boolean add(T listener) {
        return mListeners.addIfAbsent(listener);
    }

    /** 外した場合は true */
    public boolean remove(T listener) {
        return mListeners.remove(listener);
    }

    public int size() {
        return mListeners.size();
    }

    public void enumerateWithHandler(Handler<T> handler) {
        for (T listener : mListeners) {
            if (mListeners.contains(listener)) {
                handler.handle(listener);
            }
        }
    }

    public interface Handler<T> {

        void handle(T listener);

    }

}
