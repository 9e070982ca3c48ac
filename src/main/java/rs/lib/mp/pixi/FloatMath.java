/*
 * Singleton with four-value float max and min, each built from three Math calls, e.g. max4(1, 5,
 * 3, 2) gives 5.
 */
package rs.lib.mp.pixi;

public final class FloatMath {
	public static final FloatMath INSTANCE = new FloatMath();

public final float max4 (float a, float b, float c, float d) {
	return Math.max(Math.max(a, b), Math.max(c, d));
}

public final float min4 (float a, float b, float c, float d) {
	return Math.min(Math.min(a, b), Math.min(c, d));
}

private FloatMath () {
}
}
