/*
 * Simulates 2D point particles on the CPU in parallel arrays and draws the live ones as GL points.
 * setMaxCount sizes the arrays and the vertex buffer. start fills every slot at once, while init
 * switches on continuous emission, in which update accrues fractional emission debt and spends it
 * to respawn dead slots. update applies gravity and ages each live particle from life 1 down to 0.
 * render packs position and remaining life for every live particle and draws them with the render
 * program, a 4×5 color matrix, point size, alpha and blend mode. Positions are in clip space;
 * pixel offsets are converted using the renderer's size.
 */
package particles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Random;

import rs.lib.android.pixi.TextureTask;
import render.GlRenderer;
import z6.Shader;

/**
 * Splash particles: each lives lifetime seconds, leaving the emitter upwards within a cone at
 * about speed clip-space units a second, and falls under gravity. The CPU moves them; the render
 * program draws them as textured points. start() throws a burst of maxCount particles; after
 * init() the system emits continuously, maxCount a lifetime.
 */
public class ParticleSystem {
    /**
     * Selects which field loadShader fills.
     */
    public enum ShaderType {UPDATE, RENDER}

    /**
     * A point in clip space; the operations change it and return it.
     */
    public static class Vector {
        /**
         * Vector operations change this instance and return it, for chaining. sub and subtract
         * take the same amount from both coordinates.
         */
        public float x;
        public float y;

        public Vector mul(float f) {
            x *= f;
            y *= f;
            return this;
        }

        public Vector sub(float f) {
            x -= f;
            y -= f;
            return this;
        }

        public Vector scale(float f) {
            return mul(f);
        }

        public Vector subtract(float f) {
            return sub(f);
        }
    }

