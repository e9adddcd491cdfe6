package engine

import android.content.Context
import android.os.Looper
import android.provider.Settings
import core.AppComponents
import platform.Clock
import runtime.MpRunnable
import weather.WeatherOptions
import yo.lib.model.repository.Options

/**
 * The app's engine: it hands out the user's stores, the options, the settings and the weather
 * options, and runs work once the app has loaded or has nothing left to do.
 */
object Engine {
    val userComponent = UserComponent()

    @JvmStatic
    fun getInstance(): Engine = this

    fun getAccount() = userComponent

    fun getSale() = Sale

    fun locationManager() = userComponent.userStore()

    fun landscapeManager() = LandscapeManager

    fun store(): UserComponent = userComponent

    fun getOptions(): Options = Options.read

    fun getModel(): Engine = this

    fun context(): Context = AppComponents.get().context

    val context: Context
        get() = context()

    fun settings() = DeviceSettings

    fun weatherOptions() = WeatherOptions

    /**
     * The app has loaded once its components are there (the application's start): runs the
     * runnable on the main thread.
     */
    fun requestLoad(runnable: MpRunnable) = Clock.threadController.post { runnable.run() }

    /**
     * Runs the waiter once the main thread is idle, after the work that is due on it.
     */
    fun waitForHost(waiter: MpRunnable) = Looper.getMainLooper().queue.addIdleHandler {
        waiter.run()
        false
    }

    /**
     * The full version's sale: its discount in percent is the setting "sale_discount" (0: no sale).
     */
    object Sale {
        fun getDiscount(): Long = context().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("sale_discount", null)?.toLongOrNull() ?: 30
    }

    object DeviceSettings {
        fun deviceId(): String? = Settings.Secure.getString(context().contentResolver, Settings.Secure.ANDROID_ID)
    }
}
