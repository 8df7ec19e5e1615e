/*
 * Coroutine exception handler that, only on Android API levels from O up to but not including P,
 * finds Thread's getUncaughtExceptionPreHandler by reflection and passes the current thread and
 * the exception to the handler it returns. The reflective lookup runs on first use and its result
 * is cached in a volatile field, including null when the method is absent or not public static. On
 * other SDK levels handleException does nothing.
 */
package app.crash;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Exception handler that forwards the exception to the thread's uncaught exception pre-handler,
 * only on Android SDK versions starting with {@link Build.VERSION_CODES#O} and lower than
 * {@link Build.VERSION_CODES#P}.
 */
public final class SdkCrashHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds "this" until the lookup is done, then the found method or null
    private volatile Object _preHandler = this;

    public SdkCrashHandler() {
        // Registering under CoroutineExceptionHandler.Key is what lets a coroutine context find
        // this element as its exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    private Method findPreHandler() {
        Object current = _preHandler;
        // Any value other than this means a lookup already ran, so its result, possibly null, is
        // reused without more reflection.
        if (current != this) {
            return (Method) current;
        }
        Method method = null;
        try {
            Method preHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static method is kept, since it is later invoked with a null receiver.
            if (Modifier.isPublic(preHandler.getModifiers()) && Modifier.isStatic(preHandler.getModifiers())) {
                method = preHandler;
            }
        } catch (Throwable t) {
        }
        // Null is stored too, so a failed lookup is not repeated.
        _preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        int sdk = Build.VERSION.SDK_INT;
        if (Build.VERSION_CODES.O <= sdk && sdk < Build.VERSION_CODES.P) {
            Method method = findPreHandler();
            Object handler;
            try {
                handler = method != null ? method.invoke(null) : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Reflective call failures are rethrown unchecked.
                throw new RuntimeException(e);
            }
            Thread.UncaughtExceptionHandler uncaughtExceptionPreHandler = null;
            // A result that is not an UncaughtExceptionHandler is ignored and nothing is
            // forwarded.
            if (handler instanceof Thread.UncaughtExceptionHandler) {
                uncaughtExceptionPreHandler = (Thread.UncaughtExceptionHandler) handler;
            }
            // Invoke pre-handler
            if (uncaughtExceptionPreHandler != null) {
                uncaughtExceptionPreHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
