// Stand-in for Google Mobile Ads' AdListener (the ads SDK is not served): the callbacks the app
// overrides. The stand-in AdLoader never fails and nothing is clicked, so neither is called by it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
