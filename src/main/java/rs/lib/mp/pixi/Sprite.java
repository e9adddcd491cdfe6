package rs.lib.mp.pixi;

/**
 * Draws a texture, scaled to its size.
 */
public class Sprite extends SizableObject {
    private final Texture texture;
    /**
     * The program of a sprite that draws itself.
     */
    public z6.Shader shader;

    /**
     * A sprite that draws itself (doRender) rather than a texture.
     */
    public Sprite() {
        this(null);
    }

    public Sprite(Texture texture) {
        this.texture = texture;
    }

    /**
     * The horizontal scale, which the sprites here share with the vertical one.
     */
    public float getScale() {
        // Returns scaleX only; scaleY is not read.
        return getScaleX();
    }

    public Texture getTexture() {
        return texture;
    }

    @Override
    public float getWidth() {
        // Includes the object's own scale: a texture 64 wide at scaleX 2 gives 128.
        return texture == null ? 0 : texture.getWidth() * getScaleX();
    }

    @Override
    public float getHeight() {
        return texture == null ? 0 : texture.getHeight() * getScaleY();
    }

    @Override
    public void setSize(float width, float height) {
        // The size is set through scale, so a width of 128 on a 64-wide texture sets scaleX to 2.
        // A texture is needed here.
        setScaleX(width / texture.getWidth());
        setScaleY(height / texture.getHeight());
    }

    @Override
    public boolean hitTest(float localX, float localY) {
        if (getHitRect() != null) return super.hitTest(localX, localY);
        // Local coordinates come before scaling, so the test uses the texture's unscaled pixel
        // size.
        return texture != null && localX >= 0 && localY >= 0 && localX < texture.getWidth() && localY < texture.getHeight();
    }
}
