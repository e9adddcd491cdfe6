package yo.lib.gl.effects.water.real;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import render.GlRenderer;
import rs.lib.android.pixi.DataTexture;
import rs.lib.mp.pixi.Point;
import x5.Framebuffer;

/**
 * Ripples on the water: a damped wave equation on a size x size height field, stirred by rain
 * drops or by wakepoints (a touch, a creature in the water) that drop at their place at each step.
 * Its normals go to a texture: red and green the slope along x and y (0.5 meaning flat), blue the
 * height. The field covers the water below offset.y of the view (0 at the top, 1 at the bottom).
 */
public class InteractiveRipple {
    public enum Type {RAIN, TOUCH}

    /**
     * Simulation steps a second at speed 1.
     */
    private static final float STEPS_PER_SECOND = 60;

    private Type type;
    private int size;
    private boolean wakes;
    /**
     * Heights of this step and the step before, by rows, at index y * size + x.
     */
    private float[] current;
    private float[] previous;
    private ByteBuffer normals;
    private DataTexture normalTexture;
    private float damping = 0.98f;
    private float scale = 1;
    private float speed = 1;
    private float pendingSteps;
    /**
     * Negative at first, so there is no rain until an intensity is set.
     */
    private float rainIntensity = -100;
    /**
     * The time of the last drop, on globalTime's clock.
     */
    private float lastRainTime;
    private final Random random = new Random();
    private Point offset = new Point();
    private int nextWakepointId;
    /**
     * Each registered wakepoint's place in the field, null until it touches.
     */
    private final Map<Integer, int[]> wakepoints = new LinkedHashMap<>();

    /**
     * @param wakes whether wakepoints stir this field
     */
    public void init(GlRenderer renderer, Framebuffer fbo, int size, boolean wakes, Type type) {
        this.size = size;
        this.wakes = wakes;
        this.type = type;
        current = new float[size * size];
        previous = new float[size * size];
        normals = ByteBuffer.allocate(size * size * 4);
        normalTexture = new DataTexture(renderer.getRenderFactory(), size, size, 4, normals, 1);
        writeNormals();
    }

    public void setDamping(float damping) {
        this.damping = damping;
    }

    /**
     * How strongly the slopes show in the normals.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public Point getOffset() {
        return offset;
    }

    public void setOffset(Point offset) {
        this.offset = offset;
    }

    /**
     * The offset that puts the field's top on the water's horizon.
     */
    public Point getBestTextureOffset(WaterLayer layer) {
        // Horizon level over view height: a horizon at 300 px in a 1200 px view gives 0.25.
        return new Point(0, layer.getManifest().horizonLevel / layer.getLandscapeView().getHeight());
    }

    /**
     * Rain drops a second are intensity * 60; a negative intensity stops the rain.
     */
    public void setRainIntensity(float intensity) {
        rainIntensity = intensity;
    }

    public int registerWakepoint() {
        int id = nextWakepointId++;
        // A new wakepoint is null, so it drops nothing until onTouch places it.
        wakepoints.put(id, null);
        return id;
    }

    public void unregisterWakepoint(int id) {
        wakepoints.remove(id);
    }

    /**
     * Moves the wakepoint to p, in 0..1 of the view.
     */
    public void onTouch(WaterLayer layer, Point p, int id) {
        // Unknown ids, and calls before init, are ignored.
        if (!wakepoints.containsKey(id) || size == 0) return;
        // Maps view y into the field, where offset.y is its top and 1 its bottom. With offset.y
        // 0.25, p.y 0.625 gives v 0.5.
        float v = (p.y - offset.y) / (1 - offset.y);
        // Outside the field the wakepoint is lifted but stays registered.
        if (p.x < 0 || p.x >= 1 || v < 0 || v >= 1) {
            wakepoints.put(id, null);
            return;
        }
        // Cells truncate: x 0.5 with size 64 gives column 32.
        wakepoints.put(id, new int[]{(int) (p.x * size), (int) (v * size)});
    }

    public void update(float dt, float globalTime) {
        if (current == null) return;
        if (type == Type.RAIN && rainIntensity > 0) {
            // Intensity 0.5 gives 30 drops a second, one every 1/30 s.
            float interval = 1 / (rainIntensity * 60);
            // Catches up on every drop due since lastRainTime, so a long frame drops several.
            for (; lastRainTime + interval <= globalTime; lastRainTime += interval) {
                drop(random.nextInt(size), random.nextInt(size), 1);
            }
        } else {
            // Without rain the clock follows globalTime, so rain that starts later drops no
            // backlog.
            lastRainTime = globalTime;
        }
        // Fractional steps carry over. Speed 1 at 30 fps gives two steps a frame; at 120 fps, one
        // step every other frame.
        pendingSteps += dt * speed * STEPS_PER_SECOND;
        // With no step due, the normals are left as they are.
        if (pendingSteps < 1) return;
        for (; pendingSteps >= 1; pendingSteps--) {
            if (wakes) {
                for (int[] place : wakepoints.values()) {
                    // A placed wakepoint drops at half a raindrop's strength on every step.
                    if (place != null) drop(place[0], place[1], 0.5f);
                }
            }
            step();
        }
        writeNormals();
    }

    private void drop(int x, int y, float strength) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int px = x + dx;
                int py = y + dy;
                // Pushes a 3 x 3 patch down, skipping cells past the edge.
                if (px >= 0 && py >= 0 && px < size && py < size) current[py * size + px] -= strength;
            }
        }
    }

    /**
     * One step of the wave equation: the next height is the neighbours' mean, twice, less the
     * height before, damped. The edges stay still.
     */
    private void step() {
        // Writes the new heights into previous in place. Each cell of previous is read only for
        // its own new value, just before it is overwritten.
        for (int y = 1; y < size - 1; y++) {
            for (int x = 1; x < size - 1; x++) {
                int i = y * size + x;
                // Dividing the four neighbours' sum by 2 gives twice their mean.
                float next = (current[i - 1] + current[i + 1] + current[i - size] + current[i + size]) / 2 - previous[i];
                previous[i] = next * damping;
            }
        }
        // The new heights become current, and the old current becomes previous for the next step.
        float[] swap = current;
        current = previous;
        previous = swap;
    }

    private void writeNormals() {
        normals.clear();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = y * size + x;
                // Central differences, falling back to one-sided ones at the edges.
                float sx = (current[Math.min(x + 1, size - 1) + y * size] - current[Math.max(x - 1, 0) + y * size]) * scale;
                float sy = (current[x + Math.min(y + 1, size - 1) * size] - current[x + Math.max(y - 1, 0) * size]) * scale;
                // Alpha is always 255.
                normals.put(toByte(sx * 0.5f + 0.5f)).put(toByte(sy * 0.5f + 0.5f)).put(toByte(current[i] * 0.5f + 0.5f)).put((byte) 255);
            }
        }
        normalTexture.dirty = true;
    }

    private static byte toByte(float f) {
        // Clamped before scaling. 255 narrows to the byte 0xFF.
        return (byte) (Math.max(0, Math.min(1, f)) * 255);
    }

    public DataTexture getNormalTexture() {
        return normalTexture;
    }

    public void dispose() {
        // With the arrays null, update does nothing afterwards.
        if (normalTexture != null) normalTexture.release();
        current = null;
        previous = null;
    }
}
