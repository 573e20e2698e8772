/*
 * Counts map entries by contributor name from the map_entities_json setting and lists the names
 * ranked. The JSON is parsed with the shared Moshi instance into MapEntity objects, tallied in a
 * HashMap, sorted by count with name as the tie-break, and shown as numbered lines. Any failure is
 * logged and leaves whatever was tallied, so the screen can show an empty list but never an error.
 */
package com.selriren;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.moshi.Types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ranks the names in addedBy across the config's map entities by how many entries each added.
 */
public class TopContributorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.message)).setText(R.string.top_contributors);
        Map<String, Integer> counts = new HashMap<>();
        try {
            // Types.newParameterizedType builds the type List<MapEntity> at runtime, since a class
            // literal cannot carry the element type.
            List<MapEntity> entities = MapsActivity.moshi.<List<MapEntity>>adapter(Types.newParameterizedType(List.class, MapEntity.class))
                    .fromJson(RemoteConfig.getString("map_entities_json"));
            for (MapEntity entity : entities) {
                // Entries with no addedBy are skipped and count for nobody.
                if (entity.getAddedBy() != null) {
                    String name = entity.getAddedBy().getName();
                    // A new name starts at 1 and each later entry adds 1; three entries by one
                    // name leave it at 3.
                    counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Map.Entry<String, Integer>> ranking = new ArrayList<>(counts.entrySet());
        Collections.sort(ranking, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Comparing b to a puts higher counts first; equal counts fall back to names in
                // ascending order. Example: Ann 2, Bob 3, Cid 2 sort to Bob, Ann, Cid.
                int byCount = b.getValue().compareTo(a.getValue());
                return byCount != 0 ? byCount : a.getKey().compareTo(b.getKey());
            }
        });
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : ranking) {
            // items.size() + 1 is read before the add, giving ranks 1, 2, 3 in sort order; tied
            // counts still get distinct ranks.
            items.add(getString(R.string.contributor_item, items.size() + 1, entry.getKey(), entry.getValue()));
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }
}
