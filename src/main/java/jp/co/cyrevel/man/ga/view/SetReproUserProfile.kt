/*
 * Sends a user ID, a numeric gender code and an email address to the Repro SDK in a single call.
 */
package jp.co.cyrevel.man.ga.view

import io.repro.android.Repro
import io.repro.android.user.UserProfileGender

internal object SetReproUserProfile : Function3<String, Int, String, Unit> {
    override fun invoke(userId: String, gender: Int, mail: String) {
        // The IDs "0" and "-1" are never sent to Repro, but gender and email are still set for
        // them.
        if (userId != "0" && userId != "-1") {
            Repro.setUserID(userId)
        }
        // Gender code 1 becomes FEMALE and 2 becomes MALE; any other value, such as 0 or 3,
        // becomes OTHER.
        val g = when (gender) {
            1 -> {
                UserProfileGender.FEMALE
            }
            else -> if (gender == 2) UserProfileGender.MALE else UserProfileGender.OTHER
        }
        Repro.setUserGender(g)
        Repro.setUserEmailAddress(mail)
    }
}
