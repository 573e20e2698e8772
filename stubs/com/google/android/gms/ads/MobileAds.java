// Stand-in for AdMob's MobileAds (an ad service): nothing to set up, as no ad is served.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
