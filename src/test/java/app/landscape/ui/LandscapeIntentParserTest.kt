/*
 * Tests how LandscapeIntentParser reads a launch intent into a location id, date, time and a
 * plain-launch flag. Each intent goes through a fresh parser via parse(), and view() builds
 * ACTION_VIEW intents from a data string. The first test covers extras, JSON data, a URL query
 * parameter and landscape file URIs. The second covers the stored home id, invalid ids, files that
 * are not landscapes and an unreadable date.
 */
package app.landscape.ui

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils
import yo.activity.YoActivityInputException

@RunWith(RobolectricTestRunner::class)
class LandscapeIntentParserTest {
    private fun parse(intent: Intent) = LandscapeIntentParser().apply { parseIntent(intent) }

    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))

    @Test
    fun eachFormOfTheLaunchIntentIsRead() {
        val main = parse(Intent(Intent.ACTION_MAIN))
        assertTrue(main.isPlainLaunch)
        assertNull(main.locationId)
        // Extras override the plain launch: "06:30" becomes an offset of 6 × 3 600 000 + 30 × 60
        // 000 = 23 400 000 ms.
        val extras = parse(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2988507").putExtra("date", "2024-03-05").putExtra("time", "06:30"))
        assertEquals("gn:2988507", extras.locationId)
        assertEquals(1709596800000L, extras.date)
        assertEquals(23400000L, extras.time)
        assertFalse(extras.isPlainLaunch)
        // A VIEW intent's data may carry the id as JSON under geoname_id, or as a location_id
        // query parameter in a URL.
        assertEquals("gn:703448", parse(view("{\"geoname_id\": \"gn:703448\"}")).locationId)
        assertEquals("gn:524901", parse(view("http://weather.example/weather?location_id=gn:524901")).locationId)
        // A landscape file, given as a file or content URI, counts as a launch of its own even
        // though it sets no location id.
        val file = parse(view("file:///sdcard/Garden.yla"))
        assertNull(file.locationId)
        assertFalse(file.isPlainLaunch)
        assertFalse(parse(view("content://files/Garden.yla")).isPlainLaunch)
    }

    @Test
    fun homeAndInputRules() {
        val home = "gn:" + "1"
        // The home id is stored under "home_id" in the "settings" preferences, which the parser
        // consults.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("home_id", home).commit()
        // Only when the intent carries the rain_notification category is the home's own id turned
        // into "#home"; otherwise the id stays as given.
        assertEquals("#home", parse(Intent(Intent.ACTION_MAIN).putExtra("locationId", home).addCategory("rain_notification")).locationId)
        assertEquals(home, parse(Intent(Intent.ACTION_MAIN).putExtra("locationId", home)).locationId)
        assertTrue(parse(Intent(Intent.ACTION_MAIN).putExtra("locationId", "#home")).isPlainLaunch)
        // A bare number without the "gn:" prefix, in an intent with no action, fails with
        // IllegalStateException.
        assertTrue(runCatching { parse(Intent().putExtra("locationId", "2988507")) }.exceptionOrNull() is IllegalStateException)
        // A content URI that is not a .yla file is rejected with YoActivityInputException.
        assertTrue(runCatching { parse(view("content://files/photo.jpg")) }.exceptionOrNull() is YoActivityInputException)
        // An unreadable date does not throw; it leaves the date undefined.
        assertTrue(TimeUtils.isUndefined(parse(Intent().putExtra("date", "soon")).date))
    }
}
