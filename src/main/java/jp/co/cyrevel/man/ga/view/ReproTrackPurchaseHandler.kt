/*
 * Wraps ReproDecision.Companion.trackPurchase as a two-argument function and returns its nullable
 * Unit result unchanged.
 */
package jp.co.cyrevel.man.ga.view

internal  class ReproTrackPurchaseHandler(private val receiver : ReproDecision.Companion) : Function2<UriChain, ReproDecision.Data?, Unit?> {
    override fun invoke (chain : UriChain, data : ReproDecision.Data?) : Unit? {
        return receiver.trackPurchase(chain, data)
    }
}
