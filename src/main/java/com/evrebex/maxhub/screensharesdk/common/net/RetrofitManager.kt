/*
 * Builds Retrofit services. getService and getService_2 turn an ip and port into an http base URL,
 * getRetrofit pairs a base URL with scalar and Gson converters, and getServer uses the fixed
 * BASE_URL with FastJson. Each builder defaults to a fresh client from getOkHttpClient, because a
 * default argument is evaluated on every call.
 */
package com.evrebex.maxhub.screensharesdk.common.net

import com.evrebex.maxhub.screensharesdk.ScreenShare
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkAvailableUtil
import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.fastjson.FastJsonConverterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitManager {

    @JvmStatic
    fun getService(ip: String, port: Int): ApiService {
        val httpUrl = HttpUrl.Builder()
                .host(ip)
                .port(port)
                .scheme("http")
                .build()
                .toString()
        RLog.e("tag", "httpUrl:$httpUrl")
        return getRetrofit(httpUrl).create(ApiService::class.java)
    }


    /**
     * Inline and reified so T::class.java can be read. Being public and inline, it may only call
     * public members, so getRetrofit must stay public.
     */
    @JvmStatic
    inline fun <reified T> getService_2(ip: String, port: Int): T {
        val httpUrl = HttpUrl.Builder()
                .host(ip)
                .port(port)
                .scheme("http")
                .build()
                .toString()
        RLog.e("tag", "httpUrl:$httpUrl")
        return getRetrofit(httpUrl).create(T::class.java)
    }

    /**
     * A null baseUrl falls back to UrlConstant.BASE_URL. Retrofit tries converter factories in the
     * order added, so scalars handles String and primitive bodies before Gson takes the rest.
     */
    @JvmStatic
    fun getRetrofit(baseUrl: String?, client: OkHttpClient = getOkHttpClient()): Retrofit {
        return Retrofit.Builder()
                .baseUrl(baseUrl ?: UrlConstant.BASE_URL)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }


    /**
     * Same as getRetrofit with a fixed BASE_URL, but with FastJson instead of Gson behind scalars.
     */
    @JvmStatic
    fun getServer(client: OkHttpClient = getOkHttpClient()): ApiService {
        val retrofit = Retrofit.Builder()
                .baseUrl(UrlConstant.BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(FastJsonConverterFactory.create())
                .client(client)
                .build()
        return retrofit.create(ApiService::class.java)
    }

    @JvmStatic
    private fun getOkHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
        // Reads ScreenShare's context on every call, so that instance must be ready before any
        // service is built with the default client.
        val cacheFile = File(ScreenShare.getInstance().context.cacheDir, "cache")
        // 1024 * 1024 * 50 = 52,428,800 bytes.
        val cache = Cache(cacheFile, 1024 * 1024 * 50)
        return OkHttpClient.Builder()
                .connectTimeout(60L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .writeTimeout(60L, TimeUnit.SECONDS)
                .build()
    }

    /**
     * 设置公共参数
     */
    @JvmStatic
    private fun addQueryParameterInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()
            // newBuilder().build() adds no parameters, so the forwarded URL equals the incoming
            // one.
            val modifiedUrl = request.url().newBuilder()
                    .build()
            val modifiedRequest = request.newBuilder().url(modifiedUrl).build()
            chain.proceed(modifiedRequest)
        }
    }

    /**
     * 统一处理请求头
     */
    @JvmStatic
    private fun addHeaderInterceptor(): Interceptor {
        return Interceptor { chain ->
            val original = chain.request()
            // Method and body are copied from the original, so the request goes on unchanged.
            val request = original.newBuilder()
                    .method(original.method(), original.body())
                    .build()
            chain.proceed(request)
        }
    }

    /**
     * 云端响应头拦截器，用来配置缓存策略
     */
    @JvmStatic
    private fun addCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            var request = chain.request()
            // When offline, FORCE_CACHE makes OkHttp answer from the cache, or with a 504 if
            // nothing is stored.
            if (!NetworkAvailableUtil.isNetworkAvailableBySync(ScreenShare.getInstance().context)) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build()
            }
            var response = chain.proceed(request)
            // Connectivity is checked again after proceeding, so a change during the call decides
            // which header the response gets.
            if (NetworkAvailableUtil.isNetworkAvailableBySync(ScreenShare.getInstance().context)) {
                val maxAge = 0
                response = response.newBuilder()
                        .header("Cache-Control", "public, max-age=$maxAge")
                        .removeHeader("Retrofit")
                        .build()
            } else {
                // 60 * 60 * 24 * 28 = 2,419,200 seconds, so stale entries are accepted for up to
                // 28 days.
                val maxStale = 60 * 60 * 24 * 28 // 失效后的缓存时间
                response = response.newBuilder()
                        .header("Cache-Control",
                                "public, only-if-cached, max-stale=$maxStale")
                        .removeHeader("nyn")
                        .build()
            }
            response
        }
    }
}
