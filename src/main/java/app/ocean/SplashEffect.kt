/*
 * Draws a splash of up to 16 water particles tied to an animal of the ocean life part. The
 * constructor derives base size and speed from the animal, and scaleSize and scaleSpeed multiply
 * those bases. Callers feed time through setTime. Each doRender then moves the emitter to the
 * animal's screen position, advances the particles and draws them with the animal's color and
 * atmosphere. The particle system is disposed when the effect leaves the stage.
 */
package app.ocean

import android.opengl.GLES20
import particles.ParticleSystem
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point

class SplashEffect(private val animal: SplashAnimal) : DisplayObject() {
    val particleSystem: ParticleSystem
    var emitterOffset = Point()
    private var lastTime = 0f
    private var time = 0f
    private var baseSize = 1f
    private var baseSpeed = 1f

    override fun doInit() {}
    override fun doStageRemoved() {
        particleSystem.dispose()
        super.doStageRemoved()
    }

    val isActive: Boolean
        get() = particleSystem.isAlive

    /**
     * This sets speed, from baseSpeed.
     */
    fun scaleSpeed(scale: Float) {
        particleSystem.setSpeed(baseSpeed * scale)
    }

    fun scaleSize(scale: Float) {
        particleSystem.setSize(baseSize * scale)
    }

    override fun doRender(transform: FloatArray) {
        // The step is the time since the previous frame, forced to zero while the system is not
        // running so the particles do not advance.
        var dt = time - lastTime
        lastTime = time
        if (!particleSystem.isRunning) {
            dt = 0f
        }
        val renderer = animal.context.renderer
        val p = animal.oceanLife.container.localToGlobal(emitterOffset)
        // emitter position in normalized device coordinates
        particleSystem.emitterPosition.x = p.x / renderer.width
        particleSystem.emitterPosition.y = p.y / renderer.height
        // The origin maps the 0 to 1 fraction onto -1 to 1, so a point at half the renderer width
        // lands at 0.
        particleSystem.setOrigin(particleSystem.emitterPosition.mul(2f).sub(1f))
        particleSystem.emitterPosition.y = -particleSystem.emitterPosition.y

        // render
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        particleSystem.update(time, dt)

        // coloring
        particleSystem.setColorTransform(animal.content.requestColorTransform())
        animal.context.applyAtmosphere(particleSystem.renderProgram, animal.getWorldZ())

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        particleSystem.render()
        GLES20.glEnable(GLES20.GL_STENCIL_TEST)
    }

    fun setTime(time: Float) {
        this.time = time
    }

    fun start() {
        particleSystem.start()
    }

    init {
        val renderer = animal.oceanLife.renderer
        // Base size is the first entry of the water's world transform divided by the animal's
        // depth, times its length and 0.55, so deeper animals get smaller splashes.
        baseSize = animal.oceanLife.water.worldTransform[0] / animal.worldZ * animal.info.length * 0.55f

        // baseSpeed is 8 / length: length 16 gives speed 0.5.
        baseSpeed = 8f / animal.info.length
        particleSystem = ParticleSystem(renderer)
        particleSystem.loadShader(ParticleSystem.ShaderType.UPDATE, "shaders/particles/update.glsl", emptyList())
        particleSystem.loadShader(ParticleSystem.ShaderType.RENDER, "shaders/particles/render.glsl", emptyList())
        particleSystem.setTexture("water/textures/splash.jpg", 12)
        particleSystem.setMaxCount(16)
        particleSystem.setSize(baseSize)
        particleSystem.setSpeed(baseSpeed)

        particleSystem.setLifetime(1.25f)
        particleSystem.setAlpha(0.3f)
        particleSystem.setBlendMode(2)
    }
}
