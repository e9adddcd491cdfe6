package rs.lib.mp.pixi;

/**
 * A display object that draws itself, through its own GL calls.
 */
public class CustomDisplayObject extends DisplayObject {
}
