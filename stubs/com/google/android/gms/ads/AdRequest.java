// Stand-in for Google Mobile Ads' AdRequest (the SDK is not served here): a request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
