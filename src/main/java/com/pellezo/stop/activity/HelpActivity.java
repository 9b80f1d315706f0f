/*
 * Shows the help layout with its own Toolbar as the action bar and an up arrow on it, and finishes
 * the activity when that arrow is pressed.
 */
package com.pellezo.stop.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.pellezo.stop.BaseActivity;
import com.pellezo.stop.apps.R;

/**
 * Explains stop runs, the accessibility service and the lists.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The Toolbar must become the action bar before getSupportActionBar is asked for it; the
        // null check still covers a case where no bar comes back.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // True is returned for every item, not only for home, so no item reaches the superclass
        // handling.
        return true;
    }
}
