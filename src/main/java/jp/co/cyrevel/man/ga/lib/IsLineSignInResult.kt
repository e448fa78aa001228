package jp.co.cyrevel.man.ga.lib

import io.reactivex.functions.Predicate
import me.syrara.app.support.ActivityResult

object IsLineSignInResult : Predicate<ActivityResult> {
  // 19: request code of the LINE sign-in activity
  override fun test(it: ActivityResult) = it.requestCode == 19
}
