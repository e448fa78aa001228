package jp.co.cyrevel.man.ga.view

internal  class ReproTrackAddToCartHandler(private val receiver : ReproDecision.Companion) : Function2<UriChain, ReproDecision.Data?, Unit?> {
    override fun invoke (p1 : UriChain, data : ReproDecision.Data?) : Unit? {
        return receiver.trackAddToCart(p1, data)
    }
}
