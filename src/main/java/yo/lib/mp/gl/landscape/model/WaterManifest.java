package yo.lib.mp.gl.landscape.model;

import java.util.ArrayList;
import java.util.List;

import geom.Vector2;

/**
 * How a landscape's water looks: its waves, reflections, colour and how it flows, with the
 * values of an open sea. Lengths are in landscape units, unitsToMeters of them a meter; speeds
 * are wave phases a second.
 */
public class WaterManifest implements Cloneable {
    public enum FlowDirectionType {
        /**
         * The water flows along flowDirection whatever the wind.
         */
        FIXED,
        /**
         * The wind drives the water, but never against flowDirection.
         */
        SEMICIRCLE
    }

    public enum Type {
        OCEAN
    }

    public Type type = Type.OCEAN;
    /**
     * Shader #defines.
     */
    public List<String> macros = new ArrayList<>();
    public boolean allowFoam = true;
    public boolean useRealReflection = true;
    /**
     * This is RGB with no alpha byte.
     */
    public int color = 0x1f5a78;
    /**
     * Where the horizon is, in the landscape's pixels from the top.
     */
    public float horizonLevel;
    public float camY = 10;
    /**
     * The camera's downward tilt, radians; computeProjection sets it.
     */
    public float angleX;
    /**
     * The horizon's place in the water picture, 0 at the top and 1 at the bottom; computeProjection
     * sets it.
     */
    public float biasY;
    public float dirZ = 1;
    public float fresnelF0 = 0.35f;
    public float waveHeight = 1;
    public float opacity = 0.9f;
    public float lengthyReflections = 1;
    public float smoothReflections = 0.5f;
    public float smoothReflectionsMax = 1;
    public float waveFrequency = 1;
    public float lfWaveFrequency = 1;
    public float lfWaveChoppy = 0.5f;
    public float lfWaveHeight = 1;
    public float reflectionPercent = 1;
    public float unitsToMeters = 1;
    public float waterSpeed = 0.05f;
    public float waterSpeedLf = 0.02f;
    public float windSpeed = 1;
    public float lfWindSpeed = 0.5f;
    public FlowDirectionType flowDirectionType = FlowDirectionType.SEMICIRCLE;
    /**
     * Toward the shore.
     */
    public Vector2 flowDirection = new Vector2(0, -1);

    /**
     * A copy whose macros and flow direction are its own.
     */
    @Override
    public WaterManifest clone() {
        try {
            // super.clone copies the fields shallowly. The list and the vector are replaced, so
            // the copy and the original never share them.
            WaterManifest copy = (WaterManifest) super.clone();
            copy.macros = new ArrayList<>(macros);
            copy.flowDirection = new Vector2(flowDirection.getX(), flowDirection.getY());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Frozen water: no foam, no flow, flat and opaque, pale and glossy.
     */
    public void setIceParameters() {
        allowFoam = false;
        color = 0xc8dce6;
        waterSpeed = 0;
        waterSpeedLf = 0;
        lfWaveHeight = 0;
        waveHeight = 0.1f;
        opacity = 1;
        fresnelF0 = 0.1f;
        smoothReflections = 1;
    }

    /**
     * Places the camera for a water picture this many pixels high: the horizon sits at biasY of
     * the picture, and the camera tilts down by the part of a 60 degree view that lies below the
     * picture's middle.
     */
    public void computeProjection(int height) {
        // A horizon at 300 in a 1200 high picture gives biasY 0.25 and a tilt of 15 degrees. A
        // height of 0 gives 0.5 and no tilt.
        biasY = height == 0 ? 0.5f : horizonLevel / height;
        angleX = (float) Math.toRadians(60 * (0.5f - biasY));
    }
}
