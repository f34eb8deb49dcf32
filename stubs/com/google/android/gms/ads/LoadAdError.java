// Stand-in for Google Mobile Ads' LoadAdError (the SDK is not served here): the stand-in ads never fail,
// so this is only the type the callbacks name.
package com.google.android.gms.ads;

public class LoadAdError {
    protected LoadAdError() {
    }
}
