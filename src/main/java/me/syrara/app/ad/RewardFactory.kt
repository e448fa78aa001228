/*
 * Builds a Scheme__showAd reward from a group id and a unit id.
 */
package me.syrara.app.ad

internal object RewardFactory : (String, String) -> AdSettingManager.Reward {
    override fun invoke(groupId: String, unitId: String): AdSettingManager.Reward {
        return AdSettingManager.Reward(true, AdSettingManager.AdTags.Scheme__showAd, groupId, unitId)
    }
}
