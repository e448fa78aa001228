package jp.co.cyrevel.man.ga.view

internal  class ReproEnableRecordingHandler(private val receiver : ReproDecision.Companion) : Function2<UriChain, ReproDecision.Data?, Unit> {
    override fun invoke (p1 : UriChain, data : ReproDecision.Data?) {
        return receiver.enableRecording(p1, data)
    }
}
