package rs.lib.mp.pixi;

/**
 * A rectangle of its color.
 */
public class ColorBox extends SizableObject {
}
