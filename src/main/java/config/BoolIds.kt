package config

import yo.app.R

object BoolIds {
    @JvmField
    val largeScreen = R.bool.large_screen
}
