/*
 * Kotlin one-argument lambda used as the builder block for remoteConfigSettings; it sets the
 * minimum fetch interval to 3600 seconds, one hour, and a single INSTANCE is shared.
 */
package util.device;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

final class RemoteConfigSettingsInit extends Lambda implements Function1 {
    public static final RemoteConfigSettingsInit INSTANCE = new RemoteConfigSettingsInit();

    RemoteConfigSettingsInit() {
        // The 1 passed to Lambda is the function's arity.
        super(1);
    }

    public final void applySettings(FirebaseRemoteConfigSettings.Builder builder) {
        builder.setMinimumFetchIntervalInSeconds(3600L);
    }

    @Override
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        applySettings((FirebaseRemoteConfigSettings.Builder) obj);
        return Unit.INSTANCE;
    }

}
