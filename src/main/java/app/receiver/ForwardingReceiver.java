/*
 * Adapts BroadcastReceiver callbacks to a BroadcastRegistration by passing each received context
 * and intent straight to the owner's protected onReceive, so the owner does not extend
 * BroadcastReceiver itself.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ForwardingReceiver extends BroadcastReceiver {
    final BroadcastRegistration owner;

    ForwardingReceiver(BroadcastRegistration owner) {
        this.owner = owner;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        owner.onReceive(context, intent);
    }
}
