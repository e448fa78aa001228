/*
 * Declares the Retrofit endpoints the app calls on its backend, each returning an RxJava
 * Observable of a parsed response type. @Path arguments fill URL segments, @Query arguments become
 * query parameters, and POSTs marked @FormUrlEncoded send their @Field arguments as form data.
 * Device auth and login, coin consumption, coupon creation, purchase ordering and receipt posting,
 * and video rewards are each a single call here, so any order between them is kept by callers.
 */
package me.syrara.app.support

import io.reactivex.Observable
import kotlin.ReplaceWith
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AndroidApi {

    @GET("mobileapp/android/v2/ai")
    fun getAdInventory(): Observable<AdInventoryResponse>

    /**
     * The free argument is joined to the literal t with no slash between, so passing "x" yields
     * the segment xt in .../books/xt/v/... rather than its own segment.
     */
    @GET("mobileapp/android/v1/books/{free}t/{titleCode}/v/{volumeId}/s/{storyNum}/p/{pageNum}")
    fun getBookPages(
        @Path("free") free: String,
        @Path("titleCode") titleCode: String,
        @Path("volumeId") volumeId: Int,
        @Path("storyNum") storyNum: Int,
        @Path("pageNum") pageNum: Int
    ): Observable<BookViewerResponse>

    /**
     * The count argument goes out under the query name server, and numOfPages is -1 unless a
     * Kotlin caller supplies it.
     */
    @GET("mobileapp/android/api/free/viewer/pageload/")
    fun getFreeReadHistory(
        @Query("story_number") storyNumber: Int,
        @Query("title_code") titleCode: String,
        @Query("volume_id") volumeId: Int,
        @Query("page_number") pageNum: Int,
        @Query("server") count: Int,
        @Query("num_of_pages") numOfPages: Int = -1
    ): Observable<Any>

    @GET("mobileapp/android/v1/logout")
    fun getLogout(): Observable<Unit>

    @GET("mobileapp/android/v2/messages/count")
    fun getMessageCounts(): Observable<MessageCountResponse>

    /**
     * Same query shape as getFreeReadHistory on the non-free path; the result is typed Any, so no
     * response model is bound.
     */
    @GET("mobileapp/android/api/viewer/pageload/")
    fun getReadHistory(
        @Query("story_number") storyNumber: Int,
        @Query("title_code") titleCode: String,
        @Query("volume_id") volumeId: Int,
        @Query("page_number") pageNum: Int,
        @Query("server") count: Int,
        @Query("num_of_pages") numOfPages: Int = -1
    ): Observable<Any>

    @GET("mobileapp/android/v2/splash")
    fun getSplashScreen(): Observable<SplashScreenResponse>

    @GET("mobileapp/android/v1/status")
    fun getStatus(): Observable<StatusResponse>

    @GET("mobileapp/android/v1/search/suggest")
    fun getSuggest(@Query("w") keyword: String): Observable<SuggestResponse>

    @GET("mobileapp/android/v1/search/tags")
    fun getTags(): Observable<SearchTagResponse>

    /**
     * titleCode and volumeId are sent twice, once in the path and again as the form fields
     * title_code and volume_serial_number, so callers pass each value for both.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v1/coin/consume/t/{titleCode}/v/{volumeId}/s/{storyNum}")
    fun postConsumeCoin(
        @Path("titleCode") titleCode: String,
        @Path("volumeId") volumeId: Int,
        @Path("storyNum") storyNum: Int,
        @Field("title_code") fieldTitleCode: String,
        @Field("volume_serial_number") fieldVolumeId: Int
    ): Observable<ApiResponse>

    /**
     * advertiseId may be null, and Retrofit then leaves the advertise_id field out of the form
     * body.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v1/coupon/donki/create")
    fun postCreateCoupon(
        @Field("did") deviceId: String,
        @Field("carrierName") carrierName: String,
        @Field("mobileCountryCode") mobileCountryCode: String,
        @Field("mobileNetworkCode") mobileNetworkCode: String,
        @Field("isoCountryCode") isoCountryCode: String,
        @Field("systemVersion") systemVersion: String,
        @Field("deviceModel") deviceModel: String,
        @Field("platform") platform: String,
        @Field("fcm_token_id") fcmTokenId: String,
        @Field("advertise_id") advertiseId: String?
    ): Observable<CreateCouponResponse>

    /**
     * A bare POST with no parameters, so it needs no form encoding annotation.
     */
    @POST("mobileapp/android/v1/iap/purchase/order")
    fun postCreateOrder(): Observable<OrderResponse>

    /**
     * Posts the device id as did; postDeviceLogin uses the same did field name alongside uid.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v2/device/auth")
    fun postDeviceAuth(@Field("did") rawDeviceId: String): Observable<DeviceAuthResponse>

    @FormUrlEncoded
    @POST("mobileapp/android/v1/device/info")
    fun postDeviceInfo(
        @Field("carrierName") carrierName: String,
        @Field("mobileCountryCode") mobileCountryCode: String,
        @Field("mobileNetworkCode") mobileNetworkCode: String,
        @Field("isoCountryCode") isoCountryCode: String,
        @Field("systemVersion") systemVersion: String,
        @Field("deviceModel") deviceModel: String,
        @Field("platform") platform: String,
        @Field("fcm_token_id") fcmTokenId: String,
        @Field("advertise_id") advertiseId: String?
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("mobileapp/android/v2/device/login")
    fun postDeviceLogin(
        @Field("did") encryptedDeviceId: String,
        @Field("uid") userId: String
    ): Observable<DeviceLoginResponse>

    /**
     * The email value is sent under the field name username.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v2/login/email")
    fun postEmailLogin(
        @Field("username") email: String,
        @Field("password") password: String
    ): Observable<LoginResponse>

    @POST("mobileapp/android/v1/iap/purchase")
    fun postIAPItemList(): Observable<IAPResponse>

    @Deprecated(
        message = "use postLoginV2 instead",
        replaceWith = ReplaceWith("postLoginV2(backend, token, secret)")
    )
    @FormUrlEncoded
    @POST("mobileapp/android/v1/oauth/{backend}/")
    fun postLogin(
        @Path("backend") backend: String,
        @Field("oauth_token") token: String,
        @Field("oauth_token_secret") secret: String
    ): Observable<LoginResponse>

    /**
     * Takes the same arguments as the deprecated postLogin but returns the base ApiResponse
     * instead of LoginResponse.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v2/oauth/{backend}/")
    fun postLoginV2(
        @Path("backend") backend: String,
        @Field("oauth_token") token: String,
        @Field("oauth_token_secret") secret: String
    ): Observable<ApiResponse>

    /**
     * The Boolean is sent as its string form, true or false.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v1/iap/purchase/token")
    fun postReceipt(
        @Field("test") isDebug: Boolean,
        @Field("order_id") orderId: String,
        @Field("receipt") receipt: String,
        @Field("signature") signature: String
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("mobileapp/android/v1/iap/purchase/receipt/record")
    fun postReceiptAnyway(@Field("receipt") receipt: String): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("mobileapp/android/v1/report/log")
    fun postReportLog(
        @Field("level") level: Int,
        @Field("group_code") groupCode: String,
        @Field("message") message: String
    ): Observable<ApiResponse>

    @FormUrlEncoded
    @POST("mobileapp/android/v1/transfer/from_user_code")
    fun postTransferData(@Field("user_code") userCode: String): Observable<ApiResponse>

    /**
     * Overload that sends only group_id and unit_id to the same reward endpoint as the longer
     * form.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v1/reward/done")
    fun postVideoReward(
        @Field("group_id") groupId: String,
        @Field("unit_id") unitId: String
    ): Observable<ApiResponse>

    /**
     * story and page default to 0, but free has no default and follows them, so a caller that
     * skips story or page must pass free by name.
     */
    @FormUrlEncoded
    @POST("mobileapp/android/v1/reward/done")
    fun postVideoReward(
        @Field("group_id") groupId: String,
        @Field("unit_id") unitId: String,
        @Field("title_code") titleCode: String,
        @Field("volume") volume: Int,  // NOTE: NOT "volume_id"
        @Field("story") story: Int = 0,
        @Field("page") page: Int = 0,
        @Field("free") free: Boolean
    ): Observable<ApiResponse>
}

/**
 * Returns the top-level API value typed as this interface.
 */
fun getAPI(): AndroidApi = API
