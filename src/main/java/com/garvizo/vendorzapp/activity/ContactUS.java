/*
 * Reuses the AboutUs toolbar screen to show four stored contact fields: shop address, phone,
 * alternate phone and e-mail, each blank when its key is missing because of the empty default.
 */
package com.garvizo.vendorzapp.activity;

import android.widget.TextView;

import com.garvizo.vendorzapp.R;

/**
 * Shows the shop's address, phones and e-mail.
 */
public class ContactUS extends AboutUs {

    @Override
    void showDetails() {
        setContentView(R.layout.activity_contact_us);
        ((TextView) findViewById(R.id.contact_address)).setText(settings.getString("vendorShopAddress", ""));
        ((TextView) findViewById(R.id.contact_phone)).setText(settings.getString("vendorPhone", ""));
        ((TextView) findViewById(R.id.contact_alt_phone)).setText(settings.getString("vendorAltPhone", ""));
        ((TextView) findViewById(R.id.contact_email)).setText(settings.getString("vendorEmail", ""));
    }
}
