package jp.co.cyrevel.man.ga.lib

import com.facebook.CallbackManager

object LoginFragmentFacebookCallbackManagerClosure2 : () -> CallbackManager {
  override fun invoke() : CallbackManager = CallbackManager.Factory.create()
}
