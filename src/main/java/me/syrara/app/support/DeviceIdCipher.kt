package me.syrara.app.support

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The device id as device login sends it: AES/CBC/PKCS5 under the SHA-256 of the account's
 * password, with a fresh IV; the cipher text and the IV (Base64) as the JSON of a Result.
 */
fun String.encrypt(): String {
    val key = MessageDigest.getInstance("SHA-256").digest((DeviceInfoHelper.password ?: "").toByteArray())
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
    val r = cipher.doFinal(toByteArray())
    return GSON.toJson(Result(Base64.encodeToString(r, Base64.NO_WRAP), Base64.encodeToString(cipher.iv, Base64.NO_WRAP)))
}

/**
 * The advertise_id sent with the device info: the SHA-1 of the device id in hex, so that the id
 * itself is not sent; null without a device id.
 */
fun String?.sha1Hex(): String? = this?.let {
    MessageDigest.getInstance("SHA-1").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) }
}
