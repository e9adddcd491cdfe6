package app.landscape.ui

import android.app.Application
import androidx.work.Configuration
import core.AppComponents
import images.initPicasso

/**
 * The application: makes its components available before any screen starts, and gives WorkManager
 * its configuration (the default one) when it is first asked for. Picasso loads the images, those
 * of the *.example hosts through the setting "file_server".
 */
class LandscapeApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // The components are set up before Picasso and before any activity is created.
        AppComponents.init(this)
        initPicasso(this)
    }

    /**
     * A builder with nothing set gives the default configuration.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
