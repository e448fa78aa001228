/*
 * An Rx map step that stores each inventory response in AdSettingManager.responseRawData and
 * passes it downstream unchanged.
 */
package me.syrara.app.ad

import io.reactivex.functions.Function

import me.syrara.app.support.AdInventoryResponse

internal object AdInventoryKeeper : Function<AdInventoryResponse, AdInventoryResponse> {
    override fun apply(it: AdInventoryResponse): AdInventoryResponse {
        AdSettingManager.responseRawData = it
        return it
    }
}
