package com.valrino.PathPixLib

import java.io.File

/** The app's private folders ("saves", "thumbs", "pics"), created on first use. */
object FileStore {
    private val dirs = HashMap<String, File>()

    fun dir(name: String): File {
        return dirs.getOrPut(name) {
            File(PPApplication.getInstance().filesDir, name).apply { mkdirs() }
        }
    }

    fun release() {
        dirs.clear()
    }
}
