/*
 * Single global switch shared by all code, false until something sets it.
 */
package rs.lib.mp.pixi;

public final class Flags {
	public static boolean enabled;
}
