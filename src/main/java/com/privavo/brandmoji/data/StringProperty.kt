/*
 * Delegates a String property to one SharedPreferences key, returning the default when unset and
 * saving writes asynchronously through apply.
 */
package com.privavo.brandmoji.data

import android.content.SharedPreferences

import kotlin.reflect.KProperty

class StringProperty(
    val shared: SharedPreferences,
    val name: String,
    val default: String
) {
    operator fun getValue(parent: Any?, property: KProperty<*>): String = shared.getString(name, default)
    operator fun setValue(parent: Any?, property: KProperty<*>, value: String) {
        shared.edit().putString(name, value).apply()
    }
}
