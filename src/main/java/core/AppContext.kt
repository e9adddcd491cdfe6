package core

import android.content.Context

object AppContext {
    @JvmStatic
    fun getContext(): Context = AppComponents.get().context
}
