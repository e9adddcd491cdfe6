/*
 * Immutable holder for two float values, set once in the constructor and read back through the
 * getters.
 */
package color;

public final class FloatPair {
	private final float first;
	private final float second;

	public FloatPair(float first, float second) {
		this.first = first;
		this.second = second;
	}


	public final float getSecond() {
		return this.second;
	}


	public final float getFirst() {
		return this.first;
	}
}
