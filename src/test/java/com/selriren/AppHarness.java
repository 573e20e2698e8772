/*
 * Test helpers run the app's activities under Robolectric and act on them through the entry points
 * that the framework and the user would use. Most helpers end by idling the main looper, so work
 * the app posted runs before the caller checks any state. until adds polling for work on other
 * threads, and frames advances the clock for animations. RemoteConfig.values is state shared by
 * the whole process: serveApi rewrites api_host there, and then both api and the app's own
 * requests go to that port.
 */
package com.selriren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.selriren.api.ApiServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app under Robolectric as Android and its user would; shared by the tests and AppRunner.
 */
final class AppHarness {
    /**
     * AppRunner passes this same array back to the activity, with one result per entry, when the
     * user answers.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    /** Creates, starts and resumes the activity that the intent names. */
    static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; its class is loaded by name and must be an Activity,
        // or asSubclass throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // normal launch would.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the activity posted during those callbacks before returning it.
        settle();
        return activity;
    }

    /** Starts the manifest's launcher activity; returns the intent of the activity it opens. */
    static Intent splash() throws ClassNotFoundException {
        // The launch intent is the one the manifest declares for the package, so this follows
        // whatever activity it names.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selriren");
        // getNextStartedActivity gives null if the launcher started nothing, and launch would then
        // fail.
        return shadowOf(start(launcher)).getNextStartedActivity();
    }

    /** Starts the manifest's launcher activity, then the activity it opens. */
    static Activity launch() throws ClassNotFoundException {
        return start(splash());
    }

    /** Launches the app with the permissions granted, as a user who allowed them before. */
    static MapsActivity launchGranted() throws ClassNotFoundException {
        // Granted before launch, so the map activity finds them granted from its creation.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return (MapsActivity) launch();
    }

    /** The map that the activity's map fragment holds. */
    static GoogleMap map(Activity activity) {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((MapsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The callback may be posted; idling lets it run, otherwise map[0] stays null.
        settle();
        return map[0];
    }

    /** Runs the main looper's due work. */
    static void settle() {
        // idle runs only tasks already due; delayed ones wait for the clock to advance, as frames
        // and the wait action do.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work (tokens, HTTP, AsyncTask) goes on, until done. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, checking before each round; the final
        // check is returned, so false means it timed out.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            settle();
        }
        return done.getAsBoolean();
    }

    /** Draws frames for half a second, so the drawer's animations settle as on a screen. */
    static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero size, so each side is at least 1 pixel even before layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        // 30 steps of 16 ms advance the clock 480 ms, drawing once per step like a display at
        // about 60 frames a second.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * Selects a drawer menu item by id, as tapping it would.
     */
    static void drawer(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        // Idling lets the work posted by the item's handler finish.
        settle();
    }

    /** Flips the switch of that drawer item. */
    static void toggle(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(itemId).getActionView().findViewById(R.id.switch_).performClick();
    }

    /** Long-presses the marker and drops it there. */
    static void drag(GoogleMap map, Marker marker, LatLng to) {
        // Start, move, end in that order: the end callback reads the marker's position, so
        // setPosition must come between them.
        map.onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        map.onMarkerDragListener.onMarkerDragEnd(marker);
    }

    /**
     * Text of a view in the navigation header, or null when the view is not VISIBLE, so a hidden
     * field and an empty one can be told apart.
     */
    static String headerText(Activity activity, int viewId) {
        View view = ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The text and the colour resource's value of the last snackbar shown, as "text #color". */
    static String snackbar(Activity activity) {
        // A second of clock lets the snackbar's show animation and posted work run before looking
        // for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Scans from the last child backwards, so the most recently added snackbar wins.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View view = content.getChildAt(i);
            if (view instanceof Snackbar.SnackbarLayout) {
                TextView text = view.findViewById(android.support.design.R.id.snackbar_text);
                // The colour is the background's ARGB int, so an opaque colour shows as a negative
                // number after the text.
                return text.getText() + " " + ((ColorDrawable) view.getBackground()).getColor();
            }
        }
        // Null when the content view holds no snackbar.
        return null;
    }

    /** Starts the API stand-in on a free port and points the app's api_host at it. */
    static ApiServer serveApi(int maxPending) throws IOException {
        // getPort reports the port the server actually bound.
        ApiServer server = new ApiServer(0, maxPending);
        // Writes the map directly; a later RemoteConfig.setDefaults rewrites any key its XML
        // holds, so call this after the app has launched.
        RemoteConfig.values.put("api_host", "http://localhost:" + server.getPort());
        return server;
    }

    /** The signed-in user's ID token. */
    static String token() {
        // getResult reads the task without waiting, so the token task must already be complete.
        return FirebaseAuth.getInstance().getAccessToken(true).getResult().getToken();
    }

    /** A POST to the API that the app's api_host names, as another client would send it. */
    static String api(String path, String json) throws Exception {
        Request request = new Request.Builder().url(RemoteConfig.getString("api_host") + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        // execute runs synchronously, unlike the app's enqueue; try-with-resources closes the
        // response after its body is read.
        try (Response response = MapsActivity.client.newCall(request).execute()) {
            // A 200 answer with body {} reads as "200 {}".
            return response.code() + " " + response.body().string();
        }
    }
}
