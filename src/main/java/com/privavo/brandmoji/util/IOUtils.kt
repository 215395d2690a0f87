/*
 * Streams data into a file, overwriting it; streams are closed even on failure, and exceptions
 * propagate.
 */
package com.privavo.brandmoji.util

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

public fun downloadFile(url: String, file: File) {
    URL(url).openStream().use {
        saveFile(it, file)
    }
}

public fun saveFile(stream: InputStream, file: File) {
    FileOutputStream(file).use {
        stream.copyTo(it)
    }
}
