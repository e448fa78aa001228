/*
 * Keeps the push token in sync. The service reports each new token to Repro and to
 * FCMTokenObservable, stores it in preferences and subscribes to a topic. On construction it also
 * fetches the current instance token.
 */
package me.syrara.app.support

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService

import io.reactivex.subjects.PublishSubject
import io.repro.android.Repro

class MessagingService : FirebaseMessagingService() {
    var token by sp("KEY_PUSH_TOKEN", "")

    init {
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            Repro.setPushRegistrationID(instanceIdResult.token)
            val id = Repro.getUserID()
            // The user id is replaced with the push token only when Repro reports "0" or "-1".
            if (id == "0" || id == "-1") {
                Repro.setUserID(instanceIdResult.token)
            }
        }
    }

    override fun onNewToken(newToken: String?) {
        super.onNewToken(newToken)
        // This writes through the preference delegate, so the read of token two lines below
        // returns the stored value.
        token = newToken
        FirebaseMessaging.getInstance().subscribeToTopic("mobileapp-android")
        Repro.setPushRegistrationID(token)
        if (newToken != null) {
            (FCMTokenObservable as? PublishSubject<String>)?.onNext(newToken)
        }
    }
}
