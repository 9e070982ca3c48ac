/*
 * Replaces two GLES20 draw calls under Robolectric so that tests can see what a frame drew;
 * everything else comes from HeadlessGpu.
 */
package rs.lib.mp.pixi;

import android.opengl.GLES20;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.gl.HeadlessGpu;

/** The headless GPU, noting each draw call's mode and count. */
@Implements(GLES20.class)
public class RecordingGpu extends HeadlessGpu {
    /**
     * Static, so it gathers every draw call in order; each entry is {mode, count}.
     */
    static final List<int[]> draws = new ArrayList<>();

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        draws.add(new int[] {mode, count});
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new int[] {mode, count});
    }
}
