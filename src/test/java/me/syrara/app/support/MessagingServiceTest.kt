package me.syrara.app.support

import android.content.Context
import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The push token the messaging service gets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SupportTestApp::class)
class MessagingServiceTest {

    @Test
    fun aNewTokenIsStoredSubscribedToTheTopicAndHandedToTheAnalyticsAndItsObservers() {
        FirebaseMessaging.getInstance().topics.clear()
        val seen = mutableListOf<String>()
        val observing = FCMTokenObservable.subscribe { seen += it }
        Robolectric.buildService(MessagingService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        observing.dispose()

        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(token, SP_KEY.get(SP_KEY.PUSH_TOKEN, ""))
        assertTrue("mobileapp-android" in FirebaseMessaging.getInstance().topics)
        assertEquals(token, appContext.getSharedPreferences("io.repro.registration_id", Context.MODE_PRIVATE)
            .getString("id", null))
        assertEquals(listOf(token), seen)
    }
}
