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
import com.google.android.play.core.review.ReviewManagerFactory;
import com.robinvanrodeman.goat.R;

import l9.s_2;

import p3.f_2;

import prefs.AppPreferences;

import sounds.robin.com.soundsfw3.views.SoundTabLayout;

import util.AdSchedule;
import util.PromoCounter;

import x9.g_2;
import x9.l_2;

public final class MainActivity extends androidx.appcompat.app.AppCompatActivity {
    public static final Companion Companion = new Companion(null);
    private final PromoCounter promoCounter = new PromoCounter();
    private final String logTag = "MainActivity";
    private ViewPager viewPager;
    private SoundTabLayout tabs;
    private AdManagerAdView bannerAd;
    private SoundPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private z3.a_2 interstitialAd;
    private CoordinatorLayout coordinatorLayout;

    private boolean callPressed;
    private DialogInterface.OnClickListener storageListener;
    private DialogInterface.OnClickListener settingsListener;
    private DialogInterface.OnClickListener permissionListener;

    public final boolean isCallPressed() {
        return callPressed;
    }

    public final boolean isLoopChecked() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            l_2.n("toolbar");
            toolbar = null;
        }
        int loopResId = R.id.btn_loop;
        View loopView = toolbar.findViewById(loopResId);
        if (loopView != null && loopView instanceof ActionMenuItemView) {
            ActionMenuItemView actionMenuItemView = (ActionMenuItemView) loopView;
            MenuItem itemData = actionMenuItemView.getItemData();
            return itemData.isChecked();
        }
        return false;
    }

    private final void setupPager() {
        configurePager();
    }

    private final void configurePager() {
        pagerAdapter = new SoundPagerAdapter(O(), this);
        SoundPagerAdapter adapter = pagerAdapter;
        ViewPager pager = viewPager;
        if (pager == null) {
            l_2.n("viewpager");
            pager = null;
        }
        pager.setAdapter(adapter);

        // Give the TabLayout the ViewPager
        com.google.android.material.tabs.TabLayout tabLayout = tabs;
        if (tabLayout == null) {
            l_2.n("tabs");
            tabLayout = null;
        }
        ViewPager pager2 = viewPager;
        if (pager2 == null) {
            l_2.n("viewpager");
            pager2 = null;
        }
        tabLayout.setupWithViewPager(pager2);

        com.google.android.material.tabs.TabLayout tabLayout2 = tabs;
        if (tabLayout2 == null) {
            l_2.n("tabs");
            tabLayout2 = null;
        }
        tabLayout2.h(new com.google.android.material.tabs.TabLayout.d_3() {
            @Override
            public void a(com.google.android.material.tabs.TabLayout.Tab tab) {
                l_2.e(tab, "tab");
            }

            @Override
            public void b(com.google.android.material.tabs.TabLayout.Tab tab) {
                l_2.e(tab, "tab");
            }

            @Override
            public void c(com.google.android.material.tabs.TabLayout.Tab tab) {
                l_2.e(tab, "tab");
                MainActivity.this.showInterstitial(true);
            }
        });

        ViewPager viewPager2 = this.viewPager;
        if (viewPager2 == null) {
            l_2.n("viewpager");
            viewPager2 = null;
        }

        viewPager2.c(new ViewPager.j_2() {
            @Override
            public void a(int i, float v, int i1) {}

            @Override
            public void b(int i) {}

            @Override
            public void c(int i) {
                MainActivity.this.showInterstitial(true);
            }
        });
    }


    private final void setupToolbar() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            l_2.n("toolbar");
            toolbar = null;
        }
        toolbar.z(R.menu.main);

        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 == null) {
            l_2.n("toolbar");
            toolbar2 = null;
        }
        toolbar2.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.btn_loop:
                    item.setChecked(!item.isChecked());
                    updateLoopIcon();
                    break;
                case R.id.btn_share:
                    shareApp();
                    return true;
                case R.id.btn_call:
                    callPressed = true;
                    if (isLoopChecked()) {
                        triggerLoopClick();
                    }
                    goToHomeScreen();
                    break;
                default:
            }
            return false;
        });

        updateLoopIcon();
    }

    private final void triggerLoopClick() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            l_2.n("toolbar");
            toolbar = null;
        }
        MenuItem loopMenuItem = toolbar.getMenu().findItem(R.id.btn_loop);
        View actionView = loopMenuItem.getActionView();
        if (actionView == null) {
            return;
        }
        actionView.callOnClick();
    }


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

    private final void launchReviewFlow() {
        k6.b_2 manager = ReviewManagerFactory.create(this.getApplicationContext());

        w9.l_2 onSuccessListener = new ReviewInfoHandler(manager, this);

        n6.e_2 request = manager.b();
        request.c(e -> {
            e.printStackTrace();
            openPlayStore();
        });
        request.e(o -> onSuccessListener.b(o));
    }

    private final void showRatingSnackbar() {
        CoordinatorLayout coordinatorLayout = this.coordinatorLayout;
        if (coordinatorLayout == null) {
            l_2.n("coordinator");
            coordinatorLayout = null;
        }
        Snackbar snackbar =
                Snackbar.make(coordinatorLayout, getString(R.string.rating_description), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(
                getString(R.string.rating_description_action),
                v -> {
                    rateApp();
                    snackbar.x();
                });
        snackbar.V();
    }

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

    private final void handlePromoLink(Bundle extras) {
        if (extras != null && extras.containsKey("app_promo_url")) {
            Intent yourIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(extras.getString("app_promo_url")));

            try {
                Bundle intentExtras = this.getIntent().getExtras();
                l_2.b(intentExtras);
                intentExtras.remove("app_promo_url");
                startActivity(yourIntent);
            } catch (Exception e) {
            }
        }
    }

    private final void updateLoopIcon() {
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            l_2.n("toolbar");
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

    private static final void requestStoragePermission(MainActivity this$0, DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions(this$0, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
    }

    private final void initViews() {
        this.setContentView(R.layout.activity_main);

        final View findViewById = this.findViewById(R.id.toolbar);
        l_2.d(findViewById, "findViewById(R.id.toolbar)");
        toolbar = (Toolbar) findViewById;

        final View findViewById2 = this.findViewById(R.id.tabs);
        l_2.d(findViewById2, "findViewById(R.id.tabs)");
        tabs = (SoundTabLayout) findViewById2;

        final View findViewById3 = this.findViewById(R.id.viewpager);
        l_2.d(findViewById3, "findViewById(R.id.viewpager)");
        viewPager = (ViewPager) findViewById3;

        final View findViewById4 = this.findViewById(R.id.banner);
        l_2.d(findViewById4, "findViewById(R.id.banner)");
        bannerAd = (AdManagerAdView) findViewById4;

        final View findViewById5 = this.findViewById(R.id.coordinator);
        l_2.d(findViewById5, "findViewById(R.id.coordinator)");
        coordinatorLayout = (CoordinatorLayout) findViewById5;

        setupToolbar();
        setupPager();
    }

    private final void loadInterstitial(final w9.l_2 onLoaded, final w9.a_2 onFailed) {
        f_2 adRequest = new f_2.a_2().c();
        z3.a_2.b(
                this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new z3.b_2() {
                    @Override
                    public void b(Object o) {
                        handleLoaded((z3.a_2) o);
                    }

                    public void handleLoaded(z3.a_2 interstitialAd) {
                        l_2.e(interstitialAd, "ad");
                        super.b(interstitialAd);
                        MainActivity.this.interstitialAd = interstitialAd;
                        onLoaded.b(interstitialAd);
                    }

                    @Override
                    public void a(p3.l_2 error) {
                        l_2.e(error, "p0");
                        super.a(error);
                        onFailed.c();
                    }
                });
    }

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

    public final void showInterstitial(final boolean loadIfMissing) {
        if (this.interstitialAd == null && loadIfMissing) {
            this.loadInterstitial(
                    new w9.l_2() {
                        public final void invoke(z3.a_2 it) {
                            l_2.e(it, "it");
                            z3.a_2 interstitialAd = MainActivity.this.interstitialAd;
                            if (interstitialAd != null) {
                                interstitialAd.e(MainActivity.this);
                            }
                        }

                        @Override
                        public Object b(Object o) {
                            invoke((z3.a_2) o);
                            return s_2.a;
                        }
                    },
                    NoOpAction.INSTANCE);
        }
        z3.a_2 interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            l_2.b(interstitialAd);
            interstitialAd.e(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 2 && settingsListener != null) {
            settingsListener.onClick(null, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        l_2.e(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        this.initViews();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        appPreferences.init();

        this.initViews();

        if (AdSchedule.Companion.shouldShow(((int) promoCounter.getCount()))) {
            w9.l_2 onLoaded = new w9.l_2() {
                public final void invoke(z3.a_2 it) {
                    l_2.e(it, "it");
                    Log.d(logTag, "Loaded interstitial");
                }

                @Override
                public Object b(Object o) {
                    invoke((z3.a_2) o);
                    return s_2.a;
                }
            };
            w9.a_2 onFailure = new w9.a_2() {
                public final void invoke() {
                    Log.d(logTag, "Failed to load interstitial");
                }

                @Override
                public Object c() {
                    invoke();
                    return s_2.a;
                }
            };
            this.loadInterstitial(onLoaded, onFailure);
        }
        this.handlePromoLink(this.getIntent().getExtras());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        l_2.e(permissions, "permissions");
        l_2.e(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean grantedAll = true;

        if (requestCode == 1) {
            for (int i : grantResults) {
                if (!(i == 0)) {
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
                if (!(i == 0)) {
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

    @Override
    protected void onResume() {
        super.onResume();
        callPressed = false;

        AppPreferences appPreferences = AppPreferences.getInstance(this.getApplicationContext());
        if (appPreferences.isAdFree()) {
            AdManagerAdView adManagerAdView = this.bannerAd;
            if (adManagerAdView == null) {
                l_2.n("banner");
                adManagerAdView = null;
            }
            adManagerAdView.setVisibility(View.GONE);

            showRatingSnackbar();
        } else {
            AdManagerAdView adManagerAdView1 = this.bannerAd;
            if (adManagerAdView1 == null) {
                l_2.n("banner");
                adManagerAdView1 = null;
            }
            adManagerAdView1.setVisibility(0);
            AdManagerAdView adManagerAdView = this.bannerAd;
            if (adManagerAdView == null) {
                l_2.n("banner");
                adManagerAdView = null;
            }
            q3.a_2 adRequest1 = new q3.a_2.a_3().c();
            adManagerAdView.e(adRequest1);
            Log.d(this.logTag, "trying to load banner");
        }
    }

    public final void requestPermissionsThen(String[] permissions, DialogInterface.OnClickListener listener) {
        l_2.e(permissions, "permissions");
        l_2.e(listener, "listener");

        permissionListener = listener;
        ActivityCompat.requestPermissions(this, permissions, 3);
    }

    public final void requestWriteSettingsThen(DialogInterface.OnClickListener listener) {
        l_2.e(listener, "listener");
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

    public final void requestExternalStorageThen(DialogInterface.OnClickListener listener) {
        l_2.e(listener, "listener");
        storageListener = listener;
        if (
                ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                        != PackageManager.PERMISSION_GRANTED
        ) {
            int version = Build.VERSION.SDK_INT;
            if (version > 28) {
                listener.onClick(null, 0);
            } else {
                new AlertDialog.Builder(this)
                        .j(R.string.permission_external_title)
                        .f(R.string.permission_external_body)
                        .h(
                                android.R.string.ok,
                                (dialog, which) -> requestStoragePermission(this, dialog, which))
                        .l();
            }
        } else {
            listener.onClick(null, 0);
        }
    }

    public static final class Companion {
        private Companion() {}

        public Companion(g_2 marker) {
            this();
        }
    }

}
