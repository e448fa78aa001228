package jp.co.cyrevel.man.ga.view

internal  class ReproDisableRecordingHandler(private val receiver : ReproDecision.Companion) : Function2<UriChain, ReproDecision.Data?, Unit> {
    override fun invoke (p1 : UriChain, data : ReproDecision.Data?) {
        return receiver.disableRecording(p1, data)
    }
}
