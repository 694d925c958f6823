/*
 * Builds a plain list of gallery titles at start-up and opens the matching gallery screen when a
 * row is tapped. The galleries and titles arrays are parallel, so the tapped position indexes
 * both. Every launch goes through ActivityLauncher, which gives the interstitial ad its turn
 * first.
 */
package com.Prisanex.Bullsavia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: the five galleries by title; a tap opens one.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry i must match entry i in titles, because onItemClick maps the tapped row straight to
     * this array.
     */
    private static final Class<?>[] galleries = {Gallery198381.class, Gallery198382.class,
            Gallery198386.class, Gallery198389.class, Gallery198390.class};
    private static final int[] titles = {R.string.Gallery198381_activity_title,
            R.string.Gallery198382_activity_title, R.string.Gallery198386_activity_title,
            R.string.Gallery198389_activity_title, R.string.Gallery198390_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            names[i] = getString(titles[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is the adapter row, so row 2, the third title, opens galleries[2],
        // Gallery198386.
        ActivityLauncher.launch(this, new Intent(this, galleries[position]));
    }
}
