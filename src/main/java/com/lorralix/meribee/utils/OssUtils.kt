package com.lorralix.meribee.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lorralix.meribee.bean.MyConfig
import com.lorralix.meribee.event.UserEvent
import com.lorralix.meribee.net.ServiceCreator
import com.lorralix.meribee.net.UserService
import java.io.File
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The user's avatar: its local file and its download from the cloud. */
object OssUtils {
    /** Header of the avatar download that carries the server's latestUpdated. */
    const val LATEST_UPDATED = "latestUpdated"

    /** The local avatar file of [userId]; always the same path, and it may not exist yet. */
    fun write(context: Context, userId: String): File {
        val dir = File(context.filesDir, "avatar")
        dir.mkdirs()
        return File(dir, "user_$userId.jpg")
    }

    /**
     * Downloads the avatar in the background and saves it at [write]'s path, stores the server's latestUpdated
     * under "latestUpdated" and then posts UserEvent("UserIcon") on the main thread.
     */
    fun downPicAndSaveRetrofit(context: Context, token: String, userId: String) {
        val file = write(context.applicationContext, userId)
        ServiceCreator.create(UserService::class.java).downloadUserIcon(token, userId)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    val body = response.body()
                    if (!response.isSuccessful || body == null) return
                    val temp = File(file.parentFile, file.name + ".part")
                    body.byteStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
                    temp.renameTo(file)
                    val latestUpdated = response.headers()[LATEST_UPDATED] ?: ""
                    DataStoreUtils.putStringBlock("latestUpdated", latestUpdated)
                    MyConfig.user?.latestUpdated = latestUpdated
                    Handler(Looper.getMainLooper()).post {
                        EventBus.getDefault().post(UserEvent("UserIcon"))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    t.printStackTrace()
                }
            })
    }
}
