package sounds.robin.com.soundsfw3;

import a2.b_2;

import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;

public class ApplicationController extends b_2 {
    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.a(this);

        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        Picasso built = builder.build();
        Picasso.setSingletonInstance(built);
    }
}
