package me.syrara.app.payment

object PaymentFragmentUiClosure2 : () -> PaymentFragmentUI
{
    override fun invoke() = PaymentFragmentUI()
}
