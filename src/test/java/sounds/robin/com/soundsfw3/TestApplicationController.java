package sounds.robin.com.soundsfw3;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import sounds.robin.com.soundsfw3.utils.ExternalFileProvider;

/**
 * Robolectric uses this in place of ApplicationController (its Test-prefix rule) to do the device's part:
 * a device creates the manifest's content providers before the application, Robolectric does not; and the
 * app is created anew for every test in one process, while Picasso and FirebaseApp keep one per process.
 */
public class TestApplicationController extends ApplicationController {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(ExternalFileProvider.class);
        super.onCreate();
    }
}
