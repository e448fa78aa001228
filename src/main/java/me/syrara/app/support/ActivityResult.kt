/*
 * Bundles an activity's request code, result code and optional returned Intent into one value.
 */
package me.syrara.app.support

import android.content.Intent

data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)
