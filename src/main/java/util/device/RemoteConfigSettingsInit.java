package util.device;

import functions.Function1;

import jvm.Intrinsics;
import jvm.Lambda;

import lang.Unit;

import remoteconfigsettings.FirebaseRemoteConfigSettings;

/**
 * Singleton builder block passed to remoteConfigSettings. invoke adapts it to Function1 and
 * returns Unit.
 */
final class RemoteConfigSettingsInit extends Lambda implements Function1 {
    public static final RemoteConfigSettingsInit INSTANCE = new RemoteConfigSettingsInit();

    RemoteConfigSettingsInit() {
        super(1);
    }

    public final void applySettings(FirebaseRemoteConfigSettings.Builder $this$remoteConfigSettings) {
        Intrinsics.checkNotNullParameter($this$remoteConfigSettings, "$this$remoteConfigSettings");
        $this$remoteConfigSettings.d(3600L);
    }

    @Override
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        applySettings((FirebaseRemoteConfigSettings.Builder) obj);
        return Unit.INSTANCE;
    }

}
