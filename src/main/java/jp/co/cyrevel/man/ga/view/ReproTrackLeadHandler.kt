package jp.co.cyrevel.man.ga.view

internal  class ReproTrackLeadHandler(private val receiver : ReproDecision.Companion) : Function2<UriChain, ReproDecision.Data?, Unit?> {
    override fun invoke (p1 : UriChain, data : ReproDecision.Data?) : Unit? {
        return receiver.trackLead(p1, data)
    }
}
