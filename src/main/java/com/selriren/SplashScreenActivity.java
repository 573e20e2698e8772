/*
 * Launcher activity that fills RemoteConfig before handing off to the map screen.
 */
package com.selriren;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: loads the settings, then opens the map.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            RemoteConfig.setDefaults(this, R.xml.remote_config_defaults);
        } catch (Exception e) {
            // A failed load is only logged; the map still opens, and unset keys then read as empty
            // strings.
            e.printStackTrace();
        }
        startActivity(MapsActivity.getInstance(this));
        // Finishing removes the splash from the back stack, so back from the map does not return
        // here.
        finish();
    }
}
