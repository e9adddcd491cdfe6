/*
 * Holds one shared FloatRange from 2000 to 4500, which getRange returns as the same instance on
 * every call.
 */
package color;

import util.FloatRange;

public final class KelvinRanges {
	private static final FloatRange range = new FloatRange(2000.0f, 4500.0f);

	public static final FloatRange getRange() {
		return range;
	}
}
