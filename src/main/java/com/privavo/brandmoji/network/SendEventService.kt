/*
 * Reports which brandmojis were used, together with an md5 value, as a fire-and-forget POST.
 * addEvent builds a Retrofit client and packs a timestamp, the platform name, the package name and
 * the given list into a BrandmojiEvent. It subscribes at once: the request runs on the IO
 * scheduler and its outcome is handled on the Android main thread. Callers get nothing back and
 * are not told whether it succeeded.
 */
package com.privavo.brandmoji.network

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.privavo.brandmoji.beans.BrandmojiEvent
import com.privavo.brandmoji.beans.BrandmojiInfo
import com.privavo.brandmoji.util.logW
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object SendEventService {

    val BASE_URL: String get() = System.getProperty("brandmoji.api.url") ?: "https://api.service.example"

    interface ServiceInterface {
        /**
         * The Void reply means no body is read; only success or failure matters.
         */
        @POST("production")
        fun post(@Body event: BrandmojiEvent): Observable<Void>

    }

    fun addEvent(context: Context, brandmojis: List<BrandmojiInfo>, md5: String) {
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()

        val service = retrofit.create(ServiceInterface::class.java)

        // Seconds since the epoch, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
        val curTime = System.currentTimeMillis() / 1000
        val packageName = context.packageName

        val event = BrandmojiEvent(curTime, md5, "Android", packageName, brandmojis)

        logW("posting event: " + event)

        // The returned Subscription is not kept, so nothing here can cancel the request once it
        // starts.
        service.post(event)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    logW("Event have been sent")
                }, {
                    logW("Event send failed, err: " + it)
                    // Failures, including network errors and non-2xx responses, are logged and
                    // reported to Crashlytics instead of being thrown to the caller.
                    Crashlytics.logException(it)
                })
    }

}
