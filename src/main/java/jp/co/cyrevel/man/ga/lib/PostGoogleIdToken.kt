/*
 * Sends the Google ID token and server auth code to the endpoint at LoginFragment.googleApiUrl and
 * returns the response as an observable. Each call builds its own OkHttp client and Retrofit
 * instance, so calls share no connection state.
 */
package jp.co.cyrevel.man.ga.lib

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import me.syrara.app.support.IS_DEBUG
import me.syrara.app.support.enqueue
import me.syrara.app.support.trace
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object PostGoogleIdToken : Function<GoogleAuthResult, Observable<LoginFragment.GoogleApiResponse>> {
  override fun apply(it: GoogleAuthResult): Observable<LoginFragment.GoogleApiResponse> {
    val retrofitBuilder = Retrofit.Builder()
    val okHttpBuilder = OkHttpClient.Builder()

    retrofitBuilder.baseUrl(LoginFragment.googleApiUrl)

    val logging = HttpLoggingInterceptor(::trace)
    // Debug builds log full request and response bodies through trace; other builds log only
    // request and response lines.
    logging.level = if (IS_DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
    okHttpBuilder.addInterceptor(logging).connectTimeout(30, TimeUnit.SECONDS)

    retrofitBuilder.client(okHttpBuilder.build())
    // Snake-case naming maps JSON such as access_token onto the Kotlin property accessToken.
    retrofitBuilder.addConverterFactory(GsonConverterFactory.create(
            GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
    retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    val call = retrofitBuilder.build().create(LoginFragment.GoogleApi::class.java)
            .postIdToken(it.idToken, it.code)
    return call.enqueue()
  }
}
