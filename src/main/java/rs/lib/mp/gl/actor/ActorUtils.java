/*
 * Empty final class; it declares no members.
 */
package rs.lib.mp.gl.actor;

public final class ActorUtils {
}
