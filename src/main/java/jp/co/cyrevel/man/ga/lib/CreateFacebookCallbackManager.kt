/*
 * Supplies a new Facebook callback manager from the SDK factory on each invocation.
 */
package jp.co.cyrevel.man.ga.lib

import com.facebook.CallbackManager

object CreateFacebookCallbackManager : () -> CallbackManager {
  override fun invoke() : CallbackManager = CallbackManager.Factory.create()
}
