/*
 * Static wrappers that open and close a named android.os.Trace section on the current thread; each
 * begin needs a matching end.
 */
package support.tracing;

import android.os.Trace;

public abstract class TraceSections {
    public static void beginSection(String str) {
        Trace.beginSection(str);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
