package dirs

import core.AppComponents
import yo.app.R

/**
 * The app's folders on shared storage are named after the app.
 */
object AppDirs {
    @JvmStatic
    fun getAppDirName(): String = AppComponents.get().context.getString(R.string.app_name)
}
