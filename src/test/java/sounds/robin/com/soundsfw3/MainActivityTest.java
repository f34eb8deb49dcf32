/*
 * Exercises MainActivity's toolbar actions, launch intents, ad schedule, rating prompt and
 * permission helpers under Robolectric. launch starts the activity from the launcher intent,
 * optionally with an app_promo_url extra. It then idles the main looper, so posted work runs
 * before the assertions. Started intents are read back from the activity's shadow. One test resets
 * PromoCounter's static launch count by reflection, so its two launches fall at known points of
 * the schedule.
 */
package sounds.robin.com.soundsfw3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.robinvanrodeman.goat.R;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import util.PromoCounter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The share text and both rating links use this store path; they differ only in the prefix
     * before it.
     */
    private static final String STORE = "details?id=com.robinvanrodeman.goat";
    /**
     * The id of the snackbar's action button, used for the rating prompt.
     */
    private static final int RATE = com.google.android.material.R.id.snackbar_action;
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> launch(String promoUrl) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (promoUrl != null) intent.putExtra("app_promo_url", promoUrl);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void shareOpensAChooserWithTheAppText() {
        MainActivity activity = launch(null).get();
        activity.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser that wraps an ACTION_SEND intent with the app text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Sent with Soundboard, you can download it at https://play.google.com/store/apps/" + STORE,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callKeepsTheLoopingSoundAndGoesHome() {
        Uri low = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.tone_low);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, low), new ShadowMediaPlayer.MediaInfo(600, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btn_loop).performClick();
        RecyclerView grid = activity.findViewById(R.id.grd_sounds);
        // A height spec of 0 is UNSPECIFIED with size 0, so the grid measures its own height
        // before the explicit layout.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(6).itemView.performClick(); // Low tone

        // The call button sets the call flag and starts the home screen. The looping player stays
        // started through pause and stop, and the flag is clear again after resume.
        activity.findViewById(R.id.btn_call).performClick();
        assertTrue(activity.isCallPressed());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        controller.start().resume();
        assertFalse(activity.isCallPressed());
    }

    @Test
    public void promoLinkOpensAndLeavesTheIntent() {
        // The promo extra starts an ACTION_VIEW for its URL. Afterwards the extra is no longer on
        // the activity's intent.
        ActivityController<MainActivity> controller = launch("https://example.com/promo");
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/promo", view.getDataString());
        assertFalse(controller.get().getIntent().hasExtra("app_promo_url"));
    }

    // The app has one tab; a second one gives a tab to change to.
    private static void changeTab(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab());
        tabs.getTabAt(tabs.getTabCount() - 1).view.performClick();
    }

    @Test
    public void bannerAndInterstitialFollowTheScheduleAndTabChangesShowIt() {
        ((AtomicLong) ReflectionHelpers.getStaticField(PromoCounter.class, "launches")).set(0); // launch 1, 2
        MainActivity first = launch(null).get();
        ViewGroup banner = first.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertNull(ReflectionHelpers.getField(first, "interstitialAd"));
        changeTab(first);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        MainActivity second = launch(null).get();
        assertNotNull(ReflectionHelpers.getField(second, "interstitialAd"));
        // No dialog is showing right after the second launch; only the tab change brings one up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        changeTab(second);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adFreeHidesTheBannerAndRatingOpensTheStore() throws Exception {
        // ad_free hides the banner. The rating snackbar appears at launch.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putBoolean("ad_free", true).commit();
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Enjoying the app? Rate it!", text.getText().toString());
        // No Play Store here: the review flow fails.
        activity.findViewById(RATE).performClick();
        idle();
        assertEquals("market://" + STORE, shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, a start fails if no activity resolves the intent. The market
        // intent then has no handler, while the fake browser handles https VIEW intents, so the
        // second tap opens the https store page.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example", "org.example.Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        // A pause and resume comes before the second tap, which must find the rating action again.
        controller.pause().resume();
        idle();
        activity.findViewById(RATE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/" + STORE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void permissionHelpersCallTheirListenerOnceGranted() {
        MainActivity activity = launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        int[] calls = new int[3];

        String[] record = {Manifest.permission.RECORD_AUDIO};
        activity.requestPermissionsThen(record, (d, w) -> calls[0]++);
        // Request code 3 is used. A denied result (-1) skips the listener, and a granted one (0)
        // calls it once.
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, record, new int[] {-1}); // denied
        assertEquals(0, calls[0]);
        activity.onRequestPermissionsResult(3, record, new int[] {0}); // granted
        assertEquals(1, calls[0]);

        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS, pkg = app.getPackageName();
        // With the write-settings op errored, the helper starts the system settings screen for
        // this package for a result, and does not call the listener yet.
        shadowOf(ops).setMode(op, Process.myUid(), pkg, AppOpsManager.MODE_ERRORED);
        shadow.clearNextStartedActivities();
        activity.requestWriteSettingsThen((d, w) -> calls[1]++);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + pkg, settings.getDataString());
        assertEquals(0, calls[1]);
        // A cancel while the op is still errored calls nothing. An OK after the op is allowed
        // calls the listener once.
        shadow.receiveResult(settings, MainActivity.RESULT_CANCELED, null); // back without allowing it
        assertEquals(0, calls[1]);
        shadowOf(ops).setMode(op, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings, MainActivity.RESULT_OK, null);
        assertEquals(1, calls[1]);
        // Once allowed, the helper calls the listener at once, with no settings screen.
        activity.requestWriteSettingsThen((d, w) -> calls[1]++);
        assertEquals(2, calls[1]);

        // The storage helper calls its listener immediately here, without a request.
        activity.requestExternalStorageThen((d, w) -> calls[2]++);
        assertEquals(1, calls[2]);
    }
}
