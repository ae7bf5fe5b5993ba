/*
 * Builds one Retrofit instance when the object is first used, combining a Gson converter that
 * routes Date fields through DateDeserializer with an OkHttp client whose timeouts are set here;
 * getAPI then hands out the typed API.
 */
package com.bravovel.chatixai

import com.google.gson.GsonBuilder
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APINetworkService {

    private val mRetrofit: Retrofit

    init {
        val gson = GsonBuilder().registerTypeAdapter(Date::class.java, DateDeserializer()).create();
        val okClient = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // The system property chatixai.server, when set, points the app at another backend.
        mRetrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("chatixai.server") ?: Core.BASE_SERVER_ADDRESS)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okClient)
            .build()
    }

    /**
     * Each call makes a new proxy, but all proxies share the same client and converter.
     */
    fun getAPI(): API = mRetrofit.create(API::class.java)

}
