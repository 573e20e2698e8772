/*
 * Shows long-lasting snackbars whose background takes a colour resource.
 */
package com.selriren;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class SnackBarUtils {

    /**
     * Shows message on a snackbar of the given colour resource.
     */
    public static void showMessage(Context context, View view, int colorResource, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // The resource id is resolved to a colour value through the context first; the id itself
        // is not a colour and would draw the wrong one.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, colorResource));
        snackbar.show();
    }
}