    private static final float GRAVITY = 2f;
    private float speedScale = 1;
    private float emissionAngle = 90;
    private float emissionSpread = 60;
    private float gravityScale = 1;
    private final GlRenderer renderer;
    private final Random random = new Random();
    private Shader updateProgram;
    private Shader renderProgram;
    private TextureTask texture;
    private Vector emitter = new Vector();
    private float offsetX;
    private float offsetY;
    /**
     * Identity 4×5 color matrix, row by row, with the offset in the fifth column. Indices 0, 6, 12
     * and 18 are 1, so colors pass through unchanged.
     */
    private float[] colorTransform = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};
    private int maxCount = 16;
    private float size = 8;
    private float speed = 1;
    private float lifetime = 1;
    private float alpha = 1;
    private int blendMode = 1;
    private float emitterScale = 1;
    private boolean continuous;
    /**
     * Particles owed to continuous emission. A dead slot is respawned only when a whole unit has
     * built up.
     */
    private float emitDebt;
    /**
     * x, y, vx, vy and life are parallel arrays indexed by particle slot. A slot is dead when its
     * life is 0 or below.
     */
    private float[] x = new float[0];
    private float[] y = new float[0];
    private float[] vx = new float[0];
    private float[] vy = new float[0];
    private float[] life = new float[0];
    /**
     * Three floats per particle: x, y and life. It stays null until setMaxCount, and render draws
     * nothing while it is null.
     */
    private FloatBuffer vertices;

    public ParticleSystem(GlRenderer renderer) {
        this.renderer = renderer;
    }

    public void loadShader(ShaderType type, String path, List<String> macros) {
        Shader shader = renderer.getShaderFactory().load(renderer, path, macros);
        if (type == ShaderType.UPDATE) updateProgram = shader;
        else renderProgram = shader;
    }

    /**
     * @param flags the texture flags, as for RenderStage.createTexture
     */
    public void setTexture(String path, int flags) {
        texture = renderer.getRenderFactory().createTexture(renderer, path, flags);
    }

    public void loadTexture(String path, int flags) {
        setTexture(path, flags);
    }

    public void setSpeedScale(float scale) {
        speedScale = scale;
    }

    /**
     * The direction particles leave in, degrees from the right counterclockwise (90 is up), and
     * the spread of directions around it.
     */
    public void setEmissionAngle(float degrees, float spread) {
        // The stored angle is offset by 90, so degrees 0 emits straight up. For example, 30 gives
        // 120°, which is up and to the left.
        emissionAngle = 90 + degrees;
        emissionSpread = spread;
    }

    public void setGravityScale(float scale) {
        gravityScale = scale;
    }

    public void setMaxCount(int count) {
        // The arrays are replaced with zero-filled ones, so every particle becomes dead. maxCount
        // also bounds start's burst.
        maxCount = count;
        x = new float[count];
        y = new float[count];
        vx = new float[count];
        vy = new float[count];
        life = new float[count];
        // 3 floats × 4 bytes per particle.
        vertices = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * The particles are a grid of size x size.
     */
    public void setGridSize(int size) {
        // For example, size 4 gives 16 particles.
        setMaxCount(size * size);
    }

    /**
     * Point size in pixels.
     */
    public void setSize(float size) {
        this.size = size;
    }

    public void setParticleScale(float scale) {
        setSize(scale);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setEmitterScale(float scale) {
        emitterScale = scale;
    }

    public void setLifetime(float seconds) {
        lifetime = seconds;
    }

    public void setLifeTime(float seconds) {
        setLifetime(seconds);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * 0 opaque, 1 alpha blending, 2 additive.
     */
    public void setBlendMode(int mode) {
        blendMode = mode;
    }

    /**
     * The blend mode drawn with, as setBlendMode.
     */
    public void setLayer(int layer) {
        // Writes the same field as setBlendMode.
        blendMode = layer;
    }

    /**
     * Where particles leave, in pixels from the emitter.
     */
    public void setPosition(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public Vector getEmitterPosition() {
        return emitter;
    }

    public void setEmitterPosition(Vector position) {
        emitter = position;
    }

    public void setOrigin(Vector origin) {
        emitter = origin;
    }

    public float[] getColorTransform() {
        return colorTransform;
    }

    /**
     * @param colorTransform a 4 x 5 colour matrix, row by row: r, g, b, a and offset
     */
    public void setColorTransform(float[] colorTransform) {
        this.colorTransform = colorTransform;
    }

    public Shader getRenderProgram() {
        return renderProgram;
    }

    /**
     * Starts emitting without end.
     */
    public void init() {
        // Allocates at maxCount only if no arrays exist, so arrays sized earlier by setMaxCount
        // are kept.
        if (x.length == 0) setMaxCount(maxCount);
        continuous = true;
    }

    /**
     * Throws one burst.
     */
    public void start() {
        if (x.length == 0) setMaxCount(maxCount);
        // Emits into every slot, restarting any particle still alive.
        for (int i = 0; i < maxCount; i++) emit(i);
    }

    public boolean isAlive() {
        // An empty system, or one whose slots are all dead, reports false.
        for (float l : life) if (l > 0) return true;
        return false;
    }

    public boolean isRunning() {
        return isAlive();
    }

    public boolean isActive() {
        return continuous;
    }

    private void emit(int i) {
        // Jitters the direction by up to half the spread, scaled by emitterScale. With angle 90,
        // spread 60 and scale 1, directions fall between 60° and 120°.
        float angle = (float) Math.toRadians(emissionAngle + (random.nextFloat() - 0.5f) * emissionSpread * emitterScale);
        // The speed is between half and all of speed × speedScale.
        float v = speed * speedScale * (0.5f + random.nextFloat() * 0.5f);
        // Clip space spans 2 units across the screen, so offsetX 100 on a 1000-pixel width adds
        // 0.2. The y offset is subtracted because pixel y grows downward while clip y grows
        // upward. Math.max avoids dividing by a zero size.
        x[i] = emitter.x + 2 * offsetX / Math.max(renderer.getWidth(), 1);
        y[i] = emitter.y - 2 * offsetY / Math.max(renderer.getHeight(), 1);
        vx[i] = (float) Math.cos(angle) * v;
        vy[i] = (float) Math.sin(angle) * v;
        // Life counts down from 1 as a fraction of lifetime.
        life[i] = 1;
    }

    /**
     * Moves the particles by dt seconds; a continuous system refills the dead ones.
     */
    public void update(float time, float dt) {
        // Debt grows at maxCount / lifetime per second. With 16 particles, a 2 s lifetime and dt
        // 0.016, it grows by 0.128 a frame, so a dead slot refills about every 8 frames.
        if (continuous && lifetime > 0) emitDebt += dt * maxCount / lifetime;
        for (int i = 0; i < life.length; i++) {
            if (life[i] <= 0) {
                // Each respawn spends one unit. A respawned particle is not moved until the next
                // update, because of the continue below.
                if (emitDebt >= 1) {
                    emitDebt--;
                    emit(i);
                }
                continue;
            }
            // Velocity is updated before position, so gravity already affects this step's
            // movement.
            vy[i] -= GRAVITY * gravityScale * dt;
            x[i] += vx[i] * dt;
            y[i] += vy[i] * dt;
            // A lifetime of 0 or less kills a particle after a single update.
            life[i] -= lifetime > 0 ? dt / lifetime : 1;
        }
        // Capping the debt stops it piling up while all slots are alive, which would otherwise
        // release a burst once many particles die together.
        emitDebt = Math.min(emitDebt, 1);
    }

    public void render() {
        // Nothing is drawn until a render shader is loaded and the buffer is allocated.
        if (renderProgram == null || vertices == null) return;
        vertices.clear();
        int count = 0;
        for (int i = 0; i < life.length; i++) {
            if (life[i] <= 0) continue;
            // Life goes to the shader per vertex, between 1 and just above 0.
            vertices.put(x[i]).put(y[i]).put(life[i]);
            count++;
        }
        if (count == 0) return;
        renderProgram.use();
        int program = renderProgram.getProgram();
        float[] m = colorTransform;
        // Passes the 4×4 part of the matrix column by column: m[0], m[5], m[10] and m[15] are the
        // first column of the r, g, b and a rows.
        renderProgram.setUniformMatrix("u_color_matrix",
            new float[]{m[0], m[5], m[10], m[15], m[1], m[6], m[11], m[16], m[2], m[7], m[12], m[17], m[3], m[8], m[13], m[18]}, 1);
        // The fifth column of each row is the offset.
        renderProgram.setUniform("u_color_offset", new float[]{m[4], m[9], m[14], m[19]}, 1);
        renderProgram.setUniform("u_size", new float[]{size}, 1);
        renderProgram.setUniform("u_alpha", new float[]{alpha}, 1);
        // The texture is bound only once its bitmap exists.
        if (texture != null && texture.getBitmapTexture() != null) texture.getBitmapTexture().bind(0);
        // Mode 0 turns blending off, mode 2 is additive, and any other value is standard alpha
        // blending.
        if (blendMode == 0) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, blendMode == 2 ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        int position = GLES20.glGetAttribLocation(program, "a_position");
        int lifeHandle = GLES20.glGetAttribLocation(program, "a_life");
        vertices.position(0);
        // The stride is 12 bytes, three floats. Position reads floats 0–1, and life reads float 2
        // through the buffer positioned at 2.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 12, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(lifeHandle, 1, GLES20.GL_FLOAT, false, 12, vertices);
        GLES20.glEnableVertexAttribArray(lifeHandle);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
    }

    public void dispose() {
        // Marks every particle dead so that isAlive returns false, stops emission, and then
        // releases the shaders and the texture.
        continuous = false;
        java.util.Arrays.fill(life, 0);
        renderer.getShaderFactory().dispose(updateProgram);
        renderer.getShaderFactory().dispose(renderProgram);
        if (texture != null) texture.dispose();
    }
}
