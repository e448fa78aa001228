/*
 * Runs a coin-purchase screen: it loads the purchasable item list from the API into a list whose
 * adapter holds the billing manager, and reacts to billing callbacks. Each updated purchase has
 * its receipt posted to the server with the persisted order id, and the purchase is consumed once
 * the server accepts it. When consumption finishes, a passed title and volume lead to a coin-spend
 * request and the comic viewer; without them the activity closes. The billing manager and adapter
 * are built lazily, and dispose releases the billing manager.
 */
package me.syrara.app.payment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.android.billingclient.api.Purchase

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.repro.android.Repro

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoContext

import me.syrara.app.support.API
import me.syrara.app.support.AbstractFragment
import me.syrara.app.support.FRAGMENT
import me.syrara.app.support.IABException
import me.syrara.app.support.ObjectAlreadyReleasedException
import me.syrara.app.support.UIException
import me.syrara.app.support.CommonViewIntent
import me.syrara.app.support.createInfoDialog
import me.syrara.app.support.disposedBy
import me.syrara.app.support.enqueue
import me.syrara.app.support.errorHandler
import me.syrara.app.support.errorlog
import me.syrara.app.support.getWaitDialog
import me.syrara.app.support.sp
import me.syrara.app.support.trace
import me.syrara.app.support.unwrap

class PaymentFragment : AbstractFragment(), BillingManager.BillingUpdatesListener {
  // arguments
  private val titleCode: String? by args("ARG_TITLE_CODE", null)
  /**
   * Title code, volume and story number all default to null when the bundle lacks them.
   */
  private val volumeId: Int? by args("ARG_VOLUME_ID", null)
  internal val storyNum: Int? by args("ARG_STORY_NUM", null)

  // properties
  internal val ui: PaymentFragmentUI by lazy(PaymentFragmentUIFactory)
  /**
   * Building the adapter throws if the fragment is no longer attached to a context.
   */
  internal val adapter: Adapter by lazy {
    context?.let { Adapter(it, manager) } ?: throw ObjectAlreadyReleasedException(Context::class)
  }
  internal val manager: BillingManager by lazy {
    BillingManager(activity, this@PaymentFragment)
  }
  /**
   * The order id lives in shared preferences with an empty default, which the receipt step treats
   * the same as missing.
   */
  internal var orderId: String? by sp("KEY_ORDER_ID", "")
  internal val waitingDialog by lazy { activity?.let { it.getWaitDialog() } }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    showClose()
    // A failed item-list request is resubscribed up to five times before the error logger sees it.
    API.postIAPItemList()
      .enqueue()
      .retry(5)
      .subscribeBy(
        onError = ItemListErrorLog,
        onNext = ItemListReceiver(this)
      )
      .disposedBy(disposeBag)

    Repro.track("【画面】コイン購入")
  }

  override fun createContentView(): LinearLayout? {
    return context?.let {
      ui.createView(AnkoContext.create(it, this@PaymentFragment, false)).apply {
        ui.recycler.adapter = adapter
      }
    }
  }

  override fun isDisposed(): Boolean = disposeBag.isDisposed

  override fun dispose() {
    manager.destroy()
  }

  override fun onBillingClientSetupFinished() {
    trace("onBillingClientSetupFinished")
  }

  override fun onConsumeFinished(token: String?, result: Int) {
    trace("onConsumeFinished($token, $result)")
    waitingDialog?.dismiss()
    // With no title or volume there is nothing to spend coins on, so the screen simply closes.
    if (titleCode == null || volumeId == null) {
      activity?.finish()
    } else {
      // A missing story number falls back to 1, matching createBundle.
      titleCode.unwrap(volumeId) { t, v ->
        API.postConsumeCoin(t, v, storyNum ?: 1, t, v)
          .enqueue()
          .subscribeBy(
            onError = ::errorlog,
            onNext = { response ->
              if (response.success == true) {
                this@PaymentFragment.startActivity(with(Bundle()) {
                  putString("ARG_TYPE", FRAGMENT.COMIC_VIEWER)
                  putString("ARG_TITLE_CODE", t)
                  putInt("ARG_VOLUME_ID", v)
                  putInt("ARG_STORY_NUM", storyNum ?: 1)
                  putInt("ARG_PAGE_NUM", 1)
                  putBoolean("ARG_FREE", false)
                  CommonViewIntent(this)
                })
                activity?.finish()
              } else {
                activity?.let {
                  // A blank or absent server message is replaced by fixed text, and confirming the
                  // dialog closes the activity.
                  it.errorHandler(UIException.err(response.message?.takeIf { it.isNotBlank() } ?: "コイン消費に失敗しました。"))
                      ?.onPositive { d, _ ->
                        d.dismiss()
                        activity?.finish()
                      }
                      ?.show()
                }
              }
            }
          )
          .disposedBy(disposeBag)
      }
    }
  }

  override fun onPurchasesUpdated(purchases: MutableList<Purchase>?) {
    purchases?.map { p ->
      waitingDialog?.show()
      // A null or empty stored order id throws IABException here, before any receipt is sent for
      // that purchase.
      API.postReceipt(false, orderId?.takeIf { it.isNotEmpty() } ?: throw IABException("order_id not found"), p.originalJson, p.signature)
        .enqueue()
        .retry(5)
        .subscribeBy(
          onError = ReceiptResend(p, this),
          onNext = { response ->
            trace(response)
            if (response.success == true) {
              // Consuming only after the server accepts the receipt means a rejected receipt
              // leaves the purchase unconsumed.
              manager.consumeAsync(p.purchaseToken)
              // Clearing the order id means a later purchase without a new order id fails at the
              // receipt step.
              orderId = null
              Repro.track("【完了】コイン購入")
            } else {
              trace(response.message)
            }
          }
        )
        .disposedBy(disposeBag)

      // dismiss the waiting dialog after 5 seconds
      Observable.just(waitingDialog)
        .delay(5, TimeUnit.SECONDS)
        .subscribe(WaitingDialogDismiss)
    } ?: activity?.createInfoDialog { content(R.string.purchase_cancelled).show() }
  }

  companion object : AbstractFragment.Factory {
    override val TYPE = FRAGMENT.PAYMENT

    override fun invoke(bundle: Bundle) = PaymentFragment().also { it.arguments = bundle }

    fun createBundle(): Bundle = Bundle().apply {
      putString("ARG_TYPE", TYPE)
    }

    /**
     * This overload adds the title, volume and story number to the base bundle, with a null story
     * stored as 1.
     */
    fun createBundle(titleCode: String, volume: Int, storyNum: Int?): Bundle = createBundle().apply {
      putString("ARG_TITLE_CODE", titleCode)
      putInt("ARG_VOLUME_ID", volume)
      putInt("ARG_STORY_NUM", storyNum ?: 1)
    }
  }
}
