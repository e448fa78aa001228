package me.syrara.app.support

/** The support layer's Application for its tests (the app's own one starts the whole app). */
class SupportTestApp : AbstractApp()
