/*
 * Resolves a resource id by name through the platform's getIdentifier, which takes the name before
 * the type, the reverse of this method's order.
 */
package scanner;

import android.content.Context;

/**
 * Looks a resource up by type and name in the app's package, for the decoder stack's layout and
 * beep sound. 0 when there is no such resource.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
