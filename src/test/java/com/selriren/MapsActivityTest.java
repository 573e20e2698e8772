/*
 * Checks MapsActivity as a signed-out user sees it: the markers from the five configured entries,
 * the info window, hiding markers by button and by drawer switch, saving entries as JSON, the
 * social links, ad pacing and the back key. Sign-out runs before each test because FirebaseAuth is
 * shared across tests. Most tests launch with permissions granted, while the permission test
 * answers the request itself. Markers follow config order, so 0, 1 and 4 are chests and 2 and 3
 * vending machines.
 */
package com.selriren;

import static com.selriren.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screen as a signed-out user sees it, started from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void startShowsEveryConfigEntryOnTheAssetTiles() throws Exception {
        GoogleMap map = map(launchGranted());
        assertEquals(5, map.markers.size());
        // Entry 1 was modified, so its snippet names who added it and who last changed it; entry 0
        // goes straight from Added by to the press hint.
        Marker moved = map.markers.get(1);
        assertEquals("Chest", moved.getTitle());
        assertTrue(moved.getSnippet().startsWith("Added by: Tobin\nLast modified by: Mira\n"));
        assertTrue(map.markers.get(0).getSnippet().startsWith("Added by: Mira\nPress here"));
        assertEquals("Vending machine", map.markers.get(3).getTitle());
        // Zoom is held to 0 through 5. The asset tiles cover tile 0,0 at zoom 0 but give NO_TILE
        // for 1,1 at zoom 1.
        assertEquals(0f, map.minZoom, 0f);
        assertEquals(5f, map.maxZoom, 0f);
        TileProvider tiles = map.tileOverlay.tileProvider;
        assertTrue(tiles.getTile(0, 0, 0).data.length > 0);
        assertSame(TileProvider.NO_TILE, tiles.getTile(1, 1, 1));
    }

    @Test
    public void mapWaitsForThePermissionsAndStaysEmptyWhenDenied() throws Exception {
        MapsActivity activity = (MapsActivity) launch();
        GoogleMap map = map(activity);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With all three permissions denied no marker is drawn; a later grant, new int[3] being
        // all PERMISSION_GRANTED, draws the five.
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        settle();
        assertTrue(map.markers.isEmpty());
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[3]);
        settle();
        assertEquals(5, map.markers.size());
    }

    @Test
    public void infoWindowShowsBoldTitleOverSnippet() throws Exception {
        GoogleMap map = map(launchGranted());
        Marker marker = map.markers.get(1);
        // A null from getInfoWindow keeps the default frame, and the adapter fills only its
        // contents: a bold title over the snippet.
        assertNull(map.infoWindowAdapter.getInfoWindow(marker));
        LinearLayout info = (LinearLayout) map.infoWindowAdapter.getInfoContents(marker);
        TextView title = (TextView) info.getChildAt(0);
        assertEquals("Chest", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(marker.getSnippet(), ((TextView) info.getChildAt(1)).getText().toString());
    }

    @Test
    public void showButtonHidesAndShowsEveryMarker() throws Exception {
        MapsActivity activity = launchGranted();
        GoogleMap map = map(activity);
        activity.findViewById(R.id.show).performClick();
        for (Marker marker : map.markers) {
            assertFalse(marker.isVisible());
        }
        activity.findViewById(R.id.show).performClick();
        for (Marker marker : map.markers) {
            assertTrue(marker.isVisible());
        }
    }

    @Test
    public void drawerSwitchesHideOneTypeEach() throws Exception {
        MapsActivity activity = launchGranted();
        GoogleMap map = map(activity);
        toggle(activity, R.id.nav_show_chest);
        // Hiding chests leaves only markers 2 and 3 shown; with vending machines hidden and chests
        // shown again, the pattern flips.
        assertEquals("[false, false, true, true, false]", visibility(map));
        toggle(activity, R.id.nav_show_vending_machines);
        toggle(activity, R.id.nav_show_chest);
        assertEquals("[true, true, false, false, true]", visibility(map));
    }

    private static String visibility(GoogleMap map) {
        List<Boolean> visible = new ArrayList<>();
        for (Marker marker : map.markers) {
            visible.add(marker.isVisible());
        }
        return visible.toString();
    }

    @Test
    public void longPressSavesEveryEntryAsJson() throws Exception {
        MapsActivity activity = launchGranted();
        GoogleMap map = map(activity);
        // A long press saves every entry under the preference key NEW and toasts SAVED. Fields
        // come in name order, and absent ones are left out.
        map.onMapLongClickListener.onMapLongClick(map.markers.get(0).getPosition());
        String json = PreferenceManager.getDefaultSharedPreferences(activity).getString("NEW", null);
        assertTrue(json.startsWith("[{\"addedBy\":{\"name\":\"Mira\"},\"id\":1,\"lat\":12.5,\"lng\":-40.25,\"type\":\"CHEST\"}"));
        // Splitting on "id" gives one more piece than there are ids, so five ids means five
        // entries.
        assertEquals(5, json.split("\"id\"").length - 1);
        assertEquals("SAVED", ShadowToast.getTextOfLatestToast());

        List<MapEntity> one = new ArrayList<>();
        one.add(new MapEntity());
        activity.writeFileOnExternalStorage(one);
        File file = new File(Environment.getExternalStorageDirectory(), "mydir/entities.json");
        // A bare MapEntity writes only lat and lng, each 0.0.
        assertEquals("[{\"lat\":0.0,\"lng\":0.0}]", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void drawerLinksOpenFacebookByItsVersionTwitterAndDiscord() throws Exception {
        MapsActivity activity = launchGranted();
        assertEquals("https://www.facebook.com/example", openedBy(activity, R.id.menu_facebook));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        // Installing under the same package name replaces the app, so 3002850 opens the
        // facewebmodal link, 3002849 the page link, and with no app the web address opens.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/example", openedBy(activity, R.id.menu_facebook));
        facebook.versionCode = 3002849;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/example", openedBy(activity, R.id.menu_facebook));
        assertEquals("https://twitter.com/ExampleAccount", openedBy(activity, R.id.menu_twitter));
        assertEquals("https://discord.gg/example", openedBy(activity, R.id.menu_discord));
    }

    private static String openedBy(MapsActivity activity, int itemId) {
        drawer(activity, itemId);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void adsAreNonPersonalisedAndInterstitialsKeepTheirPace() throws Exception {
        ShadowLog.clear();
        GoogleMap map = map(launchGranted());
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.contains("npa=1"));
        // The waits add up: no show at 0 or 29 seconds, one at 30, no second 4 minutes later, and
        // a second one after a further minute.
        assertEquals(0, interstitialsAfterCameraMove(map, Duration.ZERO));
        assertEquals(0, interstitialsAfterCameraMove(map, Duration.ofSeconds(29)));
        assertEquals(1, interstitialsAfterCameraMove(map, Duration.ofSeconds(1)));
        assertEquals(1, interstitialsAfterCameraMove(map, Duration.ofMinutes(4)));
        assertEquals(2, interstitialsAfterCameraMove(map, Duration.ofMinutes(1)));
        // Each show() in the InterstitialAd stub needs its own loadAd, so the two shows account
        // for at least two of these three requests.
        assertEquals(3, ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("interstitial AdRequest AdMobAdapterBundle[{npa=1}]")).count());
    }

    private static long interstitialsAfterCameraMove(GoogleMap map, Duration wait) {
        // idleFor moves the main looper's clock forward and runs what falls due, so the pacing is
        // tested without real waiting; the count is cumulative since ShadowLog.clear.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        map.onCameraMoveListener.onCameraMove();
        settle();
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.equals("interstitial shown")).count();
    }

    @Test
    public void backClosesTheDrawerButNeverTheMap() throws Exception {
        MapsActivity activity = launchGranted();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer already closed, back must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
