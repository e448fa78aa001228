/*
 * Property delegate that stores a Bitmap as a PNG file at path plus filename. Reading decodes the
 * file on every access and gives null when the file is missing. Assigning null deletes the file.
 */
package me.syrara.app.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.reflect.KProperty

class BitmapFileHelper(path: String, filename: String) {
  /**
   * The two parts are joined with no separator, so path must end with '/'.
   */
  private val path = "$path$filename"

  init {
    val dir = File(appContext.cacheDir.absolutePath + "/__at/")
    if (!dir.exists()) dir.mkdir()
  }

  private val file: File
    get() = File(path)

  operator fun getValue(thisRef: Any?, property: KProperty<*>): Bitmap? {
    return if (file.exists())
      BitmapFactory.decodeFile(file.path)
    else null
  }

  @Throws(IOException::class)
  operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Bitmap?) {
    if (value != null) {
      FileOutputStream(file).use { out ->
        value.compress(Bitmap.CompressFormat.PNG, 100, out)
      }
    } else {
      if (file.exists()) file.delete()
    }
  }
}
