/*
 * Builds a new PaymentFragmentUI on each call, so it can serve as a factory function.
 */
package me.syrara.app.payment

object PaymentFragmentUIFactory : () -> PaymentFragmentUI
{
    override fun invoke() = PaymentFragmentUI()
}
