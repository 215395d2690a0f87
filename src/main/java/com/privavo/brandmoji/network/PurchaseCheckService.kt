/*
 * Asks the API to verify a brand purchase and returns a list of strings as an Observable. getLink
 * builds a new Retrofit client each time. It wraps the brand's purchase info and id into a
 * PurchaseRequest, sends it as a Gson-encoded JSON body and tags the call with the app's package
 * name. Nothing is sent until the caller subscribes.
 */
package com.privavo.brandmoji.network

import android.content.Context
import com.privavo.brandmoji.beans.Brand
import com.privavo.brandmoji.beans.PurchaseRequest
import com.privavo.brandmoji.util.logW
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable

object PurchaseCheckService {

    /**
     * Same lookup as the other services: the system property first, the fixed host otherwise.
     */
    val BASE_URL: String get() = System.getProperty("brandmoji.api.url") ?: "https://api.service.example"

    interface ServiceInterface
    {
        @POST("production/verify-droid")
        @Headers("X-OS: android")
        fun getLink(@Body request: PurchaseRequest,
                     @Header("X-Bundle-Id") bundleId: String): Observable<List<String>>
    }

    fun getLink(context: Context,
                brand: Brand): Observable<List<String>> {
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()

        val service = retrofit.create(ServiceInterface::class.java)

        // purchaseInfo must be set beforehand. The !! throws NullPointerException here when it is
        // null, before any network work starts.
        val request = PurchaseRequest(brand.purchaseInfo!!, brand.id)

        logW("requesting link: " + brand.id)

        val packageName = context.packageName

        return service.getLink(request, packageName)

    }
}
