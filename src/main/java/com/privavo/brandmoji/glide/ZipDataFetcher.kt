/*
 * Gives Glide the raw bytes of one file inside a zip archive. loadData opens the archive chosen by
 * the info's productSet and scans entries in order until a name equals info.file. It then returns
 * the ZipInputStream positioned at that entry, and Glide's later call to cleanup closes it. getId
 * combines the same two fields, so each archive and entry pair gets its own cache identity.
 */
package com.privavo.brandmoji.glide

import android.content.Context
import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.privavo.brandmoji.beans.BrandmojiInfo
import com.privavo.brandmoji.util.getZipFile
import com.privavo.brandmoji.util.logI
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipDataFetcher(val context: Context,
                     val info: BrandmojiInfo)
    : DataFetcher<InputStream> {

    /**
     * Kept as a field so cleanup can close what loadData opened; it stays null if loadData never
     * got this far.
     */
    var zipStream: ZipInputStream? = null

    override fun cleanup() {
        zipStream?.closeEntry()
        zipStream?.close()
    }

    @Throws(IOException::class)
    override fun loadData(priority: Priority?): InputStream? {
        logI("loadData")
        val zipFile = context.getZipFile(info.productSet)
        val fileInputStream = FileInputStream(zipFile)
        zipStream = ZipInputStream(fileInputStream)


        // Walk the archive until the entry named by the pack info is reached
        while (true) {
            // nextEntry returns null after the last entry, which ends the scan.
            val entry: ZipEntry = zipStream?.nextEntry ?: break
            if (entry.name == info.file) {
                // Reads from the returned stream yield only this entry's bytes and stop at its
                // end.
                return zipStream
            } else {
                zipStream?.closeEntry()
            }

        }

        // Reached when no entry matches, e.g. info.file names a path absent from the archive; the
        // stream is left for cleanup to close.
        throw Exception("Bad pack info")
    }

    override fun getId(): String {
        // E.g. productSet "a" and file "b.png" give "a b.png".
        return info.productSet + " " + info.file
    }

    override fun cancel() {
        // do nothing
    }
}
