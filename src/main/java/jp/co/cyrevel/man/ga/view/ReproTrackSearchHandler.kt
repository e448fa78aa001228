/*
 * Wraps ReproDecision.Companion.trackSearch as a two-argument function and returns its nullable
 * Unit result unchanged.
 */
package jp.co.cyrevel.man.ga.view

internal  class ReproTrackSearchHandler(private val receiver : ReproDecision.Companion) : Function2<UriChain, ReproDecision.Data?, Unit?> {
    override fun invoke (chain : UriChain, data : ReproDecision.Data?) : Unit? {
        return receiver.trackSearch(chain, data)
    }
}
