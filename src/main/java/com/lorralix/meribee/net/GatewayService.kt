package com.lorralix.meribee.net

import androidx.lifecycle.LiveData
import com.lorralix.meribee.net.apiRequest.DeviceDetail
import com.lorralix.meribee.net.apiResponse.DeviceListResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface GatewayService {
    /** The gateways of the signed-in account. */
    @GET("gateway/list")
    fun getGateways(): LiveData<Wrapper<DeviceListResponse>>

    /** Adds a gateway (already bound over UDP) to the signed-in account. */
    @POST("gateway/register")
    fun registerGateway(@Body detail: DeviceDetail): LiveData<Wrapper<Any>>
}
