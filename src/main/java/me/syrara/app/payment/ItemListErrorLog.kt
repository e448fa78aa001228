package me.syrara.app.payment

import me.syrara.app.support.errorlog

object PaymentFragmentOnViewCreatedClosure2 : Function1<Any?, Unit>
{
    override fun invoke(p1: Any?)
    {
        errorlog(p1)
    }
}
