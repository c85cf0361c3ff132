package com.lorralix.meribee.net

import androidx.lifecycle.LiveData
import com.lorralix.meribee.net.apiRequest.DeleteAccountRequest
import com.lorralix.meribee.net.apiRequest.LoginRequest
import com.lorralix.meribee.net.apiRequest.MqttAuthRequest
import com.lorralix.meribee.net.apiRequest.NicknameRequest
import com.lorralix.meribee.net.apiRequest.PasswordRequest
import com.lorralix.meribee.net.apiResponse.LoginResponse
import com.lorralix.meribee.net.apiResponse.MqttAuthResponse
import com.lorralix.meribee.net.apiResponse.UserDetailResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface UserService {
    /** Sign-in with e-mail and password; answers the token, the user id and the refresh token. */
    @POST("user/login")
    fun login(@Body request: LoginRequest): LiveData<Wrapper<LoginResponse>>

    /** Credentials of the cloud's MQTT broker for this app install. */
    @POST("user/mqttAuth")
    fun getMqttAuth(@Body request: MqttAuthRequest): LiveData<Wrapper<MqttAuthResponse>>

    @GET("user/detail")
    fun getUserDetail(): LiveData<Wrapper<UserDetailResponse>>

    @POST("user/nickname")
    fun updateNickname(@Body request: NicknameRequest): LiveData<Wrapper<Any>>

    @POST("user/password")
    fun changePassword(@Body request: PasswordRequest): LiveData<Wrapper<Any>>

    /** Deletes the signed-in account after the password is confirmed. */
    @POST("user/delete")
    fun deleteAccount(@Body request: DeleteAccountRequest): LiveData<Wrapper<Any>>

    @POST("user/logout")
    fun logout(): LiveData<Wrapper<Any>>

    /** Avatar upload: form field "image" plus the user id. */
    @Multipart
    @POST("user/icon")
    fun updateUserIcon(@Part image: MultipartBody.Part, @Part("userId") userId: RequestBody): LiveData<Wrapper<Any>>

    /** Avatar download: the image bytes, with the server's latestUpdated in the header of that name. */
    @GET("user/icon")
    fun downloadUserIcon(@Header(ServiceCreator.TOKEN_HEADER) token: String, @Query("userId") userId: String): Call<ResponseBody>
}
