/*
 * Logging, layout-inflation, background-work and formatting helpers added as extensions. The two
 * log helpers write each message both to the Android log and to Crashlytics, and
 * `ignoreExceptions` reports whatever it swallows through `logW` under the receiver's class name.
 */
package com.privavo.brandmoji.util

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.crashlytics.android.Crashlytics

import java.math.BigInteger

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

private val MAX_TAG_LENGTH = 32

/**
 * The tag is the receiver's simple class name cut to MAX_TAG_LENGTH characters, or "Anonymous"
 * when that name is empty. The Crashlytics line keeps the full name, even if it is empty.
 */
public fun Any.logI(text: String) {
    val name = this.javaClass.simpleName
    Log.i(if (name.length > 0) name.take(MAX_TAG_LENGTH) else "Anonymous", text)
    Crashlytics.log("$name :: $text")
}

public fun Any.logW(text: String) {
    val name = this.javaClass.simpleName
    Log.e(if (name.length > 0) name.take(MAX_TAG_LENGTH) else "Anonymous", text)
    Crashlytics.log("$name !! $text")
}

public fun Context.inflateLayout(id: Int, parent: ViewGroup?, attach: Boolean): View {
    val inflater = LayoutInflater.from(this)
    return inflater.inflate(id, parent, attach)
}

/**
 * Catches only `Exception`, so Errors still propagate.
 */
public fun Any.ignoreExceptions(func: () -> Unit) {
    try {
        func()
    } catch (ex: Exception) {
        logW("Ignored: $ex")
    }
}

/**
 * Emits one "Key: … Value: …" line per key, in key-set order. An empty Bundle gives "".
 */
public fun Bundle.toStringContent(): String {
    val sb = StringBuilder()
    for (k in this.keySet()) {
        sb.append("Key: ${k} Value: ${this.get(k)}\n")
    }
    return sb.toString()
}


/**
 * Nothing runs until subscription. The callable then runs on the IO scheduler, and its result or
 * error is delivered on the main thread.
 */
public fun <T> async(callable: () -> T): Observable<T> {
    return Observable.fromCallable { callable() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Reads the bytes as an unsigned big-endian number, so leading zero bytes vanish until padding
 * restores them. For example, {0x0f} gives "f", padded to 31 zeros then "f". Longer results are
 * never truncated.
 */
public fun ByteArray.toHexString(): String {
    var result = BigInteger(1, this).toString(16)
    // Pad with leading zeros up to 32 hex digits
    while (result.length < 32) {
        result = "0" + result
    }
    return result
}
