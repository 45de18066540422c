/*
 * Writes consent to the default shared preferences, the same store MainActivityTest reads is_gdpr
 * from; apply updates the in-memory value at once and writes to disk later.
 */
package com.melridex.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melridex.R;

/**
 * The privacy screen: shows the consent text; accepting stores is_gdpr = true and closes it.
 */
public class Gdpr extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
        findViewById(R.id.accept).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_gdpr", true).apply();
            finish();
        });
    }
}
