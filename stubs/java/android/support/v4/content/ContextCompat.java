package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat: the platform permission check.
 */
public class ContextCompat {

    /**
     * Needs API 23 here, unlike the support library, which works on any level.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
