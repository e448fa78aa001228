/*
 * Rewrites every outgoing request: each OPTIONAL_HEADER pair is added both as a query parameter
 * and as a header, app_timestamp in epoch milliseconds is appended, and User-Agent is set to a
 * fixed string.
 */
package me.syrara.app.support

import okhttp3.Interceptor
import okhttp3.Response
import java.util.Date

/**
 * DeviceInfoInterceptor
 *
 * アプリに必要なデバイス情報をリクエストに付与する
 * （ヘッダ・リクエストパラメータ）
 */
object DeviceInfoInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val requestBuilder = chain.request().newBuilder()
        val urlBuilder = chain.request().url().newBuilder()

        for ((k, v) in OPTIONAL_HEADER) {
            urlBuilder.addQueryParameter(k, v)
            requestBuilder.addHeader(k, v)
        }

        // add timestamp
        val timestamp = Date().time
        urlBuilder.addQueryParameter("app_timestamp", timestamp.toString())

        requestBuilder.url(urlBuilder.build())
        // header() replaces any existing User-Agent, unlike addHeader above.
        requestBuilder.header("User-Agent", "SKM Android v5.1.0 Build 14001")

        return chain.proceed(requestBuilder.build())
    }
}
