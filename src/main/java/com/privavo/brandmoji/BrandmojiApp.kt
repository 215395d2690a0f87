/*
 * Starts Crashlytics crash reporting through Fabric when the application process is created, then
 * logs the startup.
 */
package com.privavo.brandmoji

import com.crashlytics.android.Crashlytics
import com.privavo.brandmoji.util.logI

import io.fabric.sdk.android.Fabric

class BrandmojiApp : android.app.Application() {

  override fun onCreate() {
    super.onCreate()
    Fabric.with (this, Crashlytics())
    logI("BrandmojiApp onCreate")
  }
}
