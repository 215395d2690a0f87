/*
 * Delegates a Boolean property to one SharedPreferences key: a read returns the stored value or
 * the default when unset, and a write is saved asynchronously through apply.
 */
package com.privavo.brandmoji.data

import android.content.SharedPreferences

import kotlin.reflect.KProperty

class BooleanProperty(
        val shared: SharedPreferences,
        val name: String,
        val default: Boolean) {
    operator fun getValue(parent: Any?, property: KProperty<*>)
            = shared.getBoolean(name, default)
    operator fun setValue(parent: Any?, property: KProperty<*>, value: Boolean) {
        shared.edit().putBoolean(name, value).apply()
    }
}
