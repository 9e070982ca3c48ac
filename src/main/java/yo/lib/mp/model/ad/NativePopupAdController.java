/*
 * Abstract base for a popup ad dialog. The no-argument openDialog passes null, so implementations
 * must accept a missing callback.
 */
package yo.lib.mp.model.ad;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public abstract class NativePopupAdController {
    public abstract void openDialog(Function0<Unit> onDone);

    public final void openDialog() {
        openDialog(null);
    }

    public abstract void dispose();
}
