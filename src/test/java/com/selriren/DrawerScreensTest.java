/*
 * Opens the pending-contributions and top-contributors screens from the map's drawer and reads
 * what they show: the message text or the list items joined by '|'. open starts the activity the
 * drawer item asked for, so each call gets a fresh screen with the current sign-in, server and
 * config.
 */
package com.selriren;

import static com.selriren.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.selriren.api.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The two screens that the map's drawer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    private static Activity open(Activity map, int itemId) throws Exception {
        drawer(map, itemId);
        return start(shadowOf(map).getNextStartedActivity());
    }

    private static String message(Activity screen) {
        return ((TextView) screen.findViewById(R.id.message)).getText().toString();
    }

    private static String items(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list)).getAdapter();
        StringBuilder items = new StringBuilder();
        // A null adapter gives an empty string, which the until checks treat as not yet loaded.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.append(adapter.getItem(i)).append('|');
        }
        return items.toString();
    }

    @Test
    public void pendingContributionsListTheSignedInUsersOwn() throws Exception {
        FirebaseAuth.getInstance().signOut();
        MapsActivity map = launchGranted();
        ApiServer server = serveApi(5);
        // Signed out, the screen shows a sign-in message instead of a list.
        assertEquals("Sign in to contribute", message(open(map, R.id.menu_pending_contributions)));

        FirebaseAuth.getInstance().signIn("Ana");
        Activity empty = open(map, R.id.menu_pending_contributions);
        assertTrue(until(() -> message(empty).equals("No pending contributions")));

        FirebaseAuth.getInstance().signIn("Bo");
        // Bo's EDIT at 1.5, -2.25 is listed with five decimals: 1.50000, -2.25000.
        String seed = "\",\"type\":\"EDIT\",\"mapEntityType\":\"VENDING_MACHINE\",\"lat\":1.5,\"lng\":-2.25}";
        api("/v1/contributions", "{\"idToken\":\"" + token() + seed);
        Activity listed = open(map, R.id.menu_pending_contributions);
        assertTrue(until(() -> !items(listed).isEmpty()));
        assertEquals("Vending machine at 1.50000, -2.25000|", items(listed));

        // With the server stopped, the same screen shows its load error.
        server.stop();
        Activity failed = open(map, R.id.menu_pending_contributions);
        assertTrue(until(() -> message(failed).equals("Could not load your contributions")));
    }

    @Test
    public void topContributorsRankTheAddedByNames() throws Exception {
        MapsActivity map = launchGranted();
        RemoteConfig.values.put("map_entities_json", "[{\"id\":1,\"type\":\"CHEST\",\"addedBy\":{\"name\":\"Cy\"}},"
                + "{\"id\":2,\"type\":\"CHEST\",\"addedBy\":{\"name\":\"Bo\"}},{\"id\":3,\"type\":\"CHEST\",\"addedBy\":{\"name\":\"Bo\"}},"
                + "{\"id\":4,\"type\":\"VENDING_MACHINE\"},{\"id\":5,\"type\":\"CHEST\",\"addedBy\":{\"name\":\"Al\"}}]");
        // Bo added two entries, Al and Cy one each, and the entry without addedBy counts for
        // nobody. The tie is ranked Al before Cy, though Cy comes first in the JSON.
        assertEquals("1. Bo: 2|2. Al: 1|3. Cy: 1|", items(open(map, R.id.menu_top_contributor)));
    }
}
