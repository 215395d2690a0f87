/*
 * Stand-in for the system's download service under Robolectric, whose own DownloadManager only
 * records requests. This shadow does the system's part too: it fetches each enqueued request's
 * URI on a background thread, keeps the file for openDownloadedFile, marks the download
 * successful (or failed) and sends ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID, a second
 * after the fetch ends, as Android announces a finished download. Registered in
 * robolectric.properties.
 */
package com.privavo.brandmoji.stubs

import android.app.DownloadManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadService : ShadowDownloadManager() {

    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val shadowRequest = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        shadowRequest.status = DownloadManager.STATUS_RUNNING
        val app = RuntimeEnvironment.getApplication()
        Thread {
            val status = try {
                URL(shadowRequest.uri.toString()).openStream().use { input -> file(id).outputStream().use { input.copyTo(it) } }
                DownloadManager.STATUS_SUCCESSFUL
            } catch (ex: Exception) {
                DownloadManager.STATUS_FAILED
            }
            Handler(Looper.getMainLooper()).postDelayed({
                shadowRequest.status = status
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            }, 1000)
        }.start()
        return id
    }

    @Implementation
    fun openDownloadedFile(id: Long): ParcelFileDescriptor {
        if (getRequest(id)?.let { Shadow.extract<ShadowDownloadManager.ShadowRequest>(it).status } != DownloadManager.STATUS_SUCCESSFUL) {
            throw FileNotFoundException("no downloaded file for $id")
        }
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    @Implementation
    override fun remove(vararg ids: Long): Int {
        ids.forEach { file(it).delete() }
        return super.remove(*ids)
    }

    private fun file(id: Long) = File(RuntimeEnvironment.getApplication().cacheDir, "download-$id")
}
