/*
 * Exposes a PublishSubject as a plain Observable, so tokens can be pushed into it only after a
 * cast.
 */
package me.syrara.app.support

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

val FCMTokenObservable: Observable<String> = PublishSubject.create<String>()
