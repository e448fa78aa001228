/*
 * Wraps ReproDecision.Companion.enableRecording as a two-argument function, passing the chain and
 * nullable data straight through.
 */
package jp.co.cyrevel.man.ga.view

internal  class ReproEnableRecordingHandler(private val receiver : ReproDecision.Companion) : Function2<UriChain, ReproDecision.Data?, Unit> {
    override fun invoke (chain : UriChain, data : ReproDecision.Data?) {
        return receiver.enableRecording(chain, data)
    }
}
