// Stand-in for Google Mobile Ads' LoadAdError (the ads SDK is not served): only the type the app names.
package com.google.android.gms.ads;

public class LoadAdError {
}
