/*
 * Shows a flock of birds as a landscape layer, sized and placed against the sky horizon and tinted
 * by the landscape context. update() runs when the part attaches and when the context reports a
 * weather or full change. It picks a bird count from daylight and weather through
 * computeBirdCount(), then setBirdEnabled() either builds the flock with addBird() or disposes it.
 * setVectorHeight() and setVectorOffset() should be called before the flock is built, because
 * addBird() reads them only once.
 */
package bird

import kotlin.random.Random
import lc.BirdFlock
import app.landscape.ContextDelta
import yo.lib.mp.gl.core.GlCore
import yo.lib.mp.gl.landscape.core.LandscapePart

class BirdLandscapePart(private val parallaxDistance: Float, name: String?, path: String?) :
    LandscapePart(name, path) {
    private var vectorHeight = 0f
    private var vectorOffset = 0f
    private var bird: BirdFlock? = null

    /**
     * 0 - no birds, > 0 - number of birds to show
     */
    private var birdCount = 0

    @JvmField
    var birdType = "crow"

    init {
        setParallaxDistance(parallaxDistance)
    }

    private fun addBird() {
        val scale = vectorScale
        val horizonY = view.skyHorizonLevel
        val areaWidth = view.width
        val height = vectorHeight * scale
        // Top of the flock band, in scaled pixels: with horizon 500, vectorHeight 100, scale 2 and
        // offset 10, height is 200 and y = 500 - 200 + 20 = 320.
        val y = horizonY - height + vectorOffset * scale
        val atlas = checkNotNull(GlCore.getInstance().coreTexturesRepo.getCreatureAtlasLoader().atlas)
        val bird = BirdFlock(atlas.getTextureArray("SimpleBird"), soundManager)
        bird.setType(birdType)
        val spacing = 20 * scale
        bird.minSpacing = spacing
        bird.maxSpacing = spacing
        bird.setCount(birdCount)
        // Farther parts get smaller birds: at scale 2 and parallaxDistance 400, distanceScale = 2
        // * 200 / 400 = 1.
        bird.distanceScale = scale * 200f / parallaxDistance
        bird.x = 0f
        bird.y = y
        bird.setArea(areaWidth, height)
        bird.populate()
        container.addChild(bird)
        bird.setPlay(isPlay)
        this.bird = bird
        // Applies the context colour transform to the newly built flock.
        refreshBird()
    }

    private fun computeBirdCount(): Int {
        val interval = 4
        // nextFloat() is in [0, 1), so the truncated term is 0 to 3 and the base count is 4 to 7.
        var result = 4 + (interval * Random.nextFloat()).toInt()

        // rare chance of a big flock
        if (Random.nextFloat() < 0.02) {
            result = 12
        }
        val weather = context.weatherModel.getCurrentWeather()
        if (!weather.isLoaded) {
            return result
        }
        val temperatureC = weather.temperature.getValue()
        // A NaN temperature skips this check; below -10 or above 30 degrees no birds are shown.
        if (!temperatureC.isNaN() && (-10 > temperatureC || temperatureC > 30)) {
            return 0
        }
        val gust = weather.wind.gust.getValue()
        // A gust above 15 removes the birds. A gust above 10 and up to 15 sets the count to 5,
        // which also replaces a big flock of 12.
        if (gust > 10f) {
            if (gust > 15f) {
                return 0
            }
            result = 5
        }
        val hasClouds = weather.sky.clouds.isPresent()
        // Light clouds cap the count at 5, so 7 becomes 5 and 4 stays 4.
        if (hasClouds && "light" == weather.sky.clouds.kind) {
            result = result.coerceAtMost(5)
        }
        return result
    }


    private fun refreshBird() {
        val bird = checkNotNull(bird)
        context.updateColorTransform(bird.ctv, parallaxDistance)
        bird.ctvUpdated()
    }

    private fun setBirdEnabled(value: Boolean) {
        // Does nothing when the flock's presence already matches the request, so a repeated enable
        // never builds a second flock.
        if (bird != null == value) return
        if (!value) {
            bird?.dispose()
            bird = null
            return
        }
        addBird()
    }

    private fun update() {
        var isEnabled = !context.daylight.isDark()
        birdCount = 0
        if (isEnabled) {
            birdCount = computeBirdCount()
        }
        // A zero count from bad weather disables the birds just as darkness does.
        if (birdCount == 0) {
            isEnabled = false
        }
        setBirdEnabled(isEnabled)
        if (!isEnabled) {
            return
        }
        // This refresh also matters when the flock already existed, because setBirdEnabled() then
        // did not rebuild it.
        val bird = bird ?: return
        refreshBird()
        bird.setCount(birdCount)
    }


    fun setVectorOffset(value: Float) {
        vectorOffset = value
    }

    fun setVectorHeight(value: Float) {
        vectorHeight = value
    }


    override fun doAttach() {
        update()
    }

    override fun doDetach() {
        setBirdEnabled(false)
    }

    override fun doLandscapeContextChange(delta: ContextDelta) {
        if (!(delta.all || delta.weather)) return
        update()
    }

    override fun doPlay(play: Boolean) {
        bird?.setPlay(isPlay)
    }
}
