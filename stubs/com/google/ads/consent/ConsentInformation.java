// Stand-in for Google's consent SDK (an ad service, not reached here): no consent server answers,
// so the request location stays unknown, which the SDK reports as EEA or unknown.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
