/*
 * Replaces the content of the AboutUs screen with the stored aboutThisApp text, keeping its
 * toolbar, colours and back handling.
 */
package com.garvizo.vendorzapp.activity;

import android.widget.TextView;

import com.garvizo.vendorzapp.R;

/**
 * Shows the stored text about this app.
 */
public class AboutApp extends AboutUs {

    @Override
    void showDetails() {
        setContentView(R.layout.activity_about_app);
        ((TextView) findViewById(R.id.about_app_text)).setText(settings.getString("aboutThisApp", ""));
    }
}
