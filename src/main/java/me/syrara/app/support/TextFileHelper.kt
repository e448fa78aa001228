/*
 * Reads and writes one whole text file, either directly through text or as a property delegate
 * whose get and set forward to text. Construction tries to create a fixed cache subfolder and the
 * directory named by the path argument, logging instead of throwing on failure. Reads give null
 * when the file is missing or reading throws.
 */
package me.syrara.app.support

import java.io.File
import kotlin.reflect.KProperty

/** Text file stored at `path + filename`; a null value deletes the file.
 */
class TextFileHelper(path: String, filename: String) {

    internal val file: File
        get() = File(path)

    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): String? = text
    operator fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: String?
    ) { text = value }

    private val path = path + filename
    var text: String?
        get() = tryOrNull {
            var result: String? = null
            if (file.exists()) {
                // Buffer sized from the file length and filled by a single read; the bytes decode
                // with the platform default charset.
                val bytes = ByteArray(file.length().toInt())
                file.inputStream().use { fis -> fis.read(bytes) }
                result = String(bytes)
            }
            result
        }

        set(value) = value?.let {
            it.toByteArray().let { byte ->
                file.outputStream().use { fos -> fos.write(byte) }
            }
        } ?: run {
            if (file.exists()) {
                file.delete()
            }
        }

    init {
        try {
            File(appContext.cacheDir.absolutePath + "/__at/").also { if (!it.exists()) it.mkdir() }
            createFolder(path)
        } catch (e: Exception) {
            errorlog(e)
        }
    }

    /**
     * Creates missing parents recursively before this directory; returns false once any mkdir
     * fails and true if it already exists.
     */
    private fun createFolder(path: String): Boolean {
        val file = File(path)
        if (!file.parentFile!!.exists()) {
            if (createFolder(file.parentFile!!.absolutePath)) {
            } else return false
        }

        return if (!file.exists()) {
            if (file.mkdir()) {
                true
            } else false
        } else {
            true
        }
    }
}
