package rs.lib.mp.pixi;

public final class ScreenDensity {
	public static final ScreenDensity INSTANCE = new ScreenDensity();
	/**
	 * Indexed by density, with the same order as bucketNames; index 3 gives 2.0 for "xhdpi".
	 */
	private static final float[] scales = new float[]{0.75F, 1.0F, 1.5F, 2.0F, 3.0F, 4.0F};
	private static final String[] bucketNames = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

private ScreenDensity () {
}

/**
 * Density values outside 0 to 5 give 1.0, for example getScale(9) returns 1.0.
 */
public final float getScale (int density) {
	return density >= 0 && density < 6 ? scales[density] : 1.0F;
}

/**
 * The same scale reached on the class, as Kotlin callers write ScreenDensity.getScale(density); the
 * instance form above keeps serving ScreenDensity.INSTANCE.getScale(density).
 */
public static float getScale (Integer density) {
	return INSTANCE.getScale(density.intValue());
}

/**
 * Returns the shared array itself, so changes made by the caller affect every user.
 */
public final String[] getBucketNames () {
	return bucketNames;
}

public final float[] getScales () {
	return scales;
}
}
