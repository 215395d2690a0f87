/*
 * Fetches the product list from the API as an RxJava Observable. getProducts builds a fresh
 * Retrofit client on every call, with Gson decoding the JSON reply into ProductListResult. The
 * POST carries no body, only headers: the OS, the app's package name and fixed device and
 * installation values.
 */
package com.privavo.brandmoji.network

import android.content.Context
import com.privavo.brandmoji.beans.ProductListResult
import com.privavo.brandmoji.util.logW
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import rx.Observable

object ProductListService {

    /**
     * Evaluated on every access: the brandmoji.api.url system property wins, otherwise the
     * built-in host is used.
     */
    val BASE_URL: String get() = System.getProperty("brandmoji.api.url") ?: "https://api.service.example"

    interface ServiceInterface {
        @POST("production/app")
        @Headers("X-OS: android")
        fun getProducts(@Header("X-Bundle-Id") id: String,
                        @Header("X-Device-Id") deviceId: String,
                        @Header("X-Installation-Id") installationId: String): Observable<ProductListResult>

    }

    fun getProducts(context: Context): Observable<ProductListResult> {
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()

        val service = retrofit.create(ServiceInterface::class.java)
        logW("loading products")

        val packageName = context.packageName

        // Both id headers get the literal "None". The request is sent only once the returned
        // Observable is subscribed, on threads the caller chooses.
        return service.getProducts(packageName, "None", "None")
    }
}
