/*
 * Holds mutable crop settings: enabled and locked flags, a duration in milliseconds defaulting to
 * 500, and pan offsets.
 */
package actor;

import rs.lib.mp.gl.actor.ActorUtils;

public final class CropParams {
    public boolean enabled = true;
    public boolean locked = false;

    public float durationMs = 500.0F;
    public float panX;
    public float panY;


    public ActorUtils getActor(){
        return null;
    }
}
