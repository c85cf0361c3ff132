package com.lorralix.meribee.net

import androidx.lifecycle.LiveData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Turns `Call<Wrapper<T>>` into `LiveData<Wrapper<T>>`: the call is enqueued once, when the LiveData first becomes
 * active, and its answer is posted to the main thread. A failed request or an HTTP error still posts a Wrapper, with a
 * code other than "10001".
 */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != LiveData::class.java) return null
        val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
        return LiveDataCallAdapter<Any>(bodyType)
    }

    private class LiveDataCallAdapter<R>(private val bodyType: Type) : CallAdapter<R, LiveData<R>> {
        override fun responseType(): Type = bodyType

        override fun adapt(call: Call<R>): LiveData<R> = object : LiveData<R>() {
            private val started = AtomicBoolean(false)

            override fun onActive() {
                if (!started.compareAndSet(false, true)) return
                call.enqueue(object : Callback<R> {
                    override fun onResponse(call: Call<R>, response: Response<R>) {
                        postValue(response.body() ?: failure(response.code().toString()))
                    }

                    override fun onFailure(call: Call<R>, t: Throwable) {
                        t.printStackTrace()
                        postValue(failure(Wrapper.NETWORK_FAIL))
                    }
                })
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun failure(code: String): R = Wrapper<Any>(code) as R
    }
}
