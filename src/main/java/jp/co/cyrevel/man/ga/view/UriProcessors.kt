/*
 * Holds the URL decisions for comic viewer links, history viewer links, login, logout, signup,
 * payment and prefixing, and the path parsing that comic viewer links need. Each block-built
 * Decision reads url and then does one of three things: it schedules screen work through
 * runWhenDecide and calls cancel with a reason, it calls allow, or it returns with no verdict. The
 * two String helpers at the end turn a viewer path into a ComicViewerMeta.
 */
package jp.co.cyrevel.man.ga.view

import android.os.Bundle
import jp.co.cyrevel.man.ga.comic.ComicViewerFragment
import jp.co.cyrevel.man.ga.comic.ComicViewerMeta
import jp.co.cyrevel.man.ga.lib.AccountMgr
import jp.co.cyrevel.man.ga.lib.LoginFragment
import jp.co.cyrevel.man.ga.lib.LoginType
import me.syrara.app.support.LogicImperfection
import me.syrara.app.support.URL_LOGIN_FACEBOOK
import me.syrara.app.support.URL_LOGIN_GOOGLE
import me.syrara.app.support.URL_LOGIN_LINE
import me.syrara.app.support.URL_LOGIN_MANGAZENKAN
import me.syrara.app.support.URL_LOGIN_TWITTER
import me.syrara.app.support.URL_LOGIN_YAHOO
import me.syrara.app.support.errorlog
import me.syrara.app.support.logTrace

val openBookViewerDecision = Decision {
  val path = url.path
  // If parsing returns null, nothing is scheduled and no verdict is given.
  if (path != null && path.isComicViewerUrlPath()) {
    path.getComicViewerMeta().logTrace()?.let { meta ->
      runWhenDecide { ctx ->
        ComicViewerFragment.start(ctx, meta, Bundle()) {
          putAll(ComicViewerFragment.createBundle(meta))
        }
      }
      cancel(UriChain.Reason.OpenBookViewer)
    }
  }
}

val openHistoryBookViewerDecision = Decision {
  val path = url.path
  // Paths starting with ht fail isComicViewerUrlPath, which tests only t and st, so those history
  // links reach this decision.
  if (path != null && (path.startsWith("/mobileapp/android/bv/ht") || path.startsWith("/bv/ht"))) {
    allow(UriChain.Reason.OpenHistoryBookViewer)
  }
}

val prefixUrlDecision = Decision(AddMobileAppPrefix)

val signupDecision = Decision(OpenSignupInBrowser)

val loginDecision = Decision {
  val url = this.url.toString()
  // The first matching prefix wins, and its branch queues a LoginFragment screen of the matching
  // LoginType.
  when {
    url.startsWith(URL_LOGIN_TWITTER) -> {
      runWhenDecide { ctx ->
        CommonActivity.start(ctx, LoginFragment.createBundle(LoginType.TWITTER))
      }
    }
    url.startsWith(URL_LOGIN_GOOGLE) -> {
      runWhenDecide { ctx ->
        CommonActivity.start(ctx, LoginFragment.createBundle(LoginType.GOOGLE))
      }
    }
    url.startsWith(URL_LOGIN_FACEBOOK) -> {
      runWhenDecide { ctx ->
        CommonActivity.start(ctx, LoginFragment.createBundle(LoginType.FACEBOOK))
      }
    }
    url.startsWith(URL_LOGIN_MANGAZENKAN) -> {
      runWhenDecide { ctx ->
        CommonActivity.start(ctx, LoginFragment.createBundle(LoginType.MANGAZENKAN))
      }
    }
    url.startsWith(URL_LOGIN_YAHOO) -> {
      runWhenDecide { ctx ->
        CommonActivity.start(ctx, LoginFragment.createBundle(LoginType.YAHOO))
      }
    }
    url.startsWith(URL_LOGIN_LINE) -> {
      runWhenDecide { ctx ->
        CommonActivity.start(ctx, LoginFragment.createBundle(LoginType.LINE))
      }
    }
    else -> {
      // A URL that is not a login URL leaves without calling cancel.
      return@Decision
    }
  }
  cancel(UriChain.Reason.Login)
}

val logoutDecision = Decision {
  val url = this.url.toString()
  if (url.startsWith("https://www.comics-app.example/logout")) {
    // Logout runs at once while the decision is evaluated, not later through runWhenDecide.
    AccountMgr.logout()
    cancel(UriChain.Reason.Logout)
  }
}

val paymentDecision = Decision(OpenPaymentScreen)

fun String.isComicViewerUrlPath() =
  startsWith("/mobileapp/android/bv/t")
      || startsWith("/bv/t")
      || startsWith("/mobileapp/android/bv/st")
      || startsWith("/bv/st")

fun String.getComicViewerMeta(): ComicViewerMeta? {

  // Returns the path segment that follows the given tag, or null when the tag is absent
  fun List<String>.pickupId(tag: String) = indexOf(tag)
    .let { if (0 <= it) get(it + 1) else null }

  // For example, /mobileapp/android/bv/t/123/v/2/p/5 becomes [t, 123, v, 2, p, 5], which gives id
  // 123, volume 2, session 1, page 5 and isTrial true.
  val fragmentList = split("/")
    .filter { it != "" }
    .filter { it != "mobileapp" }
    .filter { it != "android" }
    .filter { it != "bv" }

  try {
    // When both tags are present, t is used before st.
    val id = fragmentList.pickupId("t") ?: fragmentList.pickupId("st") ?: throw
    LogicImperfection("wrong url: $this at checking for t/st")
    // A missing tag gives 1. A non-numeric value, or a tag with no following segment, throws
    // inside the try and ends in null.
    val volumeNo = fragmentList.pickupId("v")?.toInt() ?: 1
    val sessionNo = fragmentList.pickupId("s")?.toInt() ?: 1
    val pageNo = fragmentList.pickupId("p")?.toInt() ?: 1
    // Here t is also checked first, so a path holding both tags counts as a trial.
    val isTrial = when {
      fragmentList.contains("t") -> true
      fragmentList.contains("st") -> false
      else -> throw LogicImperfection("wrong url: $this at checking for t/st")
    }
    return ComicViewerMeta(id, volumeNo, sessionNo, pageNo, isTrial)
  } catch (e: Exception) {
    "wrong url: $this".errorlog()
    e.errorlog()
    return null
  }
}
