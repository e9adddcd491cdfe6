/*
 * Draws a GPU particle splash anchored to a SeaCreature. The creature's script sets time and
 * offset on each tick. doRender converts offset into clip-space emitter coordinates, steps the
 * particles by the time since the last frame, tints them like the creature and draws them. Assets
 * and parameters load once in init, and the particle system is disposed on stage removal.
 */
package app.ocean

import android.opengl.GLES20
import particles.ParticleSystem
import rs.lib.mp.pixi.CustomDisplayObject
import rs.lib.mp.pixi.Point

class SplashEffect2(animal: SeaCreature):CustomDisplayObject() {
    private val creature: SeaCreature
    var time = 0f // time property to animate particles
    private var lastTime = 0f
    private var baseScale: Float
    private var emitterScale: Float
    var offset = Point() // offset to render particles at
    var sizeFactor = 1f
        set(value) {
            field = value
            particles.setParticleScale(baseScale * value)
        }
    val particles: ParticleSystem
    /**
     * Delta is 0 while the particles are inactive, but lastTime still advances. The emitter goes
     * from global pixels to 0..1 to -1..1 with y negated, so x 300 of 1200 becomes -0.5. Scissor,
     * blend and stencil are off during update; scissor is restored before render and stencil after
     * it.
     */
    override fun doRender(transform: FloatArray) {
        val wakeUpDelta = time - lastTime
        lastTime = time
        val delta = if (!particles.isActive) 0f else wakeUpDelta
        val renderer = creature.context.renderer
        val p = creature.oceanLife.container.localToGlobal(offset)
        particles.emitterPosition.x = p.x / renderer.width
        particles.emitterPosition.y = p.y / renderer.height
        particles.emitterPosition = particles.emitterPosition.scale(2f).subtract(1f)
        particles.emitterPosition.y = -particles.emitterPosition.y
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        particles.update(time, delta)
        particles.colorTransform = creature.content.requestColorTransform()
        creature.context.applyColorTransform(particles.colorTransform, creature.worldZ)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        particles.render()
        GLES20.glEnable(GLES20.GL_STENCIL_TEST)
    }
    override fun doInit() {
    }



    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }
    init{
        creature=animal
        val renderer = creature.oceanLife.renderer
        // A larger worldZ gives smaller particles; sizeFactor multiplies this base.
        baseScale = creature.oceanLife.water.worldTransform[0] / creature.worldZ * 10f
        emitterScale = 1f
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.ShaderType.UPDATE, "shaders/particles/update.glsl", emptyList())
        particles.loadShader(ParticleSystem.ShaderType.RENDER, "shaders/particles/render.glsl",emptyList())
        particles.loadTexture("water/textures/splash.jpg", 12)
        particles.setGridSize(16)
        particles.setParticleScale(baseScale)
        particles.setEmitterScale(emitterScale)
        particles.setLifeTime(1.35f)
        particles.setLayer(2)
        particles.init()
    }
}
