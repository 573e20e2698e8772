/*
 * Runs the app inside a Robolectric test and turns lines of standard input into user and system
 * events. A stack of activities tracks what is on screen: follow pushes each in-app activity the
 * top one starts and pops finished ones, and both act and print work on the top. After each line
 * it lets background work run, draws animation frames, follows new screens and prints the screen's
 * texts, dialog, toast, ad log lines and map markers. Instance fields carry the sign-in intent,
 * the last toast and the ad count from line to line.
 */
package com.selriren;

import static com.selriren.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.selriren.api.ApiServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Starts the app as its users run it, Robolectric being its host: launches the manifest's launcher
 * activity, follows each activity started from there, and prints what each screen shows. The API
 * stand-in runs on the port of the app's api_host setting. The user's actions come from standard
 * input, one a line (the README lists them); the screen is printed again after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * The top is the current screen; the bottom one is never popped, so peek always finds a
     * screen.
     */
    private final Deque<Activity> screens = new ArrayDeque<>();
    /**
     * The latest sign-in intent seen, kept so the signin actions can answer it; null until one is
     * started.
     */
    private Intent signIn;
    /**
     * The toast printed last, so the same toast is not printed again after every line.
     */
    private CharSequence lastToast;
    /**
     * How many Ads log entries are already printed; only later ones are shown.
     */
    private int adsSeen;
    /**
     * Once allow or deny has run, the permission prompt is no longer announced.
     */
    private boolean permissionsAnswered;

    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment
        // before run executes.
        Result result = new JUnitCore().run(AppRunner.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit status is 0 only if the run finished with no failure, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Starts the launcher activity; follow then opens the activity it started.
        screens.push(start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selriren")));
        follow();
        // Created after the launcher ran, because only the splash screen loads api_host into
        // RemoteConfig; the server listens on that host's port. maxPending is read from the system
        // property of that name, 5 if unset.
        ApiServer server = new ApiServer(URI.create(RemoteConfig.getString("api_host")).getPort(), Integer.getInteger("maxPending", 5));
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Ends at end of input; each line is one action.
        for (String line; (line = in.readLine()) != null; ) {
            // Splits on runs of whitespace; an empty line gives one empty word and reaches the
            // unknown-action branch.
            String[] w = line.trim().split("\\s+");
            System.out.println("> " + line.trim());
            try {
                act(w);
            } catch (RuntimeException e) {
                // Runtime errors, such as an unknown view id or a missing argument, are printed
                // and the session goes on; checked exceptions end the run.
                System.out.println("cannot: " + e);
            }
            // 40 rounds of 25 ms, about a second, let token, HTTP and other background work finish
            // and post back.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(25);
                settle();
            }
            // Draws frames so that drawer animations finish before the screen is printed.
            frames(screens.peek());
            follow();
            print();
        }
        // Reached only at end of input.
        server.stop();
    }

    private void act(String[] w) throws Exception {
        Activity screen = screens.peek();
        // Other screens get null, so map actions there throw and print as cannot.
        GoogleMap map = screen instanceof MapsActivity ? map(screen) : null;
        switch (w[0]) {
            case "allow":
            case "deny":
                boolean allow = w[0].equals("allow");
                if (allow) {
                    // Only allow grants them, so later permission checks agree with the answer.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
                }
                // Set even on deny, so print stops announcing the request.
                permissionsAnswered = true;
                int[] results = new int[PERMISSIONS.length];
                // Every permission gets the same answer.
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                screen.onRequestPermissionsResult(1, PERMISSIONS, results);
                break;
            case "click":
                // An unknown id name resolves to 0, so no view is found and the click throws.
                screen.findViewById(id(w[1])).performClick();
                break;
            case "item":
                drawer(screen, id(w[1]));
                break;
            case "switch":
                toggle(screen, id(w[1]));
                break;
            case "signin":
                // The rest of the line is the user's name; the stored sign-in intent then gets
                // RESULT_OK, as if the sign-in screen had returned.
                FirebaseAuth.getInstance().signIn(line(w));
                shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent());
                break;
            case "signin-cancel":
                // A cancel with no data, as when the user backs out.
                shadowOf(screen).receiveResult(signIn, Activity.RESULT_CANCELED, null);
                break;
            case "signin-error":
                // Any word but NO_NETWORK maps to UNKNOWN_ERROR.
                int code = w[1].equals("NO_NETWORK") ? ErrorCodes.NO_NETWORK : ErrorCodes.UNKNOWN_ERROR;
                // The code travels in the result's extras, where an error response carries it.
                shadowOf(screen).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, code));
                break;
            case "pan":
                // Moves the target and keeps the zoom, then fires the move callback that a real
                // pan would fire.
                map.cameraPosition = new CameraPosition(new LatLng(Double.parseDouble(w[1]), Double.parseDouble(w[2])), map.cameraPosition.zoom);
                map.onCameraMoveListener.onCameraMove();
                break;
            case "drag":
                // Marker numbers are indices into map.markers, the same numbering that print
                // shows.
                drag(map, map.markers.get(Integer.parseInt(w[1])), new LatLng(Double.parseDouble(w[2]), Double.parseDouble(w[3])));
                break;
            case "info":
                map.onInfoWindowClickListener.onInfoWindowClick(map.markers.get(Integer.parseInt(w[1])));
                break;
            case "info-long":
                map.onInfoWindowLongClickListener.onInfoWindowLongClick(map.markers.get(Integer.parseInt(w[1])));
                break;
            case "longpress":
                // Long-presses at the camera target, the centre of the view.
                map.onMapLongClickListener.onMapLongClick(map.cameraPosition.target);
                break;
            // Presses a button of the latest dialog, which must be an AlertDialog.
            case "ok":
            case "cancel":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(w[0].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "back":
                screen.onBackPressed();
                break;
            case "wait":
                // Advances the main looper's clock by that many seconds, running delayed work that
                // falls due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
                break;
            default:
                System.out.println("unknown action");
        }
    }

    private static String line(String[] words) {
        // The words were split on whitespace, so runs of spaces in the name collapse to one.
        return String.join(" ", Arrays.copyOfRange(words, 1, words.length));
    }

    private static int id(String name) {
        // getIdentifier returns 0 for a name it does not find.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.selriren");
    }

    /** Opens what the current screen started; drops the screens that finished. */
    private void follow() throws Exception {
        // After a push, peek gives the new screen, so its started intents are read next and the
        // older screen's remaining ones are not.
        for (Intent intent; (intent = shadowOf(screens.peek()).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Permission requests are announced by print and answered with allow or deny, not
                // opened.
                continue;
            } else if (AuthUI.ACTION_SIGN_IN.equals(intent.getAction())) {
                signIn = intent;
                System.out.println("sign-in screen (answer: signin NAME, signin-cancel, signin-error NO_NETWORK|OTHER)");
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.selriren")) {
                // Explicit intents for the app's own package are started and become the current
                // screen.
                screens.push(start(intent));
            } else {
                // Intents that leave the app are only reported, with their data string.
                System.out.println("opens outside the app: " + intent.getDataString());
            }
        }
        // Pops finished screens from the top down, always keeping the bottom one.
        while (screens.size() > 1 && screens.peek().isFinishing()) {
            screens.pop();
        }
    }

    private void print() {
        Activity screen = screens.peek();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        // getLastRequestedPermission stays set after the answer, so permissionsAnswered is what
        // stops the prompt repeating.
        if (shadowOf(screen).getLastRequestedPermission() != null && !permissionsAnswered) {
            System.out.println("asks for permissions (answer: allow, deny)");
        }
        texts(screen.getWindow().getDecorView());
        // Only the most recent dialog is checked, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Printed only if its text differs from the last toast, so the same toast shown twice in a
        // row appears once.
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
        // Entries beyond adsSeen are new since the last print; the count grows as each is printed.
        for (ShadowLog.LogItem ad : ShadowLog.getLogsForTag("Ads").subList(adsSeen, ShadowLog.getLogsForTag("Ads").size())) {
            System.out.println("ad: " + ad.msg);
            adsSeen++;
        }
        if (screen instanceof MapsActivity) {
            GoogleMap map = map(screen);
            for (int i = 0; i < map.markers.size(); i++) {
                Marker m = map.markers.get(i);
                // Line breaks in the snippet become '/', keeping each marker on one output line;
                // coordinates are printed to 4 decimals.
                System.out.printf("marker %d: %s | %s | %.4f, %.4f | %s%n", i, m.getTitle(), m.getSnippet().replace('\n', '/'),
                        m.getPosition().latitude, m.getPosition().longitude, m.isVisible() ? "visible" : "hidden");
            }
        }
    }

    private static void texts(View view) {
        // isShown is false if this view or any ancestor is hidden, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // Switches and checkboxes are TextViews too, and their state is appended, so a switch
            // with no label still prints as [on] or [off].
            if (view instanceof CompoundButton) {
                text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
            }
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        } else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            // Items come from the adapter, not from row views, so rows scrolled out of sight print
            // too, each through its toString.
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                System.out.println("  " + ((ListView) view).getAdapter().getItem(i));
            }
        } else if (view instanceof ViewGroup) {
            // A ListView without an adapter also reaches this branch, since ListView is a
            // ViewGroup.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
