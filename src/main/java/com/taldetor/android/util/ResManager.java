package com.taldetor.android.util;

import android.content.Context;

/**
 * Looks up resources of the running application by name.
 */
public class ResManager {

    /** The id of the string resource name in the context's package; 0 when there is none. */
    public static int getResStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
