/*
 * Holds a layout resource id as a static field for Java.
 */
package res

import yo.app.R

object LayoutIds {
    @JvmField
    val stationWeather = R.layout.station_weather
}
