package unnamed

import me.syrara.app.ad.AdSettingManager

/**
 * Loads the ads the stored ad settings name (GAD interstitial, AMoAd); called right after
 * AdSettingManager.request() has stored them.
 */
fun reloadAd() = AdSettingManager.load()
