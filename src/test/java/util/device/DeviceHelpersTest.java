/*
 * Tests the device helpers, each with input faked through Robolectric. The fakes are Build fields
 * for the emulator check, an hdpi display for pixel conversion, a RecyclerView with a set scroll
 * range, and media metadata keyed by data source for duration reads. The last test starts
 * FirebaseApp itself before reading the remote-config value.
 */
package util.device;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.robinvanrodeman.goat.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void isEmulatorTrueForReferenceBoardUnlessXiaomi() {
        // The board is the same in both halves, so only the manufacturer decides the result.
        ShadowBuild.setBoard("QC_Reference_Phone");
        ShadowBuild.setManufacturer("XIAOMI");
        assertFalse(DeviceChecks.DEFAULT.isEmulator());
        ShadowBuild.setManufacturer("Google");
        assertTrue(DeviceChecks.DEFAULT.isEmulator());
    }

    @Test
    public void isSampledDrawsBelowTheRate() {
        // 300 draws each: a rate of 100 must pass every time and -1 none, whatever the random
        // draw.
        for (int i = 0; i < 300; i++) {
            assertTrue(SamplingHolder.DEFAULT.isSampled(100));
            assertFalse(SamplingHolder.DEFAULT.isSampled(-1));
        }
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void viewUtilsConvertMeasureAndShowKeyboard() {
        // At hdpi the density is 1.5, so 100 px is 66.67 dp, which comes back as 66, not 67: the
        // fraction is dropped.
        assertEquals(66, ViewUtils.pxToDp(100));
        int[] range = {279};
        RecyclerView list = new RecyclerView(app) {
            @Override
            public int computeHorizontalScrollRange() {
                return range[0];
            }
        };
        list.setPadding(10, 0, 10, 0);
        // Width 300 less 10 px of padding on each side leaves 280 px of content; a range of 279
        // fits, while 280 already counts as scrollable.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        assertFalse(ViewUtils.isHorizontallyScrollable(list));
        range[0] = 280;
        assertTrue(ViewUtils.isHorizontallyScrollable(list));

        ViewUtils.showKeyboard(new EditText(app));
        assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void mediaHelperReadsDurations() throws Exception {
        MediaHelper.setInstance(null);
        MediaHelper helper = MediaHelper.getInstance(app);
        // Keyed by offset, not identity, a raw resource's descriptor can be named here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Opened only to learn each raw resource's start offset, which is what the transform turns
        // into a name; both are closed before the helper reads.
        try (AssetFileDescriptor low = app.getResources().openRawResourceFd(R.raw.tone_low);
             AssetFileDescriptor mid = app.getResources().openRawResourceFd(R.raw.tone_mid)) {
            addMetadata("fd@" + low.getStartOffset(), METADATA_KEY_DURATION, "1234");
            addException(DataSource.toDataSource("fd@" + mid.getStartOffset()), new IllegalArgumentException());
        }
        assertEquals(1234, helper.getRawResourceDuration(R.raw.tone_low));
        // A readable duration is returned as it is, while a retriever that throws gives -1.
        assertEquals(-1, helper.getRawResourceDuration(R.raw.tone_mid));

        File timed = new File(app.getCacheDir(), "timed.m4a");
        addMetadata(Uri.fromFile(timed).toString(), METADATA_KEY_DURATION, "2500");
        assertEquals(2500L, helper.getVideoDurationMs(timed));
        // A file with no metadata gives 1.
        assertEquals(1L, helper.getVideoDurationMs(new File(app.getCacheDir(), "none.m4a")));
    }

    @Test
    public void preloadInterstitialRateComesFromTheDefaults() {
        // FirebaseInitProvider does this on a device.
        FirebaseApp.initializeApp(app);
        // With no fetch in play, the 0.5 must come from the defaults; a delta of 0 demands an
        // exact match.
        assertEquals(0.5, new RemoteConfigHolder().getPreloadInterstitialRate(), 0.0);
    }
}
