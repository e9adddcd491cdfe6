package projection;

import oc.LandscapeUnits;

/**
 * Projects the scene's world (x to the right, z away from the camera) onto the screen: a world
 * unit at depth z (given in meters, and turned into world units like the camera's place) is
 * focal / (z - cameraZ) pixels wide, the focal length following from the field of view over the
 * screen's height.
 */
public class PerspectiveProjector {
    private float fieldOfView = 45;
    private float cameraZ;
    /**
     * Starts at 1 so the focal length is never 0 before a height is set.
     */
    private int screenHeight = 1;

    public void setFieldOfView(float degrees) {
        fieldOfView = degrees;
    }

    public void setCameraZ(float z) {
        cameraZ = z;
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    /**
     * Screen pixels per world unit at depth z.
     */
    public float scaleAt(float z) {
        // Focal length in pixels. For height 1000 and a field of view of 45, it is 500 /
        // tan(22.5°), about 1207.
        float focal = (float) (screenHeight / 2f / Math.tan(Math.toRadians(fieldOfView / 2f)));
        // z is given in meters and converted to units. Depth under 1 unit is clamped to 1, which
        // avoids dividing by zero and flipping sign.
        return focal / Math.max(1f, LandscapeUnits.INSTANCE.convert(z) - cameraZ);
    }

    public float screenToWorldX(float screenX, float z) {
        return screenX / scaleAt(z);
    }

    public float screenToWorldX(int screenX, float z) {
        return screenToWorldX((float) screenX, z);
    }

    public float worldToScreenX(float worldX, float z) {
        return worldX * scaleAt(z);
    }
}
