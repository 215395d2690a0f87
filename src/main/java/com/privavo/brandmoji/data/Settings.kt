/*
 * Keeps the app's settings in one private SharedPreferences file named settings, reached through a
 * single lazily created instance that with must return on the main thread. Simple values use the
 * property delegates, the brand pack list is stored as JSON, and download and real flags live
 * under per-id keys.
 */
package com.privavo.brandmoji.data

import android.content.Context

import com.bumptech.glide.util.Util
import com.google.gson.Gson
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.util.checkInstalled

class Settings private constructor(val context: Context) {

    companion object {
        var instance: Settings? = null

        fun with(context: Context): Settings {
            Util.assertMainThread()
            if (instance == null) {
                // The application context lets the long-lived singleton avoid holding whichever
                // context the caller passed.
                instance = Settings(context.applicationContext)
            }

            return instance!!
        }
    }

    private val gson = Gson()
    private val sharedPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var size by StringProperty(sharedPrefs, "Size", "M")

    var finishedTutorial by BooleanProperty(sharedPrefs, "FinishedTutorial", false)

    private var allPacks: Array<Brand>? by JsonProperty(
        sharedPrefs,
        gson, "AllPacks",
        Array<Brand>::class)

    var selectedBrandId by StringProperty(sharedPrefs, "SelectedBrandId", "")

    /**
     * Recomputed on each read by filtering the stored packs through checkInstalled.
     */
    val installedPacks: List<Brand> get() {
        return (allPacks ?: arrayOf()).filter { context.checkInstalled(it) }
    }

    /**
     * Merges by id: a matching stored pack is replaced at its position and an unknown one is
     * appended, so stored [a, b] plus [b', c] becomes [a, b', c].
     */
    fun addPacks(packs: List<Brand>) {
        allPacks = with(allPacks?.toMutableList()) {
            if (this == null) {
                packs.toTypedArray()
            } else {
                for (p in packs) {
                    var notFound = true
                    for (index in indices) {
                        if (this[index].id == p.id) {
                            this[index] = p
                            notFound = false
                            break
                        }
                    }
                    if (notFound) {
                        add(p)
                    }
                }
                this.toTypedArray()
            }
        }
    }

    fun getPack(brandId: String): Brand? {
        return allPacks?.firstOrNull { it.id == brandId }
    }

    fun setDownload(id: Long, brand: String?) {
        val key = "DOWNLOAD$id"
        if (brand == null) {
            sharedPrefs.edit().remove(key).apply()
        } else {
            // Saved synchronously with commit, whereas the removal above uses apply.
            sharedPrefs.edit().putString(key, brand).commit()
        }
    }

    fun getDownload(id: Long): String? {
        val key = "DOWNLOAD$id"
        return sharedPrefs.getString(key, null)
    }

    fun setIsReal(id: String, real: Boolean) {
        val key = "REAL$id"
        sharedPrefs.edit().putBoolean(key, real).apply()
    }

    fun getIsReal(id: String): Boolean? {
        val key = "REAL$id"
        // Null means no value was ever set, letting callers tell an unknown id from a false one.
        return if (sharedPrefs.contains(key)) {
            sharedPrefs.getBoolean(key, true)
        } else {
            null
        }
    }
}
