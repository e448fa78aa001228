/*
 * Turns each Unit emission into the Observable<ApiResponse> from the placeholder's load(), for use
 * as an RxJava flatMap function.
 */
package jp.co.cyrevel.man.ga

import io.reactivex.Observable
import io.reactivex.functions.Function
import me.syrara.app.support.ApiResponse

class LoadSplashFlatMap(private val placeholder: SplashScreenPlaceholder) : Function<Unit, Observable<ApiResponse>> {
    override fun apply(t: Unit): Observable<ApiResponse> {
        return placeholder.load()
    }
}
