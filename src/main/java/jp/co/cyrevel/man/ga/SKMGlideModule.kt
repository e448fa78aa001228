/*
 * Declares the app-level Glide module so Glide registers this application's configuration.
 */
package jp.co.cyrevel.man.ga

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class SKMGlideModule: AppGlideModule()
