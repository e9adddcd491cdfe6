package icons

import yo.app.R

/**
 * The weather icons, drawables in a row: icon number n (0 clear, 1 cloudy, 2 rain, 3 snow) is
 * baseResId() + n.
 */
class WeatherIconsHolder {
    /**
     * Icon n is baseResId() + n, so the drawables have to stay in that order.
     */
    fun baseResId(): Int = R.drawable.weather_icons_color_large_01

    companion object {
        val instance = WeatherIconsHolder()
    }
}
