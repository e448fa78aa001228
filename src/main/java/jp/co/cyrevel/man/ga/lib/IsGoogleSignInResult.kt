/*
 * Matches activity results carrying request code 57, the code StartGoogleSignIn launches with.
 */
package jp.co.cyrevel.man.ga.lib

import io.reactivex.functions.Predicate
import me.syrara.app.support.ActivityResult

object IsGoogleSignInResult : Predicate<ActivityResult> {
  override fun test(it: ActivityResult) = it.requestCode == 57
}
