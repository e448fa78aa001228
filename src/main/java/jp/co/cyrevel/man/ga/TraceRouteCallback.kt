/*
 * Adapts a TraceRoute callback to an Rx emitter: a non-null result is emitted, then the stream
 * always completes.
 */
package jp.co.cyrevel.man.ga

import com.qiniu.android.netdiag.TraceRoute

import io.reactivex.ObservableEmitter

internal class TraceRouteCallback(private val observer: ObservableEmitter<TraceRoute.Result>) : TraceRoute.Callback {

    override fun complete(result: TraceRoute.Result?) {
        result?.let { observer.onNext(it) }
        observer.onComplete()
    }
}
