/*
 * Runs a UriChain step only while the chain is undecided, returning the chain.
 */
package jp.co.cyrevel.man.ga.view

open class Decision(private val makeDecision: UriChain.()->Unit) {

    operator fun invoke(chain: UriChain) = chain.apply { if (!decided()) makeDecision(chain) }
}
