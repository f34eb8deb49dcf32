package internal;

import android.content.Context;

public abstract class ContextUtils {
    /**
     * The application context, so a long-lived holder does not keep an activity alive. A context
     * with none, such as one not yet attached, comes back as it is.
     */
    public static Context getApplicationContext(Context context) {
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }
}
