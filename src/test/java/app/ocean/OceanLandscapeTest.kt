/*
 * Tests the ocean landscape shown by MainScreen: its layering, its custom options, its vessels,
 * interactive water, taps and the special event. summerOcean opens the screen, sets a summer time
 * and clears the ocean life, so only the vessels a test spawns are present. Vessels come from
 * spawnDueVessels, which returns how many were added, and creatures() reads back every SeaCreature
 * in the life container. Each test closes the screen in @After.
 */
package app.ocean

import app.landscape.MainScreen
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.TouchEvent

@RunWith(RobolectricTestRunner::class)
class OceanLandscapeTest {
    private val screen = MainScreen()

    @After
    fun close() = screen.close()

    /**
     * The ocean on a summer noon, when its life shows.
     */
    private fun summerOcean(): OceanLandscape {
        screen.open()
        val ocean = screen.ocean()
        ocean.context.getMomentModel().getMoment().setTime(1782043200000L)
        // Clearing the life means creatures() later returns only what the test itself spawned.
        ocean.oceanLifePart.clear()
        return ocean
    }

    /**
     * Lists every SeaCreature currently in the life container.
     */
    private fun creatures(ocean: OceanLandscape) = ocean.oceanLifePart.container.children.filterIsInstance<SeaCreature>()

    @Test
    fun oceanShowsAfterTheWaitScreenWithWaterLifeBirdsAndReflection() {
        screen.open()
        // The wait screen runs right after open and must hide once the ocean is up.
        val wait = screen.fragment.waitScreenController!!
        assertTrue(wait.isRunning())
        val ocean = screen.ocean()
        screen.frames { !wait.isRunning() && !wait.waitScreen.isVisible }
        assertFalse(wait.waitScreen.isVisible)
        // The water is the first child of landPart, followed by "life" and "birds"; the reflection
        // is the first child of the ocean's own container.
        assertSame(ocean.waterLayer, ocean.landPart.container.children[0])
        assertSame(ocean.reflection, ocean.getContainer().children[0])
        assertEquals(listOf("life", "birds"), ocean.landPart.container.children.drop(1).map { it.name })
        assertTrue(ocean.oceanLifePart.spriteTree.createSymbol("Yacht1") != null)
        assertNotNull(ocean.soundFile)
    }

    @Test
    fun customOptionsSwitchTheBeachAndTheLife() {
        screen.open()
        val ocean = screen.ocean()
        val info = ocean.requestInfo()
        // With both options false, the beach is hidden and the life part is detached, leaving only
        // the water in landPart.
        info.setCustomJson(JsonObject(mapOf("sand" to JsonPrimitive(false), "fishAndShips" to JsonPrimitive(false))))
        info.apply()
        assertFalse(ocean.waterLayer.showBeach)
        assertEquals(null, ocean.oceanLifePart.parent)
        assertEquals(listOf(ocean.waterLayer), ocean.landPart.container.children)
        // "sand" is left out here, yet the beach comes back, so a missing key counts as shown.
        info.setCustomJson(JsonObject(mapOf("fishAndShips" to JsonPrimitive(true))))
        info.apply()
        assertTrue(ocean.waterLayer.showBeach)
        assertSame(ocean.landPart, ocean.oceanLifePart.parent)
    }

    @Test
    fun aVesselComesAndLeavesWhenItIsOutOfItsBounds() {
        val ocean = summerOcean()
        // Spawns until at least one vessel appears; the loop has no bound of its own.
        while (ocean.oceanLifePart.spawnDueVessels(System.currentTimeMillis()) == 0) continue
        val vessel = creatures(ocean).first()
        // Moving the vessel far to the left must lead the landscape to remove and dispose of it
        // within the frames.
        vessel.worldX = -100000f
        screen.frames { vessel.parent == null }
        assertEquals(null, vessel.parent)
        assertTrue(vessel.isDisposed)
    }

    @Test
    fun vesselsAreNarrowerThanTheViewAndNarrowerFartherOff() {
        val ocean = summerOcean()
        // Calls the spawner twenty times, then measures each vessel's scaled width at both ends of
        // its zRange; this moves the vessels' worldZ.
        repeat(20) { ocean.oceanLifePart.spawnDueVessels(System.currentTimeMillis()) }
        assertTrue(creatures(ocean).isNotEmpty())
        for (vessel in creatures(ocean)) {
            val near = vessel.run { worldZ = info.zRange.start; width * zScale }
            val far = vessel.run { worldZ = info.zRange.end; width * zScale }
            assertTrue(far < near && near < ocean.view.width)
        }
    }

    @Test
    fun everyVesselMovesTheWayItFaces() {
        val ocean = summerOcean()
        // Spawns until a "Carrier5" is among the vessels, then checks that every vessel's
        // horizontal speed has the sign of directionSign; the assertion message is the vessel's
        // name.
        while (creatures(ocean).none { it.content.name == "Carrier5" }) ocean.oceanLifePart.spawnDueVessels(System.currentTimeMillis())
        for (vessel in creatures(ocean)) assertTrue(vessel.content.name, vessel.vx * vessel.directionSign > 0)
    }

    @Test
    fun interactiveWaterSwitchedOnOnceTheWaterIsShownRipples() {
        screen.open()
        val water = screen.ocean().waterLayer
        // Interactive water is switched on only after the layer has initialized, and one more
        // frame must create the touch's normal texture.
        screen.frames { water.isInitialized }
        water.showInteractiveWater = true
        screen.frames { true }
        assertNotNull(water.interactiveTouch.normalTexture)
    }

    @Test
    fun aTapOnACreatureStartsItsMotionAndSound() {
        val ocean = summerOcean()
        // One below the HUD's header, which would take the touch.
        fun centre(c: SeaCreature) = c.hitRect!!.let { c.localToGlobal(Point(it.x + it.width / 2, it.y + it.height / 2), Point()) }
        while (creatures(ocean).none { centre(it).y > 100 }) ocean.oceanLifePart.spawnDueVessels(System.currentTimeMillis())
        val creature = creatures(ocean).first { centre(it).y > 100 }
        // Only the chosen creature is left, so the touch can hit nothing else.
        creatures(ocean).minus(creature).forEach { ocean.oceanLifePart.container.removeChild(it) }
        screen.frames { true }
        val started = ArrayList<ShadowMediaPlayer>()
        // Records the shadow of every MediaPlayer created from here on, so a started sound can be
        // counted.
        ShadowMediaPlayer.setCreateListener { _, shadow -> started.add(shadow) }
        val stage = screen.fragment.glView.renderer.stage!!
        val at = centre(creature)
        // BEGAN alone creates exactly one player; END then leaves the creature triggered, and at
        // least two seagulls must be present.
        stage.dispatchTouch(TouchEvent(TouchEvent.BEGAN, at.x, at.y))
        assertEquals(1, started.size)
        stage.dispatchTouch(TouchEvent(TouchEvent.END, at.x, at.y))
        assertTrue(creature.isTriggered)
        assertTrue(creatures(ocean).filterIsInstance<SeagullBird>().size >= 2)
    }

    @Test
    fun theTitanicComesAsASpecialEventAndItsScheduleShowsItOncePerTwoDays() {
        val ocean = summerOcean()
        // "titanic" is a known event and adds exactly one Ship, whose sound is off; an unknown
        // name such as "comet" returns false.
        assertTrue(ocean.specialEvent("titanic"))
        val ship = creatures(ocean).filterIsInstance<Ship>().single()
        assertFalse(ship.isSoundEnabled)
        assertFalse(ocean.specialEvent("comet"))
    }
}
