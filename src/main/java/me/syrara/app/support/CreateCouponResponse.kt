/*
 * Holds the coupon-issuing API's JSON reply as four nullable strings that default to null, on top
 * of ApiResponse.
 */
package me.syrara.app.support

/**
 * クーポンを発行するAPIから返されるJSONの対応クラス。
 */
class CreateCouponResponse : ApiResponse() {
    var uid: String? = null
    var url: String? = null
    var password: String? = null
    var reason: String? = null
}
