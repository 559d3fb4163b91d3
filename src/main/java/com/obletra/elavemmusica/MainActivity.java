/*
 * A list of audio screens built in code. It resolves each title string, shows the titles in a
 * plain ListView and starts the screen class at the tapped position.
 */
package com.obletra.elavemmusica;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped. The audio
 * screens' Up leads back here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * SCREENS and TITLES are parallel arrays: the title at index i opens the class at index i, so
     * both must change together.
     */
    static final Class<?>[] SCREENS = {Audio606048.class, Audio608944.class, Audio608947.class, Audio608949.class,
            Audio606051.class, Audio608946.class};
    static final int[] TITLES = {R.string.Audio606048_activity_title, R.string.Audio608944_activity_title,
            R.string.Audio608947_activity_title, R.string.Audio608949_activity_title,
            R.string.Audio606051_activity_title, R.string.Audio608946_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        // Giving the list an id lets the framework save and restore its scroll state.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes SCREENS directly, because the adapter holds titles in the same
        // order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
