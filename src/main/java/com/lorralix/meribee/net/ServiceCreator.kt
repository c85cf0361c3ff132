package com.lorralix.meribee.net

import com.lorralix.meribee.AppSettings
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.utils.DataStoreUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the cloud services on [AppSettings.cloudBaseUrl] (read on every create, so a changed setting applies to the
 * next service). Each request carries the session token in the "token" header, unless the call passes its own.
 */
object ServiceCreator {
    const val TOKEN_HEADER = "token"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            if (!request.header(TOKEN_HEADER).isNullOrEmpty()) {
                chain.proceed(request)
            } else {
                chain.proceed(request.newBuilder().header(TOKEN_HEADER, currentToken()).build())
            }
        }.build()
    }

    private fun currentToken(): String {
        val token: String? = MyConfig.currentToken
        return if (token.isNullOrEmpty()) DataStoreUtils.getString("token") else token
    }

    fun <T> create(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(AppSettings.cloudBaseUrl)
        .client(client)
        .addCallAdapterFactory(LiveDataCallAdapterFactory())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}
