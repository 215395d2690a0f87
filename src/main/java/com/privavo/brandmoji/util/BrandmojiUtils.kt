/*
 * Maps a brand id to its package and logo files in the app's private files directory, and builds
 * the info entry for a brand's logo.
 */
package com.privavo.brandmoji.util

import android.content.Context

import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.beans.BrandmojiInfo

import java.io.File

public fun Context.getZipFile(id: String): File = File(filesDir, id + ".pkg")
public fun Context.getLogoFile(id: String): File = File(filesDir, id + ".img")

/**
 * `and` evaluates both checks, and the result is true only when both files exist.
 */
public fun Context.checkInstalled(pack: Brand): Boolean = getZipFile(pack.id).exists() and getLogoFile(pack.id).exists()

public fun Brand.getLogoInfo(): BrandmojiInfo = BrandmojiInfo("logo_190.png", id, "png")
