package logging;

import android.util.Log;

/**
 * One shared logger that writes to logcat under a fixed tag.
 */
public class Logger {
    public static final String TAG = "Goat";
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    public void i(String message) {
        Log.i(TAG, message);
    }
}
