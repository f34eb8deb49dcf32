/*
 * Hosts the main sound screen: a toolbar menu with loop, share and call items, a tab strip bound
 * to a pager of sound pages, a banner ad and an interstitial ad. onCreate loads preferences, binds
 * the views through initViews (which also wires the toolbar and the pager), and may preload an
 * interstitial when AdSchedule allows it for the PromoCounter count. onResume then either hides
 * the banner and offers a rating snackbar, or shows the banner and loads it. Tab and page changes
 * call showInterstitial, which first loads an ad when none is cached. Other code asks for access
 * through the request...Then methods, which store a listener in one of three fields and run it
 * once access is confirmed, either at once or from the result callbacks keyed by request codes 1,
 * 2 and 3.
 */
package sounds.robin.com.soundsfw3;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import adapters.SoundPagerAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.robinvanrodeman.goat.R;

import kotlin.Unit;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import prefs.AppPreferences;

import sounds.robin.com.soundsfw3.views.SoundTabLayout;

import util.AdSchedule;
import util.PromoCounter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends androidx.appcompat.app.AppCompatActivity {
    public static final Companion Companion = new Companion(null);
    /**
     * Its count is read once in onCreate to decide whether an interstitial is preloaded.
     */
    private final PromoCounter promoCounter = new PromoCounter();
    private final String logTag = "MainActivity";
    private ViewPager viewPager;
    private SoundTabLayout tabs;
    private AdManagerAdView bannerAd;
    private SoundPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    /**
     * Set only in the load callback of loadInterstitial, and nothing here resets it to null, so
     * once an ad has loaded, showInterstitial skips further loads and shows this object.
     */
    private InterstitialAd interstitialAd;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Set to true by the call menu item and set back to false in every onResume.
     */
    private boolean callPressed;
    /**
     * Run by onRequestPermissionsResult for request code 1 when every result is granted.
     */
    private DialogInterface.OnClickListener storageListener;
    /**
     * Run by onActivityResult for request code 2 once the app is allowed to write system settings.
     */
    private DialogInterface.OnClickListener settingsListener;
    /**
     * Run by onRequestPermissionsResult for request code 3 when every result is granted.
     */
    private DialogInterface.OnClickListener permissionListener;

    /**
     * Tells other code whether the call button sent the app to the home screen since the last
     * onResume.
     */
    public final boolean isCallPressed() {
        return callPressed;
    }

    /**
     * Reads the loop item's checked state through its on-screen view. It returns false when that
     * view is missing or is not an ActionMenuItemView, for example when no menu view has been laid
     * out yet.
     */
    public final boolean isLoopChecked() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            // Throws if initViews has not yet bound the toolbar; the same guard appears before
            // each use of a view field below.
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        View loopView = toolbar.findViewById(R.id.btn_loop);
        if (loopView instanceof ActionMenuItemView) {
            ActionMenuItemView actionMenuItemView = (ActionMenuItemView) loopView;
            MenuItem itemData = actionMenuItemView.getItemData();
            return itemData.isChecked();
        }
        return false;
    }

    private final void setupPager() {
        configurePager();
    }

    /**
     * Builds a new adapter on every call, so each initViews run gives the pager fresh pages.
     */
    private final void configurePager() {
        pagerAdapter = new SoundPagerAdapter(getSupportFragmentManager(), this);
        SoundPagerAdapter adapter = pagerAdapter;
        ViewPager pager = viewPager;
        if (pager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewpager");
            pager = null;
        }
        pager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        com.google.android.material.tabs.TabLayout tabLayout = tabs;
        if (tabLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabs");
            tabLayout = null;
        }
        ViewPager pager2 = viewPager;
        if (pager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewpager");
            pager2 = null;
        }
        // Links the tabs to the pager, so selecting a tab changes the page and swiping a page
        // changes the selected tab.
        tabLayout.setupWithViewPager(pager2);

        com.google.android.material.tabs.TabLayout tabLayout2 = tabs;
        if (tabLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tabs");
            tabLayout2 = null;
        }
        tabLayout2.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
            }

            // Leaving a tab requests an interstitial, loading one first if none is cached.
            @Override
            public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
                MainActivity.this.showInterstitial(true);
            }
        });

        ViewPager viewPager2 = this.viewPager;
        if (viewPager2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewpager");
            viewPager2 = null;
        }

        viewPager2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            // Swiping to another page also requests an interstitial.
            @Override
            public void onPageSelected(int position) {
                MainActivity.this.showInterstitial(true);
            }
        });
    }


    /**
     * Inflates the main menu and routes its clicks. Loop toggles its checked state and dims or
     * brightens its icon. Share returns true, marking the click handled. Call records the press,
     * switches loop off if it was on, and sends the app home. The loop and call cases fall through
     * to return false.
     */
    private final void setupToolbar() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        toolbar.inflateMenu(R.menu.main);

        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar2 = null;
        }
        toolbar2.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.btn_loop:
                    // Only the item state changes here; updateLoopIcon then reads that state back
                    // through the item view.
                    item.setChecked(!item.isChecked());
                    updateLoopIcon();
                    break;
                case R.id.btn_share:
                    shareApp();
                    return true;
                case R.id.btn_call:
                    callPressed = true;
                    // With loop on, the loop item's action view is clicked before the app is sent
                    // home; with loop off, only goToHomeScreen runs.
                    if (isLoopChecked()) {
                        triggerLoopClick();
                    }
                    goToHomeScreen();
                    break;
                default:
            }
            return false;
        });

        // Sets the starting icon alpha; it does nothing if the loop view is not found yet.
        updateLoopIcon();
    }

    /**
     * Clicks the loop item's action view so its own click listener runs. It does nothing when the
     * item has no action view.
     */
    private final void triggerLoopClick() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        MenuItem loopMenuItem = toolbar.getMenu().findItem(R.id.btn_loop);
        View actionView = loopMenuItem.getActionView();
        if (actionView == null) {
            return;
        }
        actionView.callOnClick();
    }


    /**
     * Starts the HOME intent, which moves this app to the background as the home button does. Any
     * exception from startActivity is ignored.
     */
    private final void goToHomeScreen() {
        try {
            Intent startMain = new Intent("android.intent.action.MAIN");
            startMain.addCategory("android.intent.category.HOME");
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } catch (Exception e) {
        }
    }

    private final void rateApp() {
        launchReviewFlow();
    }

    /**
     * Asks Play for a ReviewInfo. On success, ReviewInfoHandler launches the in-app review on this
     * activity; on failure, the stack trace is printed and the store listing is opened.
     */
    private final void launchReviewFlow() {
        ReviewManager manager = ReviewManagerFactory.create(this.getApplicationContext());

        Function1 onSuccessListener = new ReviewInfoHandler(manager, this);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnFailureListener(e -> {
            e.printStackTrace();
            openPlayStore();
        });
        request.addOnSuccessListener(reviewInfo -> onSuccessListener.invoke(reviewInfo));
    }

    /**
     * Shows an indefinite snackbar that stays until its action is tapped or it is dismissed. The
     * action starts the review flow and then dismisses the snackbar. onResume calls it on every
     * resume for ad-free users.
     */
    private final void showRatingSnackbar() {
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        if (coordinatorLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinator");
            coordinatorLayout = null;
        }
        Snackbar snackbar =
                Snackbar.make(coordinatorLayout, getString(R.string.rating_description), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(
                getString(R.string.rating_description_action),
                v -> {
                    rateApp();
                    snackbar.dismiss();
                });
        snackbar.show();
    }

    /**
     * Tries the market: URI first, which opens the Play Store app. If no activity can handle it,
     * the catch opens the web listing for the same package instead.
     */
    private final void openPlayStore() {
        final String appPackageName = this.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    /**
     * Opens the URL stored under app_promo_url in the launch extras. It does nothing when the
     * extras are null or lack the key.
     */
    private final void handlePromoLink(Bundle extras) {
        if (extras != null && extras.containsKey("app_promo_url")) {
            Intent yourIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(extras.getString("app_promo_url")));

            try {
                // Removing the key from the activity's own intent means later reads of that intent
                // no longer see the link; exceptions, such as having no app for the URL, are
                // ignored.
                getIntent().removeExtra("app_promo_url");
                startActivity(yourIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the loop icon alpha from the checked state: 1.0 when checked, 0.3 when not. It returns
     * early if the view has not been found.
     */
    private final void updateLoopIcon() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }

        View loopView = toolbar.findViewById(R.id.btn_loop);
        if (loopView == null) {
            return;
        }

        if (loopView instanceof ActionMenuItemView) {
            loopView.setAlpha(isLoopChecked() ? 1.0f : 0.3f);
        }

    }

    /**
     * Request code 1 matches the branch in onRequestPermissionsResult that runs storageListener.
     */
    private static final void requestStoragePermission(MainActivity activity, DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
    }

    /**
     * Inflates a fresh layout and rebinds every view field. It is called from both onCreate and
     * onConfigurationChanged, so a configuration change rebuilds the menu, tabs and pager too. The
     * fields must be bound before setupToolbar and setupPager run, because both read them.
     */
    private final void initViews() {
        this.setContentView(R.layout.activity_main);

        final View findViewById = this.findViewById(R.id.toolbar);
        toolbar = (Toolbar) findViewById;

        final View findViewById2 = this.findViewById(R.id.tabs);
        tabs = (SoundTabLayout) findViewById2;

        final View findViewById3 = this.findViewById(R.id.viewpager);
        viewPager = (ViewPager) findViewById3;

        final View findViewById4 = this.findViewById(R.id.banner);
        bannerAd = (AdManagerAdView) findViewById4;

        final View findViewById5 = this.findViewById(R.id.coordinator);
        coordinatorLayout = (CoordinatorLayout) findViewById5;

        setupToolbar();
        setupPager();
    }

    /**
     * Starts an asynchronous interstitial load for the given ad unit. onLoaded receives the ad
     * after it is cached in the field, and onFailed runs if loading fails.
     */
    private final void loadInterstitial(final Function1 onLoaded, final Function0 onFailed) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(
                this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        handleLoaded(ad);
                    }

                    public void handleLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        // The field is set before onLoaded runs, because the callback from
                        // showInterstitial reads the field rather than its argument.
                        MainActivity.this.interstitialAd = interstitialAd;
                        onLoaded.invoke(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        onFailed.invoke();
                    }
                });
    }

    /**
     * Sends a plain-text share. The subject is the app name, and the body adds the Play Store web
     * link built from the package name. A chooser titled with the share string lets the user pick
     * the target app. Any exception is ignored.
     */
    public final void shareApp() {
        try {
            final String appPackageName = this.getPackageName();
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            final String application = this.getString(R.string.app_name);
            final String shareBody = "Sent with " + application
                    + ", you can download it at https://play.google.com/store/apps/details?id="
                    + appPackageName;
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, application);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, this.getString(R.string.share)));
        } catch (Exception e) {
        }
    }

    /**
     * Shows the cached interstitial. If none is cached and loadIfMissing is true, it starts a load
     * whose callback shows the ad once it arrives. For example, on the first call the load begins,
     * the field is still null at the check below, and nothing shows until the callback runs. When
     * an ad is already cached, it is shown at once. With loadIfMissing false and no ad, nothing
     * happens.
     */
    public final void showInterstitial(final boolean loadIfMissing) {
        if (this.interstitialAd == null && loadIfMissing) {
            this.loadInterstitial(
                    new Function1() {
                        public final void invoke(InterstitialAd it) {
                            InterstitialAd interstitialAd = MainActivity.this.interstitialAd;
                            if (interstitialAd != null) {
                                interstitialAd.show(MainActivity.this);
                            }
                        }

                        @Override
                        public Object invoke(Object o) {
                            invoke((InterstitialAd) o);
                            return Unit.INSTANCE;
                        }
                    },
                    NoOpAction.INSTANCE);
        }
        // Re-read after the load call; a load started just above has normally not finished, so
        // this usually finds null.
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
    }

    /**
     * Request code 2 comes back from the write-settings screen. The listener runs only if writing
     * is now allowed, with a null dialog and which set to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2 && settingsListener != null && Settings.System.canWrite(this)) {
            settingsListener.onClick(null, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds every view for the new configuration.
        this.initViews();
    }

    /**
     * Preferences are initialized before views are built. An interstitial preload, which only logs
     * its outcome, is started when the schedule allows. A promo link from the launch intent is
     * opened last.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        appPreferences.init();

        this.initViews();

        // The counter value is narrowed to int before AdSchedule decides whether to preload.
        if (AdSchedule.Companion.shouldShow(((int) promoCounter.getCount()))) {
            Function1 onLoaded = new Function1() {
                public final void invoke(InterstitialAd it) {
                    Log.d(logTag, "Loaded interstitial");
                }

                @Override
                public Object invoke(Object o) {
                    invoke((InterstitialAd) o);
                    return Unit.INSTANCE;
                }
            };
            Function0 onFailure = new Function0() {
                public final void run() {
                    Log.d(logTag, "Failed to load interstitial");
                }

                @Override
                public Object invoke() {
                    run();
                    return Unit.INSTANCE;
                }
            };
            this.loadInterstitial(onLoaded, onFailure);
        }
        this.handlePromoLink(this.getIntent().getExtras());
    }

    /**
     * Runs the stored listener for code 1 or code 3 only if every result is granted. grantedAll
     * starts false for an empty array, so a cancelled request runs nothing. For example, results
     * [GRANTED, DENIED] stop at the second entry with grantedAll false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean grantedAll = grantResults.length > 0;

        if (requestCode == 1) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    grantedAll = false;
                    break;
                }
            }
            if (grantedAll) {
                if (storageListener != null) {
                    storageListener.onClick(null, 0);
                }
            }
        }

        if (requestCode == 3) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    grantedAll = false;
                    break;
                }
            }
            if (grantedAll) {
                if (permissionListener != null) {
                    permissionListener.onClick(null, 0);
                }
            }

        }

    }

    /**
     * Clears the call flag. It then either hides the banner and shows the rating snackbar for
     * ad-free users, or makes the banner visible and loads a new ad request on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        callPressed = false;

        AppPreferences appPreferences = AppPreferences.getInstance(this.getApplicationContext());
        if (appPreferences.isAdFree()) {
            AdManagerAdView adManagerAdView = this.bannerAd;
            if (adManagerAdView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("banner");
                adManagerAdView = null;
            }
            adManagerAdView.setVisibility(View.GONE);

            showRatingSnackbar();
        } else {
            AdManagerAdView adManagerAdView1 = this.bannerAd;
            if (adManagerAdView1 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("banner");
                adManagerAdView1 = null;
            }
            adManagerAdView1.setVisibility(View.VISIBLE);
            AdManagerAdView adManagerAdView = this.bannerAd;
            if (adManagerAdView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("banner");
                adManagerAdView = null;
            }
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            adManagerAdView.loadAd(adRequest);
            Log.d(this.logTag, "trying to load banner");
        }
    }

    /**
     * Stores the listener and always shows the system prompt with code 3. The listener runs later,
     * from onRequestPermissionsResult, only when everything is granted.
     */
    public final void requestPermissionsThen(String[] permissions, DialogInterface.OnClickListener listener) {

        permissionListener = listener;
        ActivityCompat.requestPermissions(this, permissions, 3);
    }

    /**
     * Runs the listener at once if the WRITE_SETTINGS check passes. Otherwise, on Android 6.0 and
     * later, it runs the listener if canWrite is already true, or opens this app's write-settings
     * screen with request code 2. Below 6.0, it asks through requestPermissions with code 2.
     */
    public final void requestWriteSettingsThen(DialogInterface.OnClickListener listener) {
        settingsListener = listener;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SETTINGS")
                == PackageManager.PERMISSION_GRANTED) {
            listener.onClick(null, 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6.0 on, writing settings is granted on the system settings screen
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2);
            } else {
                listener.onClick(null, 0);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_SETTINGS")
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_SETTINGS"}, 2);
            } else {
                listener.onClick(null, 0);
            }
        }
    }

    /**
     * Runs the listener at once when storage write access is granted, and also on versions above
     * Android 9 without asking. On Android 9 and earlier, it shows an explanation dialog whose OK
     * button requests access with code 1. That dialog has no other button, so dismissing it leaves
     * the listener unrun.
     */
    public final void requestExternalStorageThen(DialogInterface.OnClickListener listener) {
        storageListener = listener;
        if (
                ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                        != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                listener.onClick(null, 0);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_external_title)
                        .setMessage(R.string.permission_external_body)
                        .setPositiveButton(
                                android.R.string.ok,
                                (dialog, which) -> requestStoragePermission(this, dialog, which))
                        .show();
            }
        } else {
            listener.onClick(null, 0);
        }
    }

    /**
     * Holds no members; the static Companion field is built through the marker constructor.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
