// Stand-in for Google Mobile Ads' AdManagerAdView (the SDK is not served here): loadAd fetches nothing and
// shows a grey 50dp "Ad" placeholder where the banner goes.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdManagerAdView extends FrameLayout {
    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdManagerAdRequest request) {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        int height = Math.round(50 * getResources().getDisplayMetrics().density);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }
}
