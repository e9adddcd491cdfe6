package yo.lib.mp.gl.landscape.model;

/**
 * How a landscape's water looks.
 */
public class WaterManifest {
}
