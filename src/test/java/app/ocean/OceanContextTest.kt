/*
 * Tests that the ocean landscape's birds and water respond to the weather, fog, temperature and
 * time of its view model. oceanAt opens a MainScreen and waits until the moment model holds a
 * weather record, then sets the moment's time. weather() writes a current WeatherRecord for the
 * landscape's location into WeatherCache and runs frames so the landscape reacts. The checks then
 * read the bird flock and the water layer's parameters, one of them through reflection.
 */
package app.ocean

import app.landscape.MainScreen
import lc.BirdFlock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import records.WeatherRecord
import weather.WeatherCache

/**
 * The birds and the water follow the landscape's view model: its weather, fog and season.
 */
@RunWith(RobolectricTestRunner::class)
class OceanContextTest {
    private val screen = MainScreen()

    @After
    fun close() = screen.close()

    /**
     * The ocean at the given time, once the home's weather from the server has come.
     */
    private fun oceanAt(time: Long): OceanLandscape {
        screen.open()
        val ocean = screen.ocean()
        // Waits for the first weather record, so the weather() entries written later replace the
        // server's data and do not race it.
        screen.frames { ocean.context.getMomentModel().record != null }
        ocean.context.getMomentModel().getMoment().setTime(time)
        return ocean
    }

    private fun weather(ocean: OceanLandscape, wind: WeatherRecord.Wind, sky: WeatherRecord.Sky, temperature: Float = 20f) {
        // Written as a "current" record for the landscape's own location id, stamped with the
        // present time.
        WeatherCache.put(WeatherRecord(ocean.context.getLocation().getId()!!, "current", temperature, "test", System.currentTimeMillis(), wind, sky))
        screen.frames { true }
    }

    /**
     * Returns the single BirdFlock under the "birds" container, or null when there is none or more
     * than one.
     */
    private fun flock(ocean: OceanLandscape) = ocean.landPart.container.children.first { it.name == "birds" }
        .let { it as rs.lib.mp.pixi.Container }.children.filterIsInstance<BirdFlock>().singleOrNull()

    @Test
    fun theBirdsComeByDayInCalmWeatherAndStayAwayInGustsAndAtNight() {
        val ocean = oceanAt(SUMMER_NOON)
        // Only the third Wind value changes among these three calls: 16 gives no flock, 0 gives
        // 4–7 or 12 birds, and 12 gives exactly 5.
        weather(ocean, WeatherRecord.Wind(2f, 270f, 16f), CLEAR)
        assertEquals(null, flock(ocean))
        weather(ocean, WeatherRecord.Wind(2f, 270f, 0f), CLEAR)
        val count = flock(ocean)!!.children.size
        assertTrue(count in 4..7 || count == 12)
        weather(ocean, WeatherRecord.Wind(2f, 270f, 12f), CLEAR)
        assertEquals(5, flock(ocean)!!.children.size)
        // Calm wind at -20 degrees still gives no flock.
        weather(ocean, WeatherRecord.Wind(2f, 270f, 0f), CLEAR, -20f)
        assertEquals(null, flock(ocean))
        // Twelve hours after SUMMER_NOON there must be no flock.
        ocean.context.getMomentModel().getMoment().setTime(SUMMER_NOON + 12 * 3600000L)
        screen.frames { true }
        assertEquals(null, flock(ocean))
    }

    @Test
    fun theWaterFollowsTheWindTheFogAndFreezesInWinter() {
        val ocean = oceanAt(SUMMER_NOON)
        weather(ocean, WeatherRecord.Wind(0f, 270f, 0f), CLEAR)
        val water = ocean.waterLayer
        // params[2] in calm weather is the baseline, and a first Wind value of 10 must raise it.
        val calm = water.params[2]
        weather(ocean, WeatherRecord.Wind(10f, 270f, 0f), CLEAR)
        assertTrue(water.params[2] > calm)
        // A clear sky leaves the fog depth at 1; the overcast, raining sky lowers it.
        assertEquals(1f, fogDepth(water), 0.001f)
        weather(ocean, WeatherRecord.Wind(10f, 270f, 0f), WeatherRecord.Sky(1f, "overcast", "rain", 0.5f))
        assertTrue(fogDepth(water) < 1f)
        val liquid = water.shader
        // A winter time swaps the water's shader and sets params2[3] to 1.
        ocean.context.getMomentModel().getMoment().setTime(WINTER_NOON)
        screen.frames { true }
        assertNotEquals(liquid, water.shader)
        assertEquals(1f, water.params2[3], 0.001f)
    }

    /**
     * Reads element 3 of the private fogParams2 array through reflection.
     */
    private fun fogDepth(water: yo.lib.gl.effects.water.real.WaterLayer) =
        (water.javaClass.getDeclaredField("fogParams2").apply { isAccessible = true }.get(water) as FloatArray)[3]

    companion object {
        const val SUMMER_NOON = 1782043200000L
        const val WINTER_NOON = 1768478400000L
        val CLEAR = WeatherRecord.Sky(0f, "clear", "", 0f)
    }
}
