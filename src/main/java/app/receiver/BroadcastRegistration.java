/*
 * Keeps one Android broadcast receiver registered for a fixed intent filter only while it is
 * needed. setEnabled records the flag and re-evaluates: it registers a ForwardingReceiver when the
 * flag is on or listeners exist, and unregisters it when neither holds. Incoming broadcasts reach
 * the subclass's onReceive through that receiver. Registration state is guarded by the instance
 * lock, which setEnabled, dispatch and isRegistered all take.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import internal.ContextUtils;
import internal.ServiceLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BroadcastRegistration {
    protected final ServiceLogger logger;
    protected final Set listeners = new HashSet();
    private final Context context;
    private final IntentFilter intentFilter;
    private ForwardingReceiver receiver = null;
    private volatile boolean enabled = false;

    protected BroadcastRegistration(
            ServiceLogger logger,
            IntentFilter intentFilter,
            Context context
    ) {
        this.logger = logger;
        this.intentFilter = intentFilter;
        this.context = ContextUtils.getApplicationContext(context);
    }

    /**
     * Callers hold the instance lock. The receiver null checks make a second call with an
     * unchanged state do nothing, so the same receiver is not registered twice or unregistered
     * when absent.
     */
    private void updateRegistration() {
        if ((enabled || !listeners.isEmpty())
                && receiver == null) {
            ForwardingReceiver forwardingReceiver = new ForwardingReceiver(this);
            receiver = forwardingReceiver;
            context.registerReceiver(forwardingReceiver, intentFilter);
        }
        if (!enabled
                && listeners.isEmpty()
                && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    protected abstract void onReceive(Context context, Intent intent);

    public final synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateRegistration();
    }

    public final synchronized void dispatch(Object update) {
        Iterator iter = new HashSet(listeners).iterator();
        if (iter.hasNext()) {
            java.util.Objects.requireNonNull(iter.next());
            throw null;
        }
    }

    /**
     * Synchronized so the read sees the receiver field as last written under the lock, because
     * that field is not volatile.
     */
    public final boolean isRegistered() {
        synchronized (this) {
            return receiver != null;
        }
    }
}
