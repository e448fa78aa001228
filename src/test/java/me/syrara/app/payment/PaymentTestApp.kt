package me.syrara.app.payment

import me.syrara.app.support.AbstractApp

/** The coin screen's Application for its tests (the app's own one starts the whole app). */
class PaymentTestApp : AbstractApp()
