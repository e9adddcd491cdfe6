package lc

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.sound.SoundManager
import kotlin.math.sin
import kotlin.random.Random

/**
 * A flock of birds flying across an area, one after another at minSpacing..maxSpacing apart,
 * flapping through the frames of the texture array. While it plays, the birds move at each frame
 * of the stage's thread and now and then one calls (the sound "birds/<type>").
 */
class BirdFlock(private val frames: Array<Texture>, private val soundManager: SoundManager?) : Container() {
    /**
     * The gap between birds is drawn from minSpacing..maxSpacing; with both at 20, every gap is
     * 20.
     */
    var minSpacing = 20f
    var maxSpacing = 20f
    /**
     * Scales the birds' size, speed, bob and call volume; birds read it when they are added.
     */
    var distanceScale = 1f

    /**
     * The colour transform, a 4 x 5 colour matrix row by row (r, g, b, a, offset); ctvUpdated()
     * applies it.
     */
    val ctv = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
    private var type = "crow"
    private var count = 0
    private var areaWidth = 0f
    private var areaHeight = 0f
    private var play = false
    private var ticking = false
    private var lastTickMs = 0L
    private var timeSec = 0f
    /**
     * Fixed for the flock: 1 flies right, -1 flies left and mirrors the birds through scaleX.
     */
    private val direction = if (Random.nextBoolean()) 1 else -1
    private val birds = ArrayList<Container>()

    fun setType(type: String) {
        this.type = type
    }

    fun setCount(count: Int) {
        this.count = count
        // Before populate there are no birds, so the count takes effect there.
        if (birds.isEmpty()) return
        while (birds.size > count) removeChild(birds.removeAt(birds.size - 1))
        while (birds.size < count) addBird()
    }

    fun setArea(width: Int, height: Float) {
        areaWidth = width.toFloat()
        areaHeight = height
    }

    fun populate() {
        // Starts over: every old child is removed, then count birds are added.
        removeChildren()
        birds.clear()
        repeat(count) { addBird() }
    }

    private fun addBird() {
        val bird = Container()
        for (frame in frames) bird.addChild(Sprite(frame).apply { isVisible = false })
        bird.scaleX = distanceScale * direction
        bird.scaleY = distanceScale
        val last = birds.lastOrNull()
        // Each bird trails the previous one, behind it in the flying direction. E.g. last x 100,
        // direction 1 and spacing 20..40 give an x of 60..80.
        bird.x = if (last == null) Random.nextFloat() * areaWidth else last.x - direction * (minSpacing + Random.nextFloat() * (maxSpacing - minSpacing))
        bird.y = Random.nextFloat() * areaHeight
        birds.add(bird)
        addChild(bird)
        applyColor(bird)
    }

    fun setPlay(value: Boolean) {
        play = value
        tick()
    }

    override fun doStageAdded() {
        tick()
    }

    private fun tick() {
        // ticking keeps a single pending step; a call while one is queued adds no second one.
        if (!play || stage == null || isDisposed || ticking) return
        ticking = true
        lastTickMs = System.currentTimeMillis()
        // About 60 steps a second. dt is measured, so a late step moves the birds farther rather
        // than slower.
        threadController.postDelayed({ onTick() }, 16)
    }

    private fun onTick() {
        ticking = false
        // If the flock was stopped, taken off the stage or disposed while waiting, the chain ends
        // here; setPlay or doStageAdded starts it again.
        if (!play || stage == null || isDisposed) return
        val now = System.currentTimeMillis()
        val dt = (now - lastTickMs) / 1000f
        timeSec += dt
        val speed = (if (type == "seagull") 40f else 30f) * distanceScale
        birds.forEachIndexed { i, bird ->
            bird.x += direction * speed * dt
            // Off the area on the far side, the bird comes back on the near one.
            if (direction > 0 && bird.x > areaWidth + maxSpacing) bird.x -= areaWidth + 2 * maxSpacing
            if (direction < 0 && bird.x < -maxSpacing) bird.x += areaWidth + 2 * maxSpacing
            // A gentle bob, with each bird's phase offset by its index.
            bird.y += sin(timeSec * 2 + i) * 4f * distanceScale * dt
            // Eight frames a second, offset per bird; coerceAtLeast avoids a modulo by zero when
            // there are no frames.
            val frame = (timeSec * 8 + i).toInt() % frames.size.coerceAtLeast(1)
            bird.children.forEachIndexed { j, sprite -> sprite.isVisible = j == frame }
        }
        val caller = birds.randomOrNull()
        // The chance per step is dt × 0.05, about one call every 20 s on average.
        if (caller != null && Random.nextFloat() < dt * 0.05f) {
            // Volume grows with distanceScale up to 0.3; the pan maps x from 0..areaWidth to
            // -1..1.
            soundManager?.playSound("birds/$type", (0.1f * distanceScale).coerceAtMost(0.3f), caller.x / areaWidth.coerceAtLeast(1f) * 2 - 1)
        }
        tick()
    }

    /**
     * Applies ctv: each colour's scale plus its offset tints the birds, the alpha's scale fades
     * them.
     */
    fun ctvUpdated() {
        birds.forEach { applyColor(it) }
    }

    private fun applyColor(bird: Container) {
        // Row r's own scale sits on the diagonal at r*6 and its offset at r*5+4; the sum is
        // clamped to 0..255. E.g. scale 0.5 and offset 0.1 give 153.
        fun channel(row: Int) = ((ctv[row * 6] + ctv[row * 5 + 4]) * 255).coerceIn(0f, 255f).toInt()
        val color = channel(0) shl 16 or (channel(1) shl 8) or channel(2)
        bird.children.forEach { it.color = color }
        // Index 18 is the alpha row's own scale.
        bird.alpha = ctv[18].coerceIn(0f, 1f)
    }

    override fun dispose() {
        // Stops the tick chain before the flock leaves its parent.
        play = false
        parent?.removeChild(this)
        super.dispose()
    }
}
