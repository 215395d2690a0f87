/*
 * Handles DownloadManager completion broadcasts for brand packs. The download id is mapped to a
 * brand id through Settings, the finished file is copied to the brand's zip location, and the
 * brand's logo is then downloaded. MainActivity is told of success or failure, and the entry is
 * removed from DownloadManager on both outcomes of the install.
 */
package com.privavo.brandmoji

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.ParcelFileDescriptor

import com.crashlytics.android.Crashlytics
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.data.Settings
import com.privavo.brandmoji.util.downloadFile
import com.privavo.brandmoji.util.getLogoFile
import com.privavo.brandmoji.util.getZipFile
import com.privavo.brandmoji.util.logI
import com.privavo.brandmoji.util.logW
import com.privavo.brandmoji.util.async

import java.io.FileInputStream

class DownloadReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    logI("onReceive")
    // The default of -1 marks a missing extra, and any negative id is rejected.
    val id = intent.getLongExtra (DownloadManager.EXTRA_DOWNLOAD_ID, -1)
    if (id < 0) {
      logW("intent has no id")
      return
    }

    val settings = Settings.with (context)
    val brandId = settings.getDownload(id)
    if ((brandId == null) || brandId.isEmpty()) {
      val message = "download is not registered: $id"
      logW(message)
      Crashlytics.logException (Exception(message))
      return
    }

    // Only failures raised before the async step, such as an unknown brand or an unopenable file,
    // end here; failures during the install reach the error branch of subscribe instead.
    try {
      processDownload (context, id, brandId)
    } catch (ex: Exception) {
      logW("download failed: $ex")
      Crashlytics.logException (ex)
      MainActivity.installFailed (context, ex.message ?: "")
    }
  }

  private fun processDownload (
    context: Context,
    id: Long,
    brandId: String) {

    val settings = Settings.with (context)
    val brand = settings.getPack (brandId) ?:
      throw Exception ("no brand with id: $brandId")

    val manager = context.getSystemService (Context.DOWNLOAD_SERVICE) as
      DownloadManager

    val pfd = manager.openDownloadedFile (id) ?:
      throw Exception("download failed")

    // The mapping is cleared as soon as the file opens, before the install finishes, so it is
    // dropped even when the install later fails.
    settings.setDownload (id, null)

    async { installPack (context, brand, pfd) }.subscribe({
      logW("install done")
      cleanup (manager, id)
      MainActivity.installDone(context)
    }, {
      logW("install failed: $it")
      Crashlytics.logException (it)
      cleanup (manager, id)
      MainActivity.installFailed (context, it.message ?: "")
    })
  }

  /**
   * Errors from remove are logged and swallowed, so they never keep installDone or installFailed
   * from being called afterwards.
   */
  private fun cleanup (manager: DownloadManager, id: Long) {
    try {
      manager.remove(id)
    } catch (ignored: Exception) {
      logW("Ignored: $ignored")
    }
  }

  private fun installPack (
    context: Context,
    brand: Brand,
    pfd: ParcelFileDescriptor) {

    // The descriptor is closed by use once copying ends, and the bytes are copied with a 4096-byte
    // buffer.
    pfd.use {
      context.getZipFile (brand.id).outputStream().use { out ->
        FileInputStream (pfd.fileDescriptor).use {
          it.copyTo (out, 4 * 1024)
        }
      }
    }

    // A logo failure is wrapped and rethrown, so it reaches the error branch even though the zip
    // file has already been written.
    try {
      downloadFile (brand.logoUrl, context.getLogoFile (brand.id))
    } catch (ex: Exception) {
      throw Exception ("logo download failed", ex)
    }
  }
}
