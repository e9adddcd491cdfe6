package app.landscape.ui

import android.app.Application
import core.AppComponents

/**
 * The application: makes its components available before any screen starts.
 */
class LandscapeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppComponents.init(this)
    }
}
