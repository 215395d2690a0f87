/*
 * Delegates a nullable property to a JSON string in SharedPreferences, converting with Gson and
 * keeping the last loaded or saved object in memory so repeated reads skip parsing. Reads go
 * through load and writes through save, and writing null removes the key.
 */
package com.privavo.brandmoji.data

import android.content.SharedPreferences

import com.google.gson.Gson
import com.privavo.brandmoji.util.logW

import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class JsonProperty<T : Any>(
    val shared: SharedPreferences,
    val gson: Gson,
    val name: String,
    val clazz: KClass<T>
) {

    private var cache: T? = null

    fun load(): T? {
        // Only a non-null cache is reused, so a missing key or a failed parse is retried on every
        // read.
        if (cache == null) {
            try {
                val json = shared.getString(name, "")
                if (json.isNotEmpty()) {
                    cache = gson.fromJson(json, clazz.java)
                }
            } catch (ex: Throwable) {
                logW("load $name failed: $ex")
            }
        }
        return cache
    }

    fun save(data: T?) {
        if (data != null) {
            try {
                shared.edit().putString(name, gson.toJson(data)).apply()
                // The cache is updated only after serialization succeeds, so a failed save leaves
                // the previous value in memory.
                cache = data
            } catch (ex: Throwable) {
                logW("save $name failed: $ex")
            }
        } else {
            shared.edit().remove(name).apply()
            cache = null
        }
    }

    inline operator fun <reified U : T> getValue(parent: Any?, property: KProperty<*>): U? {
        // Yields null when the stored object is not a U.
        return load() as? U
    }

    inline operator fun <reified U : T> setValue(parent: Any?, property: KProperty<*>, value: U?) {
        save(value)
    }
}
