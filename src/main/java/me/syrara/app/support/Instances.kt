/*
 * App-wide instances: the TABLE_COMMON preferences, the same table sp() defaults to, and a
 * Crashlytics object; SP needs appContext ready when first read.
 */
package me.syrara.app.support

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.crashlytics.android.Crashlytics

val SP: SharedPreferences = appContext.getSharedPreferences("TABLE_COMMON", Context.MODE_PRIVATE)
@SuppressLint("StaticFieldLeak")
val crashlytics = Crashlytics()
