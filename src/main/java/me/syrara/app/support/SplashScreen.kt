/*
 * Fetches splash images from the API, stores each as an image file plus a JSON metadata file in a
 * cache folder, and later picks one whose date window includes now. downloadImage skips test-mode
 * entries and names already recorded, loads each bitmap with Glide off the main thread, then on
 * the main thread records the name and calls saveImage. loadImage scans the .meta files from
 * getAllFiles, parses each, and decodes the sibling .bmp for the first in-date entry. The files
 * list of names is shared state written by both paths.
 */
package me.syrara.app.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.bumptech.glide.Glide
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.util.Date

object SplashScreen {

  /**
   * Names of images already fetched, taken from each entry's description; null is treated as an
   * empty list wherever it is read.
   */
  private var files by sp("KEY_SPLASH_FILES", listOf<String>())

  private val PATH = "${appContext.cacheDir.absolutePath}/splashscreen/"

  fun downloadImage(context: Context) {

    enqueue(API.getSplashScreen())
        .subscribeBy(onError = { errorlog(it) }, onNext = { res ->
          val imgs = files ?: listOf()

          files = mutableListOf<String>().also {
            it.addAll(imgs)
            res.data?.forEach { data ->
              // 只处理非测试模式的图片
              if (false == data.payload?.testMode)
                unwrap(data.image, data.description) { url, imgName ->

                  // 下载过的图片不再下载
                  if (it.contains(imgName))
                    return@unwrap

                  // 使用 Glide 下载下来，然后保存
                  val requestManager = Glide.with(context)
                  val target = requestManager.asBitmap()
                      .load(url)
                      .submit()

                  // The blocking get() runs on io. The name is recorded and saved on the main
                  // thread, and the Glide target is released once it completes or fails.
                  Observable.just(target)
                      .subscribeOn(Schedulers.io())
                      .map { it.get() }
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribeBy(
                          onNext = { bitmap ->
                            files = (files ?: listOf()) + imgName
                            saveImage(bitmap, data)
                          },
                          onError = { errorlog(it); requestManager.clear(target) },
                          onComplete = { requestManager.clear(target) }
                      )
                }
            }
          }
        })
  }

  data class SplashImageInfo(val meta: SplashScreenResponse.SplashScreenData, val bitmap: Bitmap) {
    fun loadInto(view: ImageView) {
      Glide.with(view).load(bitmap).into(view)
    }
  }

  fun loadImage(): SplashImageInfo? {
    val imgs = (files ?: listOf()).toMutableList()

    getAllFiles().forEach {

      // 检查文件是不是有效的 SplashScreen 信息
      val data = FileReader(it.path).use { reader ->
        GSON.fromJson(
            reader,
            SplashScreenResponse.SplashScreenData::class.java)
      } ?: return@forEach

      // 检查图片是否在有效时间内
      val isIn = unwrap(data.startDate, data.endDate) { start, end ->
        Date().between(start = start, end = end)
      }

      // A null isIn is handled the same as false, so the name is dropped from the list.
      if (isIn == true) {
        // 有效时间直接返回
        imgs.add(it.name)
        // Returns at the first in-date entry, so later meta files are not examined and files is
        // not reassigned on this path.
        return SplashImageInfo(data, BitmapFactory.decodeFile(
            // meta => bmp
            it.path.replace(".meta", ".bmp")))
      } else {
        imgs.remove(it.name)
      }
    }
    // Reached only when no entry was in date; every name checked along the way has been removed.
    files = imgs
    return null
  }

  private fun saveImage(image: Bitmap, meta: SplashScreenResponse.SplashScreenData): String? {
    var savedPath: String? = null
    val imgName = "${meta.description}.bmp"
    val path = File(PATH)
    // Returns null when the folder neither exists nor can be created.
    if (path.exists() || path.mkdirs()) {
      val img = File(path, imgName)
      val metaFile = File(path, "${meta.description}.meta")
      // The description becomes part of the file name, so a value like ../x would resolve outside
      // PATH; such entries are not written.
      if (!isInside(path, img) || !isInside(path, metaFile))
        return null
      savedPath = img.absolutePath
      FileOutputStream(img).use {
        image.compress(Bitmap.CompressFormat.JPEG, 100, it)
      }
      FileWriter(metaFile).use {
        GSON.toJson(meta, it)
      }
    }
    return savedPath
  }

  /**
   * The separator is appended so a sibling such as /cache/splashscreen2/a does not count as inside
   * /cache/splashscreen.
   */
  private fun isInside(base: File, file: File): Boolean =
    file.canonicalPath.startsWith(base.canonicalPath + File.separator)

  private fun getAllFiles(dirPath: String = PATH, type: String = "meta"): List<FileInfo> {
    val dir = File(dirPath)
    if (!dir.exists())
      return listOf()

    // listFiles can return null, for example on an I/O error, and that case yields an empty list.
    return dir.listFiles()
        ?.filter { it.isFile && it.name.endsWith(type) }
        ?.map { FileInfo(it.name, it.absolutePath) } ?: listOf()
  }

  /**
   * Date.compareTo gives negative, zero or positive. With start < now < end both factors are
   * negative, so the product is positive and the result is true. When now is after end, a negative
   * times a positive gives false. Equality with either bound gives zero, which is true, and
   * swapped bounds give the same result.
   */
  private fun Date.between(start: Date, end: Date): Boolean =
    if ((start.compareTo(this) * compareTo(end)) >= 0)
      true
    else
      false

  private data class FileInfo(val filename: String, val path: String) {
    /**
     * Strips the extension, so spring.meta gives spring, the form that is stored in files.
     */
    val name: String = filename.substring(0, filename.lastIndexOf('.'))
    fun file(): File = File(path)
  }
}
