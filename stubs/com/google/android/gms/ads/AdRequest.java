// Stand-in for AdMob's AdRequest: keeps the network extras of each adapter class.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only network extras, unlike AdMob's AdRequest, which also carries keywords, test devices
 * and other targeting.
 */
public final class AdRequest {
    private final Map<Class<?>, Bundle> extras;

    private AdRequest(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("AdRequest");
        for (Map.Entry<Class<?>, Bundle> e : extras.entrySet()) {
            text.append(' ').append(e.getKey().getSimpleName()).append(e.getValue());
        }
        return text.toString();
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
