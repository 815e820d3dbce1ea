/*
 * Hosts the POI story screen with an up button, and lets callers set the toolbar title and a
 * place-count subtitle.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

import java.util.Locale;

public class PoiStoryActivity extends ElbedorActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_story);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The title is parsed as HTML, so markup in it is rendered. The subtitle reads 3 places for a
     * count of 3 and 1 place for a count of 1.
     */
    public void updateToolbarTitles(String title, int count) {
        String poiCount = (count == 1)
                ? "1 " + pluralizePlace(count)
                : new Integer(count).toString() + " " + pluralizePlace(count);

        getSupportActionBar().setTitle(Html.fromHtml(title));
        getSupportActionBar().setSubtitle(poiCount);
    }

    /**
     * Only a count of exactly 1 gets the singular word; 0 or any other value gets the plural.
     * German or English is chosen by the resource locale's language.
     */
    private String pluralizePlace(int count) {
        String language = getResources().getConfiguration().locale.getLanguage();

        if (language == Locale.GERMAN.getLanguage()) {
            return (count == 1) ? "Ort" : "Orte";
        } else {
            return (count == 1) ? "place" : "places";
        }
    }
}
