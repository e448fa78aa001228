package jp.co.cyrevel.man.ga.lib

import io.reactivex.functions.Function

object LoginFragmentAttachWebViewClosure1x1 : Function<String, AuthData> {
  override fun apply(it: String) = AuthData("mangazenkan", it, null)
}
