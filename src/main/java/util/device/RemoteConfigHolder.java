/*
 * Configures Firebase Remote Config on construction, with a one-hour minimum fetch interval and
 * in-app defaults from an XML resource, and reads the preload interstitial rate from it.
 */
package util.device;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.robinvanrodeman.goat.R;

import com.google.firebase.ktx.Firebase;

import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public final class RemoteConfigHolder {
    private final FirebaseRemoteConfigSettings configSettings;
    private final FirebaseRemoteConfig remoteConfig;

    public RemoteConfigHolder() {
        FirebaseRemoteConfig config = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE);
        this.remoteConfig = config;
        FirebaseRemoteConfigSettings settings = RemoteConfigKt.remoteConfigSettings(RemoteConfigSettingsInit.INSTANCE);
        this.configSettings = settings;
        // Both calls are asynchronous and the tasks they return are not awaited here, so a read
        // right after construction can happen before they finish.
        config.setConfigSettingsAsync(settings);
        config.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public final double getPreloadInterstitialRate() {
        return this.remoteConfig.getDouble("preload_interstitial_ad");
    }
}
