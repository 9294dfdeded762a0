package com.valrino.PathPixLib

import java.io.File

/** The app's private folders ("saves", "thumbs", "pics"), created on first use. */
object FileStore {
    private val dirs = HashMap<String, File>()

    /** The folder of the running application; one left from an earlier application is replaced. */
    fun dir(name: String): File {
        val files = PPApplication.getInstance().filesDir
        val dir = dirs[name]
        if (dir != null && dir.parentFile == files) return dir
        return File(files, name).apply {
            mkdirs()
            dirs[name] = this
        }
    }

    fun release() {
        dirs.clear()
    }
}
