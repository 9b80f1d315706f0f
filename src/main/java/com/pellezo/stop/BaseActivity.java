package com.pellezo.stop;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every screen. Each screen sets its own Toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
