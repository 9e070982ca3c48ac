/*
 * Forwards an exception to the platform's uncaught exception pre-handler, found once by reflection
 * on Thread and cached. Z acts only on API levels 26 and 27. It calls getPreHandler, invokes the
 * static method that returns to get the handler, and passes it the current thread and the
 * exception. The lookup result is kept in _preHandler, including a failed lookup stored as null,
 * so calls after a completed lookup reuse it.
 */
package crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import q3.f0_2;

import y2.g_2;

public final class ExceptionPreHandlerDelegate extends y2.a_2 implements f0_2 {
    public ExceptionPreHandlerDelegate() {
        super(f0_2.k);
    }

    // Holds `this` until the lookup has run, then the found method or null.
    private volatile Object _preHandler = this;

    /**
     * `this` marks the not-yet-looked-up state because null is already a valid cached result
     * meaning no usable method.
     */
    private final Method getPreHandler() {
        Object obj = this._preHandler;
        if (obj != this) {
            return (Method) obj;
        }
        Method method = null;
        try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            // A method that is not both public and static is discarded, because Z invokes it with
            // a null receiver.
            if (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) {
                declaredMethod = null;
            }
            method = declaredMethod;
        } catch (Throwable unused) {
        }
        this._preHandler = method;
        return method;
    }

    // Passes the exception to the platform's uncaught exception pre-handler on API 26 and 27.
    @Override
    public void Z(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
        int sdkInt = Build.VERSION.SDK_INT;
        // Example: SDK 25 and SDK 28 both return here, and only 26 and 27 go on.
        if (26 > sdkInt || sdkInt >= 28) {
            return;
        }
        Method preHandler = getPreHandler();
        Object invoke = preHandler != null ? preHandler.invoke(null, new Object[0]) : null;
        // The instanceof test also rejects a null result from a missing method or from the invoke
        // call.
        if (invoke instanceof Thread.UncaughtExceptionHandler) {
            uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) invoke;
        } else {
            uncaughtExceptionHandler = null;
        }
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
