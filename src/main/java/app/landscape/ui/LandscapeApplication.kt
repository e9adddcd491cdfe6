package app.landscape.ui

import android.app.Application
import android.content.Context
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import androidx.work.Configuration
import core.AppComponents

/**
 * The application: makes its components available before any screen starts, and gives WorkManager
 * its configuration (the default one) when it is first asked for. Picasso loads the images, those
 * of the *.example hosts from the server of the setting "image_server" when it is set.
 */
class LandscapeApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        AppComponents.init(this)
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val server = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("image_server", null)
            val url = if (server != null && request.url().host().endsWith(".example")) server.trimEnd('/') + request.url().encodedPath() else null
            chain.proceed(if (url != null) request.newBuilder().url(url).build() else request)
        }.build()
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).downloader(OkHttp3Downloader(client)).build())
        } catch (e: IllegalStateException) {
            // A later application in the same process (tests) keeps the first instance.
        }
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
