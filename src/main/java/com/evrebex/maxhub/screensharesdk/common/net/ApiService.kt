/*
 * Declares the Retrofit endpoints. The two suspend calls take a full URL and an Authorization
 * header, while the rest are RxJava Observables on paths resolved against the Retrofit base URL,
 * most wrapped in ResponseData.
 */
package com.evrebex.maxhub.screensharesdk.common.net

import com.evrebex.maxhub.screensharesdk.common.bean.ClientToken
import com.evrebex.maxhub.screensharesdk.common.bean.LinkCodeInfo
import com.evrebex.maxhub.screensharesdk.common.bean.LocationData

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    @FormUrlEncoded
    @POST
    suspend fun accessPinCodeToke(@Url url: String,
                                  @Header("Authorization") auth: String,
                                  @Field("grant_type") type: String = "client_credentials"
    ): ClientToken

    /**
     * Overloads the Observable getLinkCodeInfo: this one targets an explicit URL with auth and
     * leaves data as a raw String.
     */
    @GET
    suspend fun getLinkCodeInfo(
        @Url url: String, @Header("Authorization") auth: String,
        @Query("linkCode") linkCode: String
    ): ResponseData<String>


    @POST("/buz/strategy/ip")
    fun getReportUrl(@Body body: RequestBody?): Observable<ResponseData<String>>

    /**
     * 获取PINCODE相关信息
     * @param linkCode PINCODE
     */
    @GET("/api/user/linkCode/info")
    fun getLinkCodeInfo(@Query("linkCode") linkCode: String?): Observable<ResponseData<LinkCodeInfo>>

    /**
     *  获取本机IP
     */
    @GET("ip/rest")
    fun getLocationCode(): Observable<LocationData>


    @Headers("Content-Type: application/json")
    @POST("/bluetooth/connect")
    fun notifyBluetoothConnect(@Body body: RequestBody?): Observable<ResponseData<String>>

}
