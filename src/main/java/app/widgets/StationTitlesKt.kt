/*
 * Builds the localized "Weather station" label plus ": ", then the bold short name and a space if
 * it exists and differs from the name, then the name.
 */
package app.widgets

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import i18n.Strings
import weather.StationInfo

fun buildTitle(stationInfo: StationInfo): CharSequence {
    val title = SpannableStringBuilder()
    title.append(stationInfo.name)
    val shortName: String? = stationInfo.shortName()
    if (shortName != null && stationInfo.name != shortName) {
        title.insert(0, shortName + " ")
        title.setSpan(StyleSpan(Typeface.BOLD), 0, shortName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Inserting before the bold span shifts the span along, so it stays on the short name.
    title.insert(0, Strings.get("Weather station") + ": ")
    return title
}
