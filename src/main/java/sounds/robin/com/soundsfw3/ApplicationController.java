/*
 * Runs once when the app process starts. It initializes the Mobile Ads SDK, then builds a Picasso
 * instance from the application context and installs it as the shared singleton.
 */
package sounds.robin.com.soundsfw3;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

public class ApplicationController extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this);

        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        Picasso built = builder.build();
        Picasso.setSingletonInstance(built);
    }
}
