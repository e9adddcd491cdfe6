package format

import units.UnitManager
import kotlin.math.roundToInt

object WeatherFormatter {
    /**
     * The Celsius temperature in the user's units, rounded, with a degree sign; "?" when unknown.
     */
    @JvmStatic
    fun formatTemperature(celsius: Float, showUnit: Boolean, showPlus: Boolean): String {
        if (celsius.isNaN()) return "?"
        val fahrenheit = UnitManager.isFahrenheit()
        // Rounded after conversion: 21.5 °C gives 70.7 °F, which is shown as 71.
        val value = (if (fahrenheit) celsius * 9 / 5 + 32 else celsius).roundToInt()
        // Zero and negative values get no plus; negative values carry their own minus.
        val sign = if (showPlus && value > 0) "+" else ""
        return sign + value + "°" + if (showUnit) (if (fahrenheit) "F" else "C") else ""
    }
}
