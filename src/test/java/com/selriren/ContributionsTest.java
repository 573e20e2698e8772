/*
 * Drives MapsActivity through sign-in results and each contribution it can send (new, edit,
 * report, withdraw) against a local ApiServer. It then checks the drawer header, the markers, the
 * snackbar and what the server holds. Every test starts signed out and must assign server, because
 * the @After stop() always stops it. Contributions are seeded through api after signing in on
 * FirebaseAuth, so the app finds them pending when it loads. Steps that end with a server reply
 * are asserted through until, and dialog answers are followed by settle.
 */
package com.selriren;

import static com.selriren.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.selriren.api.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign-in and the contributions that MapsActivity sends to the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContributionsTest {
    private ApiServer server;
    private MapsActivity activity;
    /**
     * Markers 0 to 4 are the five entries the app starts with. A pending contribution or an edit
     * draft comes from index 5 on, which the assertions on get(5) and get(6) rely on.
     */
    private GoogleMap map;

    /**
     * Signs out first because FirebaseAuth is shared between tests. maxPending is how many pending
     * contributions the server accepts, so with 1 a second new contribution is refused.
     */
    private void start(int maxPending) throws Exception {
        FirebaseAuth.getInstance().signOut();
        activity = launchGranted();
        server = serveApi(maxPending);
        map = map(activity);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Picks sign in in the drawer; the sign-in flow ends with this result, for this user when named. */
    private void signIn(String name, int resultCode, Intent data) {
        drawer(activity, R.id.menu_sign_in);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Signing in before the result is delivered means the activity already has a user when it
        // handles RESULT_OK; null keeps the failure cases signed out.
        if (name != null) {
            FirebaseAuth.getInstance().signIn(name);
        }
        shadowOf(activity).receiveResult(signIn, resultCode, data);
    }

    private void signInAndLoad(String name) throws Exception {
        signIn(name, Activity.RESULT_OK, new Intent());
        // Waits until the pending count appears in the header, which the later checks on counts
        // and pending markers need.
        assertTrue(until(() -> headerText(activity, R.id.pending_edit_count) != null));
    }

    /** What the API holds for the signed-in user. */
    private static String held() throws Exception {
        // Posts the current token to /v1/users; tests look for a contribution as a substring of
        // the reply, with lat and lng printed as doubles such as 10.0.
        return api("/v1/users", "{\"idToken\":\"" + token() + "\"}");
    }

    private static void seed(double lat, double lng) throws Exception {
        // Sends with token(), so callers sign in on FirebaseAuth first, as Ana does before
        // seed(1.5, 2.5).
        api("/v1/contributions", "{\"idToken\":\"" + token() + "\",\"type\":\"NEW\",\"mapEntityType\":\"CHEST\",\"lat\":" + lat + ",\"lng\":" + lng + "}");
    }

    private static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    private String snackbarOf(int text, int color) {
        // snackbar(activity) is compared to this form: the string, a space, then the colour as an
        // int.
        return activity.getString(text) + " " + ContextCompat.getColor(activity, color);
    }

    @Test
    public void signInShowsCountsAndPendingMarkersElseARedSnackbar() throws Exception {
        start(5);
        // Null data is the backed-out case: IdpResponse.fromResultIntent gives null, and the red
        // sign_in_cancelled snackbar shows.
        signIn(null, Activity.RESULT_CANCELED, null);
        assertEquals(snackbarOf(R.string.sign_in_cancelled, R.color.red), snackbar(activity));
        // With the error-code extra the response carries a FirebaseUiException of that code, and
        // NO_NETWORK and UNKNOWN_ERROR each get their own red message.
        signIn(null, Activity.RESULT_CANCELED, new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, ErrorCodes.NO_NETWORK));
        assertEquals(snackbarOf(R.string.no_internet_connection, R.color.red), snackbar(activity));
        signIn(null, Activity.RESULT_CANCELED, new Intent().putExtra(IdpResponse.EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR));
        assertEquals(snackbarOf(R.string.singing_unknown_error, R.color.red), snackbar(activity));
        assertEquals("", headerText(activity, R.id.name));

        // Ana is signed in before seeding, so the chest at 1.5, 2.5 is hers and is pending when
        // the app loads.
        FirebaseAuth.getInstance().signIn("Ana");
        seed(1.5, 2.5);
        signInAndLoad("Ana");
        assertEquals("Ana", headerText(activity, R.id.name));
        assertEquals("Valid contributions: 0", headerText(activity, R.id.edit_count));
        assertEquals("Pending contributions: 1", headerText(activity, R.id.pending_edit_count));
        // The first marker after the five starting ones is the seeded chest, shown as pending at
        // its seeded longitude 2.5.
        Marker pending = map.markers.get(5);
        assertEquals("Pending validation", pending.getTitle());
        assertEquals(2.5, pending.getPosition().longitude, 0);
        assertEquals(snackbarOf(R.string.sign_in_success, R.color.green), snackbar(activity));
        // A second sign-in still leaves six markers, so the pending chest is not drawn twice.
        signInAndLoad("Ana");
        assertEquals(6, map.markers.size());
    }

    @Test
    public void signedInStartWaitsForTheMapBeforeDrawingOrAdding() throws Exception {
        // The map is started only after Ana and her pending chest exist, so loading finishes
        // before any permission answer.
        Intent maps = splash();
        server = serveApi(5);
        FirebaseAuth.getInstance().signIn("Ana");
        seed(1, 2);
        activity = (MapsActivity) AppHarness.start(maps);
        assertTrue(until(() -> headerText(activity, R.id.pending_edit_count) != null));
        // One denied permission of three keeps the map unused, and the add button then leaves edit
        // mode hidden.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        activity.findViewById(R.id.add_chest).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.edit_mode_wrapper).getVisibility());
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[3]);
        // new int[3] grants all three permissions, yet there are five markers, not the six a
        // loaded pending chest gives at sign-in.
        assertEquals(5, map(activity).markers.size());
    }

    @Test
    public void signOutEmptiesTheHeaderAndHidesTheAddMenu() throws Exception {
        start(5);
        signInAndLoad("Ana");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_menu).getVisibility());
        drawer(activity, R.id.menu_sign_out);
        assertEquals("", headerText(activity, R.id.name));
        // headerText gives null for edit_count after sign-out, unlike the name, which is only
        // emptied.
        assertNull(headerText(activity, R.id.edit_count));
        assertEquals("Not signed in", headerText(activity, R.id.not_signed_in));
        assertEquals(View.GONE, activity.findViewById(R.id.edit_menu).getVisibility());
    }

    @Test
    public void addSendsANewContributionUntilTooManyArePending() throws Exception {
        start(1);
        signInAndLoad("Ana");
        View wrapper = activity.findViewById(R.id.edit_mode_wrapper);
        // Entering edit mode adds a draft as the sixth marker and hides the others. Closing
        // removes the draft, and back leaves edit mode with the markers shown again.
        activity.findViewById(R.id.add_vending_machine).performClick();
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertEquals(6, map.markers.size());
        assertFalse(map.markers.get(0).isVisible());
        activity.findViewById(R.id.close_edit_btn).performClick();
        assertEquals(View.GONE, wrapper.getVisibility());
        assertEquals(5, map.markers.size());
        activity.findViewById(R.id.add_chest).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, wrapper.getVisibility());
        assertTrue(map.markers.get(0).isVisible());

        activity.findViewById(R.id.add_chest).performClick();
        map.onInfoWindowClickListener.onInfoWindowClick(map.markers.get(5));
        map.onInfoWindowLongClickListener.onInfoWindowLongClick(map.markers.get(5));
        // The draft follows the camera: a target of 10, 20 moves it to longitude 20, and that
        // position is what the server stores as a NEW chest.
        map.cameraPosition = new CameraPosition(new LatLng(10, 20), 3);
        map.onCameraMoveListener.onCameraMove();
        assertEquals(20, map.markers.get(5).getPosition().longitude, 0);
        activity.findViewById(R.id.validate_btn).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> wrapper.getVisibility() == View.GONE));
        assertTrue(held().contains("\"lat\":10.0,\"lng\":20.0,\"type\":\"CHEST\",\"state\":\"PENDING\",\"contributionType\":\"NEW\""));
        assertEquals(6, map.markers.size());
        assertEquals(10, map.markers.get(5).getPosition().latitude, 0);
        AlertDialog pendingDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pending", shadowOf(pendingDialog).getTitle().toString());

        // The server already holds one pending contribution, the limit given to start. This add is
        // therefore refused with a red snackbar, and its draft is gone, leaving six markers.
        activity.findViewById(R.id.add_vending_machine).performClick();
        activity.findViewById(R.id.validate_btn).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> wrapper.getVisibility() == View.GONE));
        assertEquals(snackbarOf(R.string.error_too_many_pending, R.color.red), snackbar(activity));
        assertEquals(6, map.markers.size());

        activity.findViewById(R.id.add_chest).performClick();
        activity.findViewById(R.id.validate_btn).performClick();
        // Signing out between validate and confirm makes the send fail with the generic red error.
        FirebaseAuth.getInstance().signOut();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> wrapper.getVisibility() == View.GONE));
        assertEquals(snackbarOf(R.string.error_default, R.color.red), snackbar(activity));
    }

    @Test
    public void moveSendsAnEditElseThePositionIsPutBack() throws Exception {
        // Signed out, a drag is undone: the chest returns to its starting latitude 12.5, and the
        // orange sign-in snackbar shows.
        start(1);
        Marker chest = map.markers.get(0);
        drag(map, chest, new LatLng(30, 40));
        assertEquals(12.5, chest.getPosition().latitude, 0);
        assertTrue(map.markers.get(1).isVisible());
        assertEquals(snackbarOf(R.string.sign_in_required, R.color.orange), snackbar(activity));

        signInAndLoad("Ana");
        drag(map, chest, new LatLng(30, 40));
        // While the move awaits confirmation the other markers are hidden; declining puts the
        // chest back and shows them.
        assertFalse(map.markers.get(1).isVisible());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(12.5, chest.getPosition().latitude, 0);
        assertTrue(map.markers.get(1).isVisible());

        drag(map, chest, new LatLng(30, 40));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming sends an EDIT naming entity 1. The chest itself stays at 12.5, and a pending
        // marker appears as the sixth at 30, 40.
        assertTrue(until(() -> map.markers.size() == 6));
        assertTrue(held().contains("\"lat\":30.0,\"lng\":40.0,\"type\":\"CHEST\",\"state\":\"PENDING\",\"contributionType\":\"EDIT\",\"mapEntityId\":1.0"));
        assertEquals(12.5, chest.getPosition().latitude, 0);
        assertEquals(30, map.markers.get(5).getPosition().latitude, 0);
    }

    @Test
    public void reportSendsAReportWhenSignedIn() throws Exception {
        start(1);
        Marker machine = map.markers.get(2);
        map.onInfoWindowClickListener.onInfoWindowClick(machine);
        assertEquals(snackbarOf(R.string.sign_in_required, R.color.orange), snackbar(activity));

        signInAndLoad("Ana");
        // Signed in, the info-window click asks to report. Confirming sends a REPORT for entity 3
        // and adds a sixth, pending marker, while the machine's own marker stays put.
        map.onInfoWindowClickListener.onInfoWindowClick(machine);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> map.markers.size() == 6));
        assertTrue(held().contains("\"lat\":40.1,\"lng\":10.0,\"type\":\"VENDING_MACHINE\",\"state\":\"PENDING\",\"contributionType\":\"REPORT\",\"mapEntityId\":3.0"));
        assertTrue(map.markers.contains(machine));
        assertEquals(40.1, machine.getPosition().latitude, 0);
    }

    @Test
    public void withdrawDeletesThePendingContributionElseARedSnackbar() throws Exception {
        // A limit of two keeps both seeds, which become markers 5 and 6 in seeding order.
        start(2);
        FirebaseAuth.getInstance().signIn("Ana");
        seed(1, 2);
        seed(3, 4);
        signInAndLoad("Ana");
        Marker first = map.markers.get(5);
        Marker second = map.markers.get(6);
        // A long click offers to withdraw; confirming deletes it on the server, so the first
        // seed's id 1 leaves the user's data.
        map.onInfoWindowLongClickListener.onInfoWindowLongClick(first);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> !map.markers.contains(first)));
        assertEquals(snackbarOf(R.string.pending_contribution_deleted, R.color.green), snackbar(activity));
        assertFalse(held().contains("\"id\":1,"));

        // Deleting contribution 2 outside the app makes its own withdraw fail: a red error, and
        // the marker stays.
        api("/v1/contributions", "{\"idToken\":\"" + token() + "\",\"type\":\"DELETE\",\"mapEntityId\":2}");
        map.onInfoWindowLongClickListener.onInfoWindowLongClick(second);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> snackbarOf(R.string.pending_contribution_deleted_error, R.color.red).equals(snackbar(activity))));
        assertTrue(map.markers.contains(second));

        map.onInfoWindowLongClickListener.onInfoWindowLongClick(second);
        FirebaseAuth.getInstance().signOut();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(until(() -> snackbarOf(R.string.pending_contribution_deleted_error, R.color.red).equals(snackbar(activity))));
    }
}
