/*
 * Gathers carrier, SIM and build details, keeps a persistent device id plus the issued uid and
 * password, and drives device registration and login. The init block fills the carrier fields,
 * restores deviceId from deviceIdBackup when the file copy reads null, and requests a push token
 * if none is stored. createAccount must succeed before deviceLogin, which needs deviceId, uid and
 * password. postData sends the collected fields with deviceId passed through sha1Hex.
 */
package me.syrara.app.support

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.UUID

/**
 * DeviceInfoHelper
 *
 * デバイス情報の収集とアカウント情報の保存を担当する
 */
object DeviceInfoHelper {

    var carrierName by sp("KEY_CARRIER_NAME", "")
    var mobileCountryCode by sp("KEY_MOBILE_COUNTRY_CODE", "")
    var isoCountryCode by sp("KEY_ISO_COUNTRY_CODE", "")
    var fcmTokenId by sp("KEY_PUSH_TOKEN", "")

    /**
     * deviceId is kept through a textFile delegate under SDCARD and mirrored in deviceIdBackup, so
     * either copy can restore the other.
     */
    var deviceId by textFile(SDCARD.absolutePath + "/.com.android.syrara/", ".conf")
    var deviceIdBackup by sp("KEY_DEVICE_ID", "")

    var uid by sp("KEY_UID", "")
    var password by sp("KEY_PASSWORD", "")

    fun postData(): Observable<ApiResponse> {
        return API.postDeviceInfo(
                carrierName ?: "",
                mobileCountryCode ?: "",
                mobileCountryCode ?: "",
                isoCountryCode ?: "",
                systemVersion,
                deviceModel,
                platform,
                fcmTokenId ?: "",
                deviceId.sha1Hex())
                .enqueue()
    }

    // The device id is looked up off the main thread (the ad-ID lookup refuses the main thread)
    // and before the request, so the first start already sends it.
    fun createAccount(): Observable<Unit> = Observable.fromCallable { deviceId?.takeIf { it.isNotBlank() } ?: lookUpDeviceId() }
            .subscribeOn(Schedulers.io())
            .flatMap { id -> API.postDeviceAuth(rawDeviceId = id) }
            .map { res ->
                res.reason?.let { reason ->
                    throw AuthException(reason)
                }
                // Reached only when reason is null; otherwise the throw becomes an error on the
                // stream and nothing is stored.
                uid = res.uid
                password = res.password
            }.enqueue()

    fun deviceLogin(): Observable<Unit> {
        // When unwrap returns null, the result is an Observable that errors with an AuthException
        // listing all three values.
        return unwrap(deviceId, uid, password) { did, uid, password ->
            API.postDeviceLogin(did.encrypt(), uid).map {}.enqueue()
        } ?: Observable.error<Unit>(AuthException("deviceId = $deviceId, uid = $uid, password = $password"))
    }

    private fun lookUpDeviceId(): String {
        // Falls back to a random UUID when the advertising-id lookup yields null or an empty id;
        // the chosen id is written to both stores.
        val id = tryOrNull {
            AdvertisingIdClient.getAdvertisingIdInfo(appContext)?.id
        }?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        deviceId = id
        deviceIdBackup = id
        return id
    }

    val systemVersion = Build.VERSION.RELEASE

    val deviceModel = Build.DEVICE + "(" + Build.MODEL + ")"

    val platform = Build.HARDWARE

    init {
        try {
            val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            tm?.also { tm ->
                carrierName = tm.networkOperatorName // ネットワーク通信事業者の名前
                mobileCountryCode = tm.simCountryIso // SIMカードの国コード (ISO)
                isoCountryCode = tm.networkCountryIso // ネットワーク通信事業者の国コード (ISO)
            }

            if (deviceId == null && !deviceIdBackup.isNullOrBlank()) {
                deviceId = deviceIdBackup
            }
            trace("deviceId = $deviceId")

            // The token arrives asynchronously, so until the listener runs, fcmTokenId stays empty
            // and postData sends an empty string.
            if (fcmTokenId.isNullOrEmpty()) {
                val id = FirebaseInstanceId.getInstance()
                id.instanceId.addOnSuccessListener {
                    fcmTokenId = it.token
                }
            }
        } catch (ex: Exception) {
            // A failure here is only logged, so the object still initializes with whatever fields
            // were already set.
            errorlog(ex)
        }
    }
}
