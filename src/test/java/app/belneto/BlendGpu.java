/*
 * Shadows GLES20 on top of HeadlessGpu, tracking GL_BLEND through glEnable and glDisable and
 * recording, at each glDrawArrays, whether blending was on. Both fields are static, so state
 * carries from one draw to the next; callers clear draws before rendering.
 */
package app.belneto;

import android.opengl.GLES20;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.gl.HeadlessGpu;

/** The headless GPU, noting whether blending was on at each draw. */
@Implements(GLES20.class)
public class BlendGpu extends HeadlessGpu {
    private static boolean blend;
    static final List<Boolean> draws = new ArrayList<>();

    @Implementation
    protected static void glEnable(int cap) {
        if (cap == GLES20.GL_BLEND) blend = true;
    }

    @Implementation
    protected static void glDisable(int cap) {
        if (cap == GLES20.GL_BLEND) blend = false;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(blend);
    }
}
