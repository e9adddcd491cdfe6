package stations

/**
 * A station's weather in short: a text and a weather icon number (icons.WeatherIconsHolder).
 */
class WeatherSummary(val text: String?, val iconId: Int)
