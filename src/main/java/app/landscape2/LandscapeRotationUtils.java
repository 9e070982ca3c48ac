package app.landscape2;

import yo.lib.mp.model.landscape.LandscapeInfo;

/**
 * Utilities to get default landscape rotation and related stuff.
 */
public final class LandscapeRotationUtils {

	/**
	 * The default rotation is the one set on the default view in the landscape manifest.
	 */
	public static final int getDefaultRotation (LandscapeInfo landscapeInfo) {
		return computeRotation(landscapeInfo);
	}

	private static final int computeRotation (LandscapeInfo landscapeInfo) {
		return landscapeInfo.getManifest().getDefaultView().getRotation();
	}
}
