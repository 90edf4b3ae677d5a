package com.elbebex.driver.retrofit

import com.elbebex.driver.ElbeBexApplication
import com.elbebex.driver.utils.ContextWrapper
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

class APIService(val gson: Gson) {
    companion object {
        /**
         * The server's address, the one setting for every call to it; runs and tests point it at
         * this machine with -Delbebex.server=<url>.
         */
        val serverUrl: String
            get() = System.getProperty("elbebex.server", "http://203.0.113.10")

        /** The internet check asks the same server's /generate_204. */
        val internetCheck: InternetObservingSettings
            get() {
                val url = URL(serverUrl)
                return InternetObservingSettings.builder().host("$serverUrl/generate_204")
                    .port(if (url.port == -1) url.defaultPort else url.port).build()
            }
    }

    private val retrofit: Retrofit
    val api: RestApi

    init {
        this.retrofit = Retrofit.Builder()
            .baseUrl(serverUrl)
            .client(provideClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            // Callbacks (paymentHistory) on the main thread, Retrofit's default on a device, which
            // its platform check misses under Robolectric.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
        this.api = retrofit.create(RestApi::class.java)
    }

    private fun provideClient(): OkHttpClient {
        val client: OkHttpClient.Builder
        client = OkHttpClient.Builder()
        client.addInterceptor(ServiceInterceptor())

        // The logging interceptor is configured but not attached to the client
        val interceptor = HttpLoggingInterceptor()
        interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)


        client.connectTimeout(120, TimeUnit.SECONDS)
        client.readTimeout(120, TimeUnit.SECONDS)

        return client.build()
    }


    class ServiceInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                    .addHeader("LANGUAGE", ContextWrapper.getLanguage(ElbeBexApplication.instance))
                    .build()
            return chain.proceed(request)
        }
    }
}
