package com.elrero.centaur.android;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class MIActivity extends AppCompatActivity {
}
