// Stand-in for AdMob's InterstitialAd (an ad service): serves no ad, but reports loaded, opened and
// closed to the app's listener as a real one would, on the main thread, and logs each request and show, tag "Ads".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial " + request);
        handler.post(() -> {
            loaded = true;
            listener.onAdLoaded();
        });
    }

    /** Does nothing until loaded; the shown ad is closed at once. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i("Ads", "interstitial shown");
        listener.onAdOpened();
        handler.post(() -> listener.onAdClosed());
    }
}
