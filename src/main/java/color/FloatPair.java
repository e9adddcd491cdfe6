package color;

/**
 * Immutable holder of two float values.
 */
public final class FloatPair {
	private final float first;
	private final float second;

	public FloatPair(float f, float f2) {
		this.first = f;
		this.second = f2;
	}


	public final float getSecond() {
		return this.second;
	}


	public final float getFirst() {
		return this.first;
	}
}
